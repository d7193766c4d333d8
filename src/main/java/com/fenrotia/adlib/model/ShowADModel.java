/*
 * Holds a show or click report response as public fields named after JSON keys.
 */
package com.fenrotia.adlib.model;

/**
 * 类描述 展示/点击上报的响应
 */
public class ShowADModel {
    public int ok;
    public int jfnum;
    public String showed_queue;
    public long cookie_expire;
}
