package com.fenrotia.adlib.libs.floading;

/**
 * 浮动广告监听
 */
public interface OnFloadingADListener {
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
    void onFloadingClicked();

    /**
     * 广告被关闭
     */
    void onFloadingClosed();
}
