package com.fenrotia.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Okio;
import okio.Source;

/**
 * Loads an image by URL into an ImageView: ImageLoader.with(context).load(url).into(view).
 * The load runs off the main thread; the bitmap is set on the main thread.
 */
public class ImageLoader {

    /**
     * Where an image was loaded from.
     */
    public enum LoadedFrom {
        DISK, NETWORK
    }

    /** Small shared pool of daemon threads, so pending loads never keep the process alive. */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "ImageLoader");
            thread.setDaemon(true);
            return thread;
        }
    });

    /** Decoded bitmaps by URL, so a preloaded image shows at once later. */
    private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    /** The URL each view was last asked to show; an older load must not overwrite it. */
    private static final Map<ImageView, String> TARGETS = new WeakHashMap<ImageView, String>();

    private final List<RequestHandler> requestHandlers = new ArrayList<RequestHandler>();
    private String url;

    private ImageLoader(Context context) {
        requestHandlers.add(new ResourceRequestHandler(context));
        requestHandlers.add(new NetworkRequestHandler());
    }

    /**
     * Returns a loader for the given context.
     */
    public static ImageLoader with(Context context) {
        return new ImageLoader(ImageUtils.checkNotNull(context, "context == null"));
    }

    /**
     * Sets the URL to load: an http(s) URL or an android.resource URI.
     */
    public ImageLoader load(String url) {
        this.url = url;
        return this;
    }

    /**
     * Loads the image into the view. On failure the view is left as it is.
     */
    public void into(final ImageView target) {
        final String url = this.url;
        synchronized (TARGETS) {
            TARGETS.put(target, url);
        }
        if (url == null) {
            return;
        }
        Bitmap cached = CACHE.get(url);
        if (cached != null) {
            target.setImageBitmap(cached);
            return;
        }
        final LoadRequest request = new LoadRequest(Uri.parse(url), 0, 0, 0, null, false, false);
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Bitmap bitmap = decode(request);
                    if (bitmap == null) {
                        return;
                    }
                    CACHE.put(url, bitmap);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (TARGETS) {
                                if (!url.equals(TARGETS.get(target))) {
                                    return;
                                }
                            }
                            target.setImageBitmap(bitmap);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Loads the request through the first handler that can handle it and decodes the result.
     */
    private Bitmap decode(LoadRequest request) throws IOException {
        for (RequestHandler handler : requestHandlers) {
            if (!handler.canHandle(request)) {
                continue;
            }
            RequestHandler.Result result = handler.load(request, 0);
            if (result == null) {
                return null;
            }
            Bitmap bitmap = result.getBitmap();
            if (bitmap != null) {
                return bitmap;
            }
            Source source = result.getSource();
            try {
                return BitmapFactory.decodeStream(Okio.buffer(source).inputStream());
            } finally {
                source.close();
            }
        }
        throw new IOException("No handler for: " + request.uri);
    }

    /**
     * Fetches http and https URLs with a GET.
     */
    private static class NetworkRequestHandler extends RequestHandler {
        private static final OkHttpClient CLIENT = new OkHttpClient();

        @Override
        public boolean canHandle(LoadRequest data) {
            String scheme = data.uri.getScheme();
            return "http".equals(scheme) || "https".equals(scheme);
        }

        @Override
        public Result load(LoadRequest data, int networkPolicy) throws IOException {
            Response response = CLIENT.newCall(new Request.Builder().url(data.uri.toString()).build()).execute();
            ResponseBody body = response.body();
            if (!response.isSuccessful()) {
                if (body != null) {
                    body.close();
                }
                throw new IOException("HTTP " + response.code() + ": " + data.uri);
            }
            return new Result(body.source(), LoadedFrom.NETWORK);
        }
    }
}
