package com.fenrotia.adlib.network.request;

import com.fenrotia.adlib.network.NetworkLoader;
import com.fenrotia.adlib.network.builder.RequestBuilder;
import com.fenrotia.adlib.network.callback.Callback;
import com.fenrotia.tmokhttp3.TMCall;

/**
 * 类描述 一个已构建的请求
 */
public class RequestCall {
    private final RequestBuilder request;
    private TMCall call;

    public RequestCall(RequestBuilder request) {
        this.request = request;
    }

    public RequestBuilder getRequest() {
        return request;
    }

    /**
     * Made on the first call from NetworkLoader's client, then the same TMCall is returned.
     */
    public TMCall getCall() {
        if (call == null) {
            call = NetworkLoader.getInstance().getClient().newCall(request.getUrl(), request.getParams());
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
