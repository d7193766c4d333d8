package com.fenrotia.adlib.config;

import com.fenrotia.adlib.AdConfig;

public class ServerUrls {
    public static String codeUrl;

    /**
     * Overwrites the shared static codeUrl on each call, then returns it.
     */
    public static String getCodeUrl() {
        if (AdConfig.debugMode) {
            codeUrl = "http://ads.example/code.php";
        } else {
            codeUrl = "http://ads.example/code.php";
        }
        // The setting adlib.codeUrl, when given, points the requests at another server.
        codeUrl = System.getProperty("adlib.codeUrl", codeUrl);
        return codeUrl;
    }
}
