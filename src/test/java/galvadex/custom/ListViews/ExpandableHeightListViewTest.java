/*
 * Checks that an ExpandableHeightListView set to expanded reports a height that covers every row
 * when the parent leaves the height open. The adapter builds rows of a fixed height, and the
 * measured height is compared with the sum of those heights.
 */
package galvadex.custom.ListViews;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExpandableHeightListViewTest {

	/** Inside a scroll view (no height limit) an expanded list is as tall as all its rows. */
	@Test
	public void expandedListMeasuresEveryRow() {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(RuntimeEnvironment.getApplication(), 0,
				new String[] { "a", "b", "c", "d", "e" }) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView row = new TextView(getContext());
				// Each row asks for exactly 40 pixels of height, so the expected total is easy to
				// compute.
				row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 40));
				return row;
			}
		};
		ExpandableHeightListView list = new ExpandableHeightListView(RuntimeEnvironment.getApplication(), null);
		// With no divider, the total is exactly 5 rows times 40, which is 200. A divider would add
		// height between the rows.
		list.setDividerHeight(0);
		list.setExpanded(true);
		list.setAdapter(adapter);

		// An UNSPECIFIED height with size 0 is what a ScrollView gives its child. The width is
		// fixed at 300 so that rows measure against a known width.
		list.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

		assertEquals(5 * 40, list.getMeasuredHeight());
	}
}
