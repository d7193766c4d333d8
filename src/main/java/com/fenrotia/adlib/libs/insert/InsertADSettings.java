package com.fenrotia.adlib.libs.insert;

/**
 * 插屏广告配置
 */
public class InsertADSettings {
    /**
     * Milliseconds InsertADDialog waits before it builds and shows the dialog.
     */
    private long delayedShowInsertTime = 0;

    public long getDelayedShowInsertTime() {
        return delayedShowInsertTime;
    }

    public void setDelayedShowInsertTime(long delayedShowInsertTime) {
        this.delayedShowInsertTime = delayedShowInsertTime;
    }
}
