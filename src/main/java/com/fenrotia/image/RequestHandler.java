package com.fenrotia.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;

import okio.Source;

/**
 * Base for handlers whose load yields a Result holding either a Bitmap or a Source.
 */
public abstract class RequestHandler {

    public static final class Result {
        private final ImageLoader.LoadedFrom loadedFrom;
        private final Source source;
        private final Bitmap bitmap;
        private final int exifRotation;

        /**
         * The Result of a {@linkplain RequestHandler#load(LoadRequest, int)} which has an {@link Bitmap}.
         */
        public Result(@NonNull Bitmap bitmap, @NonNull ImageLoader.LoadedFrom loadedFrom) {
            this(ImageUtils.checkNotNull(bitmap, "bitmap == null"), null, loadedFrom, 0);
        }

        /**
         * The Result of a {@linkplain RequestHandler#load(LoadRequest, int)} which has an {@link Source}.
         */
        public Result(@NonNull Source source, @NonNull ImageLoader.LoadedFrom loadedFrom) {
            this(null, ImageUtils.checkNotNull(source, "source == null"), loadedFrom, 0);
        }

        /**
         * The public constructors pass 0 for exifRotation; only package code can set another
         * value.
         */
        Result(@Nullable Bitmap bitmap, @Nullable Source source, @NonNull ImageLoader.LoadedFrom loadedFrom,
               int exifRotation) {
            // Exactly one of bitmap and source must be non-null; both or neither throws
            // AssertionError.
            if ((bitmap != null) == (source != null)) {
                throw new AssertionError();
            }
            this.bitmap = bitmap;
            this.source = source;
            this.loadedFrom = ImageUtils.checkNotNull(loadedFrom, "loadedFrom == null");
            this.exifRotation = exifRotation;
        }

        /**
         * Returns the {@link Bitmap} of this result if it exists.
         */
        public @Nullable
        Bitmap getBitmap() {
            return bitmap;
        }

        /**
         * Returns the {@link Source} of this result if it exists.
         */
        public @Nullable
        Source getSource() {
            return source;
        }

        /**
         * Returns the {@link ImageLoader.LoadedFrom} representing how this image was loaded.
         */
        public @NonNull
        ImageLoader.LoadedFrom getLoadedFrom() {
            return loadedFrom;
        }

        int getExifRotation() {
            return exifRotation;
        }
    }

    /**
     * Whether or not this {@link RequestHandler} can handle a request with the given {@link LoadRequest}.
     */
    public abstract boolean canHandle(LoadRequest data);

    /**
     * Loads an image for the given {@link LoadRequest}.
     *
     * @param data          the data from which the image should be resolved.
     * @param networkPolicy the network policy for this request.
     */
    public abstract @Nullable
    Result load(LoadRequest data, int networkPolicy) throws IOException;

    int getRetryCount() {
        return 0;
    }

    boolean shouldRetry(boolean airplaneMode, NetworkInfo info) {
        return false;
    }

    boolean isNetworkRequired() {
        return false;
    }

    /**
     * Lazily create {@link BitmapFactory.Options} based in given {@link LoadRequest}.
     */
    static BitmapFactory.Options createBitmapOptions(LoadRequest data) {
        final boolean justBounds = data.hasSize();
        final boolean hasConfig = data.config != null;
        // Stays null unless a target size, a config or purgeable is requested, so callers must
        // accept null options.
        BitmapFactory.Options options = null;
        if (justBounds || hasConfig || data.purgeable) {
            options = new BitmapFactory.Options();
            // With a target size, the first decode reads dimensions only; calculateInSampleSize
            // clears this flag.
            options.inJustDecodeBounds = justBounds;
            options.inInputShareable = data.purgeable;
            options.inPurgeable = data.purgeable;
            if (hasConfig) {
                options.inPreferredConfig = data.config;
            }
        }
        return options;
    }

    static boolean requiresBoundsDecode(BitmapFactory.Options options) {
        return options != null && options.inJustDecodeBounds;
    }

    static void calculateInSampleSize(int reqWidth, int reqHeight, BitmapFactory.Options options,
                                      LoadRequest data) {
        calculateInSampleSize(reqWidth, reqHeight, options.outWidth, options.outHeight, options, data);
    }

    static void calculateInSampleSize(int reqWidth, int reqHeight, int width, int height,
                                      BitmapFactory.Options options, LoadRequest data) {
        int sampleSize = 1;
        // Only an image larger than the target on some side is subsampled; otherwise the size
        // stays 1.
        if (height > reqHeight || width > reqWidth) {
            // A zero target dimension leaves that side free, so only the other side's ratio
            // counts.
            if (reqHeight == 0) {
                sampleSize = (int) Math.floor((float) width / (float) reqWidth);
            } else if (reqWidth == 0) {
                sampleSize = (int) Math.floor((float) height / (float) reqHeight);
            } else {
                final int heightRatio = (int) Math.floor((float) height / (float) reqHeight);
                final int widthRatio = (int) Math.floor((float) width / (float) reqWidth);
                // Ratios are floored. For 4000x3000 into 1000x500, heightRatio is 6 and widthRatio
                // is 4; centerInside picks 6 so both sides fit, otherwise 4.
                sampleSize = data.centerInside ? Math.max(heightRatio, widthRatio) : Math.min(heightRatio, widthRatio);
            }
        }
        // A side under its target gives a ratio of 0, which BitmapFactory treats as 1.
        options.inSampleSize = sampleSize;
        // Cleared so the next decode with these options returns pixels.
        options.inJustDecodeBounds = false;
    }
}
