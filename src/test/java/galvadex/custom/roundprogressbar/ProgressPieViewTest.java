/*
 * Checks that ProgressPieView.setProgress accepts the bounds 0 and 100 and throws
 * IllegalArgumentException for -1, 101 and Integer.MAX_VALUE.
 */
package galvadex.custom.roundprogressbar;

import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProgressPieViewTest {

	/** 0 and 100 are taken; a download with no known size (Integer.MAX_VALUE) or -1 is refused. */
	@Test
	public void progressOutsideZeroToHundredIsRefused() {
		ProgressPieView pie = new ProgressPieView(RuntimeEnvironment.getApplication(), null);
		pie.setProgress(0);
		pie.setProgress(100);
		for (int outside : new int[] { -1, 101, Integer.MAX_VALUE }) {
			try {
				pie.setProgress(outside);
				// fail throws AssertionError, which this catch does not take. So a value that is
				// accepted fails the test, and only the expected exception is swallowed.
				fail("accepted " + outside);
			} catch (IllegalArgumentException expected) {
			}
		}
	}
}
