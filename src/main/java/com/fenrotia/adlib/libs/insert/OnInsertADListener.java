package com.fenrotia.adlib.libs.insert;

/**
 * 插屏广告监听
 */
public interface OnInsertADListener {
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
    void onInsertClicked();

    /**
     * 广告被关闭
     */
    void onInsertClosed();
}
