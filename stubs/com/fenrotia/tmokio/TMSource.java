/*
 * Stand-in for the outside HTTP client library (its I/O part): a thin wrapper over okio 1.17.2,
 * which okhttp3 3.14.9 reads bodies with.
 */
package com.fenrotia.tmokio;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

import okio.BufferedSource;

/**
 * A stream of bytes, such as a response body.
 */
public class TMSource implements Closeable {
    private final BufferedSource source;

    public TMSource(BufferedSource source) {
        this.source = source;
    }

    public InputStream inputStream() {
        return source.inputStream();
    }

    /**
     * Closes the source; an error while closing is ignored.
     */
    @Override
    public void close() {
        try {
            source.close();
        } catch (IOException ignored) {
        }
    }
}
