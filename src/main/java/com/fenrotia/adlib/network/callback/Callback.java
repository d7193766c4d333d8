package com.fenrotia.adlib.network.callback;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 类描述 请求回调。validateResponse and parseNetworkResponse run on a background thread, the
 * other methods on the main thread.
 */
public abstract class Callback<T> {

    /**
     * Used when a request is given no callback; it does nothing.
     */
    public static Callback DEFAULT = new Callback() {
        @Override
        public Object parseNetworkResponse(Response response, int id) throws Exception {
            return null;
        }

        @Override
        public void onError(String body, Call call, Exception e, int id, boolean isCacheData) {
        }

        @Override
        public void onResponse(Object response, int id, boolean isCacheData, Object parsed) {
        }
    };

    /**
     * A response that fails here goes to onError with its body text.
     */
    public boolean validateResponse(Response response, int id) {
        return response.isSuccessful();
    }

    /**
     * Turns a valid response into what onResponse gets.
     */
    public abstract T parseNetworkResponse(Response response, int id) throws Exception;

    /**
     * @param body the body text of a failed response, or null
     * @param call the call, or null when parsing the JSON failed
     */
    public abstract void onError(String body, Call call, Exception e, int id, boolean isCacheData);

    /**
     * @param parsed the JSON parsed into the request's response class, or null
     */
    public abstract void onResponse(T response, int id, boolean isCacheData, Object parsed);

    /**
     * Runs after every outcome.
     */
    public void onAfter(int id, boolean isCacheData) {
    }

    public void onCancel(int id, boolean isCacheData) {
    }
}
