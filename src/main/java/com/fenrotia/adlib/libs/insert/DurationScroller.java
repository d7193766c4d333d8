/*
 * Every scroll started through either startScroll overload runs for the duration field's time,
 * 1500 ms unless changed, because the four-argument form forwards to the five-argument one, which
 * hands Scroller the field instead of its own argument.
 */
package com.fenrotia.adlib.libs.insert;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * 自定义切换时间
 */
public class DurationScroller extends Scroller {
    /**
     * Scroll duration in milliseconds.
     */
    public int duration = 1500;

    public DurationScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    @Override
    public void startScroll(
            int startX, int startY, int dx, int dy) {
        startScroll(startX, startY, dx, dy, duration);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // Ignore received duration, use fixed one instead
        super.startScroll(startX, startY, dx, dy, this.duration);
    }

    /**
     * Only scrolls started after this call use the new value.
     */
    public void setDuration(int duration) {
        this.duration = duration;
    }
}
