/*
 * Stands in for JazzyListView's slide-in transition effect (not served): a row coming into
 * view slides in from the side it scrolls in from (direction 1 below, -1 above) and fades up.
 */
package com.twotoasters.jazzylistview.effects;

import android.view.View;

public class SlideInEffect {

    /**
     * One call here; JazzyListView's effects split this into initView and setupAnimation.
     */
    public void animate(View item, int direction) {
        if (item == null) return;
        item.setTranslationY(direction * item.getHeight() / 2f);
        item.setAlpha(0f);
        item.animate().translationY(0f).alpha(1f).setDuration(300).start();
    }
}
