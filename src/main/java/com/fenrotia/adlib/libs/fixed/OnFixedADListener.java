package com.fenrotia.adlib.libs.fixed;

/**
 * 定屏广告监听
 */
public interface OnFixedADListener {
    /**
     * 广告显示成功
     */
    void onShowSuccess();

    /**
     * 广告显示失败
     *
     * @param error 错误信息
     */
    void onShowFailed(String error);

    /**
     * 点击了广告
     */
    void onFixedClicked();

    /**
     * 广告被关闭
     */
    void onFixedClosed();
}
