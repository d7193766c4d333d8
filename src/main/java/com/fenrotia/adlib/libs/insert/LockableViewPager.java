/*
 * A ViewPager that ignores all touch gestures while swipeEnabled stays false, which nothing here
 * changes, so pages move only through setCurrentItem.
 */
package com.fenrotia.adlib.libs.insert;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;

/**
 * 禁止手势滑动的ViewPager
 */
public class LockableViewPager extends ViewPager {

    private boolean swipeEnabled = false;

    public LockableViewPager(Context context) {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The short-circuit skips super entirely.
        return this.swipeEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return this.swipeEnabled && super.onTouchEvent(ev);
    }
}
