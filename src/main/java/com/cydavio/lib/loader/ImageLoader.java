/*
 * Fetches the bitmap at a URL and decodes it on the AsyncTask thread pool, then posts the result
 * to the main looper. Decoded bitmaps stay in an LruCache sized to an eighth of the heap. A
 * request first looks in the cache under the current Bitmap.Config joined to the URL. A hit is
 * delivered through the main handler; a miss downloads, caches the bitmap if decoding succeeded,
 * then delivers. One shared instance holds the cache.
 */
package com.cydavio.lib.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;

import com.ixlator.android.vizmangalib.AppHelper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.concurrent.Executor;

/**
 * Loads a URL's bitmap off the main thread, keeps recent bitmaps in memory and answers the
 * callback on the main thread.
 */
public class ImageLoader {
    private static final String TAG = ImageLoader.class.getSimpleName();
    /**
     * Created on the first getInstance call and then kept for the life of the process.
     */
    private static ImageLoader instance;

    /**
     * Told the loaded URL and its bitmap (null when the load failed) on the main thread.
     * A view either supplies its URL through getUrl() or passes the URL to loadImage.
     */
    public interface ImageCallback {
        /**
         * The default forwards to onBitmapLoaded, so an implementer can override either method;
         * onBitmapLoaded does nothing by default.
         */
        default void onImageLoaded(String url, Bitmap bitmap) {
            onBitmapLoaded(url, bitmap);
        }

        default void onBitmapLoaded(String url, Bitmap bitmap) {
        }

        /**
         * With this default of null, loadImage(callback) returns without loading or calling back.
         */
        default String getUrl() {
            return null;
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
    private final LruCache<String, Bitmap> cache;
    /**
     * Volatile so that a request on any thread sees the latest setBitmapConfig value.
     */
    private volatile Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;

    private ImageLoader() {
        // an eighth of the heap, counted in KB
        cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Counts in KB to match the limit set in the constructor. For example, a 1000x1000
                // ARGB_8888 bitmap is 4,000,000 bytes, which counts as 3906 KB against a 32768 KB
                // limit on a 256 MB heap.
                return value.getByteCount() / 1024;
            }
        };
    }

    /**
     * The Context is not used; synchronized keeps two threads from each creating an instance.
     */
    public static synchronized ImageLoader getInstance(Context context) {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    public void setBitmapConfig(Bitmap.Config config) {
        bitmapConfig = config;
    }

    public void loadImage(ImageCallback callback) {
        loadImage(callback.getUrl(), callback);
    }

    public void loadImage(final String url, final ImageCallback callback) {
        if (url == null) {
            return;
        }
        // Read once, so the cache key and the decode options agree even if setBitmapConfig runs
        // meanwhile.
        final Bitmap.Config config = bitmapConfig;
        // The config name comes first, for example "ARGB_8888" followed by the URL, so one URL
        // decoded with two configs takes two cache entries.
        final String key = config + url;
        Bitmap cached = cache.get(key);
        // A hit is still posted rather than called directly, so the callback runs after loadImage
        // returns even on the main thread.
        if (cached != null) {
            deliver(url, cached, callback);
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = download(url, config);
                // A failed load is not cached: the callback gets null and the next request for the
                // URL tries again.
                if (bitmap != null) {
                    cache.put(key, bitmap);
                }
                deliver(url, bitmap, callback);
            }
        });
    }

    private void deliver(final String url, final Bitmap bitmap, final ImageCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onImageLoaded(url, bitmap);
            }
        });
    }

    /**
     * Returns null when opening, reading or decoding throws, and also when decodeStream cannot
     * decode the data. The finally blocks close the stream and disconnect on either path.
     */
    private static Bitmap download(String url, Bitmap.Config config) {
        HttpURLConnection connection = null;
        try {
            connection = AppHelper.openConnection("GET", url);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = config;
            InputStream in = connection.getInputStream();
            try {
                return BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "could not load " + url, e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
