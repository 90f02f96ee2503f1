/*
 * Stands in for JazzyListView (not served): a ListView that runs its transition effect on each
 * row that scrolls into view, and still passes scrolling on to the listener the app sets.
 */
package com.twotoasters.jazzylistview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

import com.twotoasters.jazzylistview.effects.SlideInEffect;

public class JazzyListView extends ListView implements AbsListView.OnScrollListener {

    private SlideInEffect effect;
    private OnScrollListener appListener;
    private int firstVisible = -1;
    private int lastVisible = -1;

    /**
     * Only this constructor exists; JazzyListView also has the one- and three-argument ListView
     * ones.
     */
    public JazzyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnScrollListener(this);
    }

    /**
     * Takes only the slide-in effect; JazzyListView also takes its other effects, or an int naming
     * one.
     */
    public void setTransitionEffect(SlideInEffect effect) {
        this.effect = effect;
    }

    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        appListener = listener;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        int last = firstVisibleItem + visibleItemCount - 1;
        if (effect != null && firstVisible != -1) {
            for (int position = firstVisibleItem; position < firstVisible && position <= last; position++) {
                effect.animate(getChildAt(position - firstVisibleItem), -1);
            }
            for (int position = Math.max(lastVisible + 1, firstVisibleItem); position <= last; position++) {
                effect.animate(getChildAt(position - firstVisibleItem), 1);
            }
        }
        firstVisible = firstVisibleItem;
        lastVisible = last;
        if (appListener != null) appListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (appListener != null) appListener.onScrollStateChanged(view, scrollState);
    }
}
