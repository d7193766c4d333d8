/*
 * Wraps a single CircleNavigator child and relays a pager's scroll, selection and state callbacks
 * to it, while the navigator does the drawing and picks the filled circle. Until setNavigator
 * supplies one, each relay call does nothing.
 */
package com.fenrotia.adlib.libs.insert.indicator;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * 指示器容器: holds a CircleNavigator and passes the pager's callbacks on to it.
 */
public class CircleIndicator extends FrameLayout {
    private CircleNavigator navigator;

    public CircleIndicator(Context context) {
        super(context);
    }

    /**
     * Replaces any earlier navigator with this one, filling the indicator.
     */
    public void setNavigator(CircleNavigator navigator) {
        // Passing the current navigator again returns early, so it is not removed and re-added.
        if (this.navigator == navigator) {
            return;
        }
        removeAllViews();
        this.navigator = navigator;
        // A null navigator leaves the indicator empty, and later page callbacks are ignored.
        if (navigator != null) {
            addView(navigator, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (navigator != null) {
            navigator.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    public void onPageSelected(int position) {
        if (navigator != null) {
            navigator.onPageSelected(position);
        }
    }

    public void onPageScrollStateChanged(int state) {
        if (navigator != null) {
            navigator.onPageScrollStateChanged(state);
        }
    }
}
