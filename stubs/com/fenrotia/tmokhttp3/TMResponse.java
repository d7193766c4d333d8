/*
 * Stand-in for the outside HTTP client library: a thin wrapper over okhttp3 3.14.9.
 */
package com.fenrotia.tmokhttp3;

import okhttp3.Response;

/**
 * An HTTP response; its body must be closed by the reader.
 */
public class TMResponse {
    private final Response response;
    private final TMResponseBody body;

    TMResponse(Response response) {
        this.response = response;
        // One wrapper, so every body() call returns the same object.
        this.body = response.body() == null ? null : new TMResponseBody(response.body());
    }

    /**
     * True for a code in 200..299.
     */
    public boolean isSuccessful() {
        return response.isSuccessful();
    }

    public int code() {
        return response.code();
    }

    public TMResponseBody body() {
        return body;
    }
}
