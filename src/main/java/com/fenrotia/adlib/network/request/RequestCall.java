package com.fenrotia.adlib.network.request;

import com.fenrotia.adlib.network.NetworkLoader;
import com.fenrotia.adlib.network.builder.RequestBuilder;
import com.fenrotia.adlib.network.callback.Callback;

import java.util.Map;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Request;

/**
 * 类描述 一个已构建的请求
 */
public class RequestCall {
    private final RequestBuilder request;
    private Call call;

    public RequestCall(RequestBuilder request) {
        this.request = request;
    }

    public RequestBuilder getRequest() {
        return request;
    }

    /**
     * Made on the first call from NetworkLoader's client, then the same Call is returned: a form
     * POST of the params when there are any (a null value is sent as empty), otherwise a GET.
     */
    public Call getCall() {
        if (call == null) {
            Request.Builder builder = new Request.Builder().url(request.getUrl());
            if (request.getParams() != null) {
                FormBody.Builder form = new FormBody.Builder();
                for (Map.Entry<String, String> entry : request.getParams().entrySet()) {
                    form.add(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
                }
                builder.post(form.build());
            }
            call = NetworkLoader.getInstance().getClient().newCall(builder.build());
        }
        return call;
    }

    /**
     * Sends the request in the background; the callback runs on the main thread.
     */
    public void execute(Callback callback) {
        NetworkLoader.getInstance().enqueue(this, callback);
    }
}
