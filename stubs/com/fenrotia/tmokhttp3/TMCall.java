/*
 * Stand-in for the outside HTTP client library: a thin wrapper over okhttp3 3.14.9.
 */
package com.fenrotia.tmokhttp3;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * One request, run once either in the background (enqueue) or on the calling thread (execute).
 */
public class TMCall {
    private final Call call;

    TMCall(Call call) {
        this.call = call;
    }

    /**
     * Runs the call on okhttp3's threads; the callback gets this TMCall and runs on one of them.
     */
    public void enqueue(final TMCallback cb) {
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                cb.onFailure(TMCall.this, e);
            }

            @Override
            public void onResponse(Call c, Response response) {
                cb.onResponse(TMCall.this, new TMResponse(response));
            }
        });
    }

    /**
     * Runs the call on the calling thread and blocks until the response headers are read.
     */
    public TMResponse execute() throws IOException {
        return new TMResponse(call.execute());
    }

    public void cancel() {
        call.cancel();
    }

    public boolean isCanceled() {
        return call.isCanceled();
    }
}
