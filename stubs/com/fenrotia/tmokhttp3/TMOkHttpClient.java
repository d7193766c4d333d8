/*
 * Stand-in for the outside HTTP client library: a thin wrapper over okhttp3 3.14.9.
 */
package com.fenrotia.tmokhttp3;

import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Makes calls through one okhttp3 client shared by every instance.
 */
public class TMOkHttpClient {
    private static final OkHttpClient CLIENT = new OkHttpClient();

    public TMOkHttpClient() {
    }

    /**
     * New call to url: a form POST of formParams when they are given (a null value is sent as
     * empty), otherwise a GET.
     */
    public TMCall newCall(String url, Map<String, String> formParams) {
        Request.Builder builder = new Request.Builder().url(url);
        if (formParams != null) {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, String> entry : formParams.entrySet()) {
                form.add(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
            }
            builder.post(form.build());
        }
        return new TMCall(CLIENT.newCall(builder.build()));
    }
}
