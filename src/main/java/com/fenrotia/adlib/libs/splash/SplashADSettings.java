package com.fenrotia.adlib.libs.splash;

import android.content.Intent;

/**
 * 开屏广告配置
 */
public class SplashADSettings {
    /**
     * Milliseconds SplashView waits before it builds and shows the overlay.
     */
    private long delayedShowSplashTime = 0;
    /**
     * Activity started when the splash ends; the current activity is then finished.
     */
    private Class<?> targetClass = null;
    /**
     * Takes precedence over targetClass in SplashView. Nothing sets it, so it stays null.
     */
    private Intent targetIntent = null;

    public long getDelayedShowSplashTime() {
        return delayedShowSplashTime;
    }

    public void setDelayedShowSplashTime(long delayedShowSplashTime) {
        this.delayedShowSplashTime = delayedShowSplashTime;
    }

    public Class<?> getTargetClass() {
        return targetClass;
    }

    public void setTargetClass(Class<?> targetClass) {
        this.targetClass = targetClass;
    }

    public Intent getTargetIntent() {
        return targetIntent;
    }
}
