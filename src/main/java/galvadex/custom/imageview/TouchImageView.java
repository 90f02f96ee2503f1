/*
 * Keeps one Matrix as the image transform, plus a zoom factor relative to the fitted size.
 * fitImage resets both whenever the image or the view size changes. onTouchEvent feeds the scale
 * detector, which scales the matrix around the pinch focus, and translates the matrix for
 * one-finger drags. Every change ends in keepInside, which corrects the matrix and hands it to the
 * view.
 */
package galvadex.custom.imageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that fits its image in the view, zooms it with two fingers (up to MAX_ZOOM times)
 * and pans the zoomed image with one, never letting the image leave an edge of the view bare.
 */
public class TouchImageView extends ImageView {

	private static final float MAX_ZOOM = 4f;

	private final Matrix matrix = new Matrix();
	private final PointF last = new PointF();
	private final ScaleGestureDetector scaleDetector;
	/**
	 * 1 means the fitted size; kept within 1 to MAX_ZOOM.
	 */
	private float zoom = 1f;

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// For example, zoom 3 and a scale factor of 2 clamp to 4, so the matrix scales by
				// 4/3; at zoom 1 a pinch-in stays at 1 and scales by 1.
				float newZoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor()));
				float factor = newZoom / zoom;
				zoom = newZoom;
				matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				keepInside();
				return true;
			}
		});
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		// Each new image restarts at zoom 1, fitted and centred.
		fitImage();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Also resets zoom, so a resize such as a rotation drops the current zoom and pan.
		fitImage();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Fed first so that isInProgress below already reflects this event.
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			last.set(event.getX(), event.getY());
			// A zoomed image keeps its drags, so a surrounding pager does not turn the page.
			getParent().requestDisallowInterceptTouchEvent(zoom > 1f);
			break;
		case MotionEvent.ACTION_MOVE:
			// Drags only with one finger, so a pinch does not also move the image.
			if (event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
				matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
				keepInside();
			}
			// Updated on every move, pinches included, so the next drag starts from the current
			// finger position without a jump.
			last.set(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// Carry on panning from the finger that stays down.
			int stays = event.getActionIndex() == 0 ? 1 : 0;
			last.set(event.getX(stays), event.getY(stays));
			break;
		}
		// Always consumes the event, so the rest of the gesture keeps arriving here.
		return true;
	}

	private void fitImage() {
		zoom = 1f;
		matrix.reset();
		Drawable drawable = getDrawable();
		if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
			// Scales to fit while keeping the aspect ratio, centred in the view; drawables with no
			// intrinsic size get no transform.
			matrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
					new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		}
		setImageMatrix(matrix);
	}

	/**
	 * Centres the image along a side where it is smaller than the view, and elsewhere moves it back
	 * so that it covers the view from edge to edge.
	 */
	private void keepInside() {
		Drawable drawable = getDrawable();
		if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
			RectF image = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			matrix.mapRect(image);
			matrix.postTranslate(offset(image.left, image.right, getWidth()), offset(image.top, image.bottom, getHeight()));
		}
		setImageMatrix(matrix);
	}

	/**
	 * Returns the shift along one axis for keepInside. An image 200 wide in a 300 view, starting
	 * at 10, gives 50 - 10 = 40, which centres it. An image 600 wide starting at 20 gives -20,
	 * putting its left edge on the view's edge. Starting at -400 and ending at 200 gives 300 - 200
	 * = 100, bringing the right edge to the view's edge. Otherwise the result is 0.
	 */
	private static float offset(float start, float end, float size) {
		if (end - start <= size) {
			return (size - (end - start)) / 2 - start;
		}
		if (start > 0) {
			return -start;
		}
		if (end < size) {
			return size - end;
		}
		return 0;
	}
}
