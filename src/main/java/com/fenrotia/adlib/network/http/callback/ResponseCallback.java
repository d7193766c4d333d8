/*
 * A callback that hands back the whole response body as text.
 */
package com.fenrotia.adlib.network.http.callback;

import com.fenrotia.adlib.network.callback.Callback;

import java.io.IOException;

import okhttp3.Response;

/**
 * 类描述 以字符串返回响应内容的回调
 */
public abstract class ResponseCallback extends Callback<String> {

    @Override
    public String parseNetworkResponse(Response response, int id) throws IOException {
        // OkHttp's string() reads the body to the end and closes it, so the body can be read only
        // once.
        return response.body().string();
    }
}
