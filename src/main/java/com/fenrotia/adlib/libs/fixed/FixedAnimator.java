package com.fenrotia.adlib.libs.fixed;

import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * 定屏广告抖动动画
 */
public class FixedAnimator {

    private FixedAnimator() {
    }

    /**
     * A 1 s horizontal shake of the view that ends where it started. The popups set a repeat
     * count and start it themselves.
     */
    public static ObjectAnimator createAnimator(View view) {
        float delta = view.getResources().getDisplayMetrics().density * 6;
        PropertyValuesHolder shake = PropertyValuesHolder.ofKeyframe(View.TRANSLATION_X,
                Keyframe.ofFloat(0f, 0),
                Keyframe.ofFloat(.10f, -delta),
                Keyframe.ofFloat(.26f, delta),
                Keyframe.ofFloat(.42f, -delta),
                Keyframe.ofFloat(.58f, delta),
                Keyframe.ofFloat(.74f, -delta),
                Keyframe.ofFloat(.90f, delta),
                Keyframe.ofFloat(1f, 0));
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view, shake).setDuration(1000);
        // Linear, so the keyframes above set the pace of the shake.
        animator.setInterpolator(new LinearInterpolator());
        return animator;
    }
}
