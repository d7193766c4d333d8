package com.fenrotia.adlib.libs.floading;

/**
 * 浮动广告配置. It has no options; the manager passes it on to FloadingView as it is.
 */
public class FloadingADSettings {
}
