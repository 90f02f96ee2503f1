/*
 * Builds one TextView tab per adapter page inside a horizontal LinearLayout and tracks the pager's
 * position and scroll offset from a page listener. It scrolls the strip to keep that tab centred
 * and draws an indicator bar that moves between the current and next tab. setViewPager must be
 * called once the pager has its adapter, and setTypeface only applies to tabs already built.
 */
package galvadex.custom.pagerslidingtabstrip;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs over a ViewPager, one per page, named by the adapter's page titles. Tapping a tab
 * shows its page, and a bar under the tabs follows the pager as it scrolls.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

	private static final int TEXT_COLOR = 0xFF666666;
	private static final int SELECTED_TEXT_COLOR = 0xFF222222;

	private final LinearLayout tabsContainer;
	private final Paint indicatorPaint = new Paint();
	private final int indicatorHeight;
	private final int tabPadding;
	private ViewPager pager;
	/**
	 * Page index, read by scrollToTab and onDraw.
	 */
	private int currentPosition = 0;
	/**
	 * Fraction, from 0 to 1, of the way to the next page, as onPageScrolled reports it.
	 */
	private float currentOffset = 0f;

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Stretches the tab row to the strip's width when the tabs are narrower, so the weight of
		// 1 on each tab spreads them out.
		setFillViewport(true);
		// View groups skip onDraw by default, and the indicator needs it.
		setWillNotDraw(false);
		setHorizontalScrollBarEnabled(false);

		tabsContainer = new LinearLayout(context);
		tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		float density = getResources().getDisplayMetrics().density;
		// Density-scaled; at density 2, for example, the bar is 6 px high and each side of a tab
		// gets 32 px of padding.
		indicatorHeight = (int) (3 * density);
		tabPadding = (int) (16 * density);
		indicatorPaint.setColor(0xFF33B5E5);
	}

	public void setViewPager(ViewPager viewPager) {
		pager = viewPager;
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				currentPosition = position;
				currentOffset = positionOffset;
				scrollToTab();
				invalidate();
			}

			@Override
			public void onPageSelected(int position) {
				// Colours change only when a page is selected, not during the drag.
				updateTabColors(position);
			}
		});

		// Rebuilt from the adapter's count and titles as they are at this call, so pages added
		// later get no tab.
		tabsContainer.removeAllViews();
		PagerAdapter adapter = pager.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			final int position = i;
			TextView tab = new TextView(getContext());
			tab.setText(adapter.getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setSingleLine();
			tab.setPadding(tabPadding, 0, tabPadding, 0);
			tab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pager.setCurrentItem(position);
				}
			});
			tabsContainer.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.MATCH_PARENT, 1f));
		}
		// Starts from the pager's current item, so the colours and the first draw match it before
		// any scroll event.
		currentPosition = pager.getCurrentItem();
		updateTabColors(currentPosition);
	}

	public void setTypeface(Typeface typeface, int style) {
		for (int i = 0; i < tabsContainer.getChildCount(); i++) {
			((TextView) tabsContainer.getChildAt(i)).setTypeface(typeface, style);
		}
	}

	private void updateTabColors(int selected) {
		for (int i = 0; i < tabsContainer.getChildCount(); i++) {
			((TextView) tabsContainer.getChildAt(i)).setTextColor(i == selected ? SELECTED_TEXT_COLOR : TEXT_COLOR);
		}
	}

	private void scrollToTab() {
		View tab = tabsContainer.getChildAt(currentPosition);
		if (tab != null) {
			// Centre of the tab, shifted by the offset: left 200, width 100 and offset 0.5 give
			// 200 + 50 + 50 = 300, and a 400-wide strip then scrolls to 100. HorizontalScrollView
			// clamps the value passed to scrollTo.
			int tabCentre = tab.getLeft() + (int) (currentOffset * tab.getWidth()) + tab.getWidth() / 2;
			scrollTo(tabCentre - getWidth() / 2, 0);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		View tab = tabsContainer.getChildAt(currentPosition);
		if (tab == null) {
			return;
		}
		float left = tab.getLeft();
		float right = tab.getRight();
		View next = tabsContainer.getChildAt(currentPosition + 1);
		// Slides both edges toward the next tab by the offset: a current tab from 0 to 100, a next
		// tab from 100 to 250 and offset 0.4 give a bar from 40 to 160.
		if (next != null && currentOffset > 0f) {
			left += currentOffset * (next.getLeft() - left);
			right += currentOffset * (next.getRight() - right);
		}
		// Drawn across the bottom indicatorHeight pixels.
		canvas.drawRect(left, getHeight() - indicatorHeight, right, getHeight(), indicatorPaint);
	}
}
