/*
 * Switches a ListView between normal measuring and measuring that reports the total height of all
 * rows, chosen by the expanded flag.
 */
package galvadex.custom.ListViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * A ListView for scrolling screens: once expanded it measures to the full height of all its rows,
 * so the enclosing ScrollView scrolls them instead of the list.
 */
public class ExpandableHeightListView extends ListView {

	private boolean expanded = false;

	public ExpandableHeightListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
		// Requests a new measure pass so the new mode takes effect at once.
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (expanded) {
			// AT_MOST makes ListView add up the heights of all rows; the largest size a spec can hold
			// leaves it no limit.
			super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(View.MEASURED_SIZE_MASK, View.MeasureSpec.AT_MOST));
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
