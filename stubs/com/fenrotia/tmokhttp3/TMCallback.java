/*
 * Stand-in for the outside HTTP client library: a thin wrapper over okhttp3 3.14.9.
 */
package com.fenrotia.tmokhttp3;

import java.io.IOException;

/**
 * Outcome of {@link TMCall#enqueue(TMCallback)}; both methods run on a background thread.
 */
public interface TMCallback {
    void onFailure(TMCall call, IOException e);

    void onResponse(TMCall call, TMResponse response);
}
