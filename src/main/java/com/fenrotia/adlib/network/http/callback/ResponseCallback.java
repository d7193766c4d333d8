package com.fenrotia.adlib.network.http.callback;

import com.fenrotia.adlib.network.callback.Callback;
import com.fenrotia.tmokhttp3.TMResponse;

import java.io.IOException;

/**
 * 类描述 以字符串返回响应内容的回调
 */
public abstract class ResponseCallback extends Callback<String> {

    @Override
    public String parseNetworkResponse(TMResponse response, int id) throws IOException {
        return response.body().string();
    }
}
