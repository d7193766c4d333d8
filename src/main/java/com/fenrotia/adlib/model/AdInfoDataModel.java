/*
 * Holds an ad-list response as public fields named after its JSON keys, with a nested type for
 * each ad's URLs.
 */
package com.fenrotia.adlib.model;

import java.util.List;

/**
 * 类描述 获取广告的响应
 */
public class AdInfoDataModel {
    public int ok;
    public List<AdInfoModel> adinfo;
    public int show_time;
    public int show_closebtn_time;
    public int use_yl;
    public String user_ads_queue;
    public long cookie_expire;

    /**
     * 一条广告
     */
    public static class AdInfoModel {
        public String id, imgurl, link_url, target_url;
    }
}
