package com.fenrotia.image;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * What to load: the image's Uri (or a resource id) and how to decode it.
 */
public final class LoadRequest {
    /** The image's Uri; an http(s) URL or an android.resource URI. */
    final Uri uri;
    /** A resource id to load instead of the Uri, or 0. */
    final int resourceId;
    /** Target width for subsampling, 0 when not resized. */
    final int targetWidth;
    /** Target height for subsampling, 0 when not resized. */
    final int targetHeight;
    /** Preferred bitmap config, or null for the decoder's default. */
    final Bitmap.Config config;
    /** Whether the decoded bitmap may be purged. */
    final boolean purgeable;
    /** Whether the image must fit inside the target size on both sides. */
    final boolean centerInside;

    LoadRequest(Uri uri, int resourceId, int targetWidth, int targetHeight, Bitmap.Config config,
                boolean purgeable, boolean centerInside) {
        this.uri = uri;
        this.resourceId = resourceId;
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;
        this.config = config;
        this.purgeable = purgeable;
        this.centerInside = centerInside;
    }

    /**
     * Whether a target width or height is set.
     */
    boolean hasSize() {
        return targetWidth != 0 || targetHeight != 0;
    }
}
