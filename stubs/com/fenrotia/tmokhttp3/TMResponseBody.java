/*
 * Stand-in for the outside HTTP client library: a thin wrapper over okhttp3 3.14.9.
 */
package com.fenrotia.tmokhttp3;

import com.fenrotia.tmokio.TMSource;

import java.io.Closeable;
import java.io.IOException;

import okhttp3.ResponseBody;

/**
 * A response body, read once either as text or as a stream.
 */
public class TMResponseBody implements Closeable {
    private final ResponseBody body;

    TMResponseBody(ResponseBody body) {
        this.body = body;
    }

    /**
     * Reads the whole body as text (charset from the Content-Type, else UTF-8) and closes it.
     */
    public String string() throws IOException {
        return body.string();
    }

    public TMSource source() {
        return new TMSource(body.source());
    }

    @Override
    public void close() {
        body.close();
    }
}
