package com.fenrotia.adlib.libs.fixed;

/**
 * 定屏广告配置. It has no options; the managers pass it on to the popups as it is.
 */
public class FixedADSettings {
}
