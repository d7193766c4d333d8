/*
 * Sends OkHttp calls asynchronously and hands each outcome back through a Callback on the
 * Dispatcher's executor. enqueue captures the request id, cache flag and response class up front.
 * OkHttp's callback then sorts the reply into cancelled, rejected, parsed or failed. One of
 * sendCancel, sendFailure or sendResponse posts the result. Each of those runs the outcome hook
 * and then onAfter in the same Runnable, so onAfter follows every outcome a non-null callback
 * receives.
 */
package com.fenrotia.adlib.network;

import com.fenrotia.adlib.network.builder.RequestBuilder;
import com.fenrotia.adlib.network.callback.Callback;
import com.fenrotia.adlib.network.request.RequestCall;
import com.fenrotia.adlib.network.util.Dispatcher;
import com.fenrotia.adlib.network.util.JsonParser;

import java.io.IOException;
import java.util.concurrent.Executor;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Response;

public class NetworkLoader {
    /**
     * Process-wide instance, volatile so the double-checked lock in getInstance never hands out a
     * partly built loader.
     */
    private static volatile NetworkLoader mInstance;

    private OkHttpClient client;
    private Dispatcher dispatcher;

    public NetworkLoader(OkHttpClient client) {
        // A null client falls back to a new default OkHttpClient.
        if (client == null) {
            this.client = new OkHttpClient();
        } else {
            this.client = client;
        }
        // Callback Runnables from the send methods below are run through this Dispatcher.
        dispatcher = Dispatcher.getInstance();
    }

    /**
     * Only the first call builds the instance, so a client passed on any later call is ignored and
     * the existing loader is returned.
     */
    public static NetworkLoader getInstance(OkHttpClient okHttpClient) {
        if (mInstance == null) {
            synchronized (NetworkLoader.class) {
                if (mInstance == null) {
                    mInstance = new NetworkLoader(okHttpClient);
                }
            }
        }
        return mInstance;
    }

    /**
     * A default OkHttpClient is used only if no instance exists yet.
     */
    public static NetworkLoader getInstance() {
        return getInstance(null);
    }


    public Executor getExecutor() {
        return dispatcher.getExecutor();
    }

    public OkHttpClient getClient() {
        return client;
    }

    public static RequestBuilder newRequestBuilder() {
        return new RequestBuilder();
    }

    public void enqueue(RequestCall requestCall, Callback callback) {

        // fall back to the shared default callback when none is given
        if (callback == null) callback = Callback.DEFAULT;
        // Read before enqueueing so the OkHttp callback, which runs on another thread, reports
        // with this request's id and cache flag.
        final int requestId = requestCall.getRequest().getId();
        final boolean isCacheData = requestCall.getRequest().isCacheData();
        final Callback callbackRef = callback;

        final Class responseClazz = requestCall.getRequest().getResponseClass();

        requestCall.getCall().enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                sendFailure(null, call, e, callbackRef, requestId, isCacheData);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // A call cancelled after the reply arrived is reported as a cancel, and its
                    // body is not read.
                    if (call.isCanceled()) {
                        sendCancel(callbackRef, requestId, isCacheData);
                        return;
                    }

                    // When the callback rejects the response, the raw body text goes to onError as
                    // mJson, along with an IOException carrying a fixed message.
                    if (!callbackRef.validateResponse(response, requestId)) {
                        String dataErr = response.body().string();
                        sendFailure(dataErr, call, new IOException("\u7487\u950b\u7730\u6fb6\u8fab\u89e6"), callbackRef, requestId, isCacheData);
                        return;
                    }

                    // An exception thrown here or during validation lands in the catch below and
                    // is reported as a failure with no body text.
                    Object respObj = callbackRef.parseNetworkResponse(response, requestId);
                    sendResponse(respObj, callbackRef, requestId, isCacheData, responseClazz);
                } catch (Exception e) {
                    sendFailure(null, call, e, callbackRef, requestId, isCacheData);
                } finally {
                    // Closes the body on every path, including after string() has already read it.
                    if (response.body() != null) {
                        response.body().close();
                    }
                }
            }
        });


    }

    public void sendFailure(final String mJson, final Call call, final Exception e, final Callback callback, final int requestId, final boolean isCacheData) {
        if (callback != null) {
            this.dispatcher.execute(new Runnable() {
                public void run() {
                    callback.onError(mJson, call, e, requestId, isCacheData);
                    callback.onAfter(requestId, isCacheData);
                }
            });
        }
    }

    public void sendCancel(final Callback callback, final int requestId, final boolean isCacheData) {
        if (callback != null) {
            this.dispatcher.execute(new Runnable() {
                public void run() {
                    callback.onCancel(requestId, isCacheData);
                    callback.onAfter(requestId, isCacheData);
                }
            });
        }
    }

    public void sendResponse(final Object body, final Callback callback, final int requestId, final boolean isCacheData, final Class clazz) {
        if (callback != null) {
            this.dispatcher.execute(new Runnable() {
                public void run() {
                    // Stays null when the request has no response class, so onResponse then gets
                    // only the raw body.
                    Object jsonObj = null;
                    if (clazz != null) {
                        // Type 0 is parsed as one object, type 1 as an array of the class, and
                        // type 2 reports an error. A parse error calls onError and still falls
                        // through to onResponse with a null parsed object, so both hooks can fire
                        // for one request.
                        switch (JsonParser.getJsonType(body.toString())) {
                            case 0:
                                try {
                                    jsonObj = JsonParser.parseObject(body.toString(), clazz);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    callback.onError(null, null, e, requestId, isCacheData);
                                }
                                break;

                            case 1:
                                try {
                                    jsonObj = JsonParser.parseArray(body.toString(), clazz);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    callback.onError(null, null, e, requestId, isCacheData);
                                }
                                break;

                            case 2:
                                callback.onError(null, null, new Exception("Json\u7459\uff46\u703d\u93cd\u714e\u7d21\u95bf\u6b12\ue1e4!"), requestId, isCacheData);
                                break;
                        }
                    }
                    // Reached on every path through this Runnable, after any onError above.
                    callback.onResponse(body, requestId, isCacheData, jsonObj);
                    callback.onAfter(requestId, isCacheData);
                }
            });
        }
    }

}
