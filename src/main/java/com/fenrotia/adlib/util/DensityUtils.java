package com.fenrotia.adlib.util;

import android.content.Context;

/**
 * 尺寸换算工具
 */
public class DensityUtils {

    private DensityUtils() {
    }

    /**
     * dp 转 px, rounded to the nearest pixel. Example: 30 dp at density 2.0 gives 60 px.
     */
    public static int dp2px(Context context, float dpValue) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * density + 0.5f);
    }
}
