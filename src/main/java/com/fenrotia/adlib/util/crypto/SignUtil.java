package com.fenrotia.adlib.util.crypto;

import com.fenrotia.adlib.admin.AdManager;

import java.util.Map;
import java.util.TreeMap;

/**
 * Signs request parameters: the MD5 of the params sorted by key, joined as k1=v1&amp;k2=v2, then
 * "&amp;key=" and the app secret that AdManager holds. The ad server checks it the same way.
 */
public class SignUtil {

    /**
     * @param params request parameters, without the sign itself
     * @return lowercase hex sign
     */
    public static String sign(Map<String, String> params) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            text.append(entry.getKey()).append('=')
                    .append(entry.getValue() == null ? "" : entry.getValue()).append('&');
        }
        text.append("key=").append(AdManager.getInstance().getAppSecret());
        return KeyEncoder.md5Hex(text.toString());
    }
}
