/*
 * Draws a round outline with a filled wedge that sweeps clockwise from the top in proportion to
 * progress out of 100. startAnimating zeroes progress and posts the step runnable, which advances
 * and redraws every 16 ms until the animating flag is cleared by setProgress or detachment, or
 * until the view stops being visible. setProgress only stores the value, so refresh must follow
 * for it to show.
 */
package galvadex.custom.roundprogressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows image loading progress as a pie filling clockwise from the top. Where no progress is known,
 * the pie fills over and over until the view is hidden or a progress is set.
 */
public class ProgressPieView extends View {

	private static final int MAX = 100;
	private static final int STEP = 2;
	private static final long FRAME_MS = 16;

	private int progress = 0;
	private boolean animating = false;
	private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint piePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF bounds = new RectF();

	private final Runnable step = new Runnable() {
		@Override
		public void run() {
			// Clearing the flag here lets a later startAnimating post the loop again.
			if (!animating || getVisibility() != VISIBLE) {
				animating = false;
				return;
			}
			// Wraps modulo 101 so that 100 itself gets drawn: 98 goes to 100, then 100 goes to 1,
			// the odd values run up to 99, and 99 goes back to 0.
			progress = (progress + STEP) % (MAX + 1);
			invalidate();
			postDelayed(this, FRAME_MS);
		}
	};

	public ProgressPieView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		trackPaint.setStyle(Paint.Style.STROKE);
		trackPaint.setStrokeWidth(2 * density);
		trackPaint.setColor(0xCCFFFFFF);
		piePaint.setStyle(Paint.Style.FILL);
		piePaint.setColor(0x99FFFFFF);
	}

	/**
	 * progress runs from 0 to 100; anything else is refused with IllegalArgumentException.
	 */
	public void setProgress(int progress) {
		if (progress < 0 || progress > MAX) {
			throw new IllegalArgumentException("Progress must be between 0 and " + MAX + ": " + progress);
		}
		animating = false;
		this.progress = progress;
	}

	public void refresh() {
		invalidate();
	}

	public void startAnimating() {
		if (!animating) {
			animating = true;
			progress = 0;
			post(step);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		animating = false;
		removeCallbacks(step);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float inset = trackPaint.getStrokeWidth();
		// Takes the largest square the padded area allows and centres it there. A 100 by 60 view
		// without padding gives size 60 at left 20, top 0. The stroke-width inset keeps the
		// outline inside the square.
		float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
		float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2;
		float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
		bounds.set(left + inset, top + inset, left + size - inset, top + size - inset);
		canvas.drawOval(bounds, trackPaint);
		canvas.drawArc(bounds, -90, 360f * progress / MAX, true, piePaint);
	}
}
