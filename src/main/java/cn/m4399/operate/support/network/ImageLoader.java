/*
 * Extends Volley's ImageLoader with a choice of memory cache, per-request HTTP caching, extra
 * headers and bitmap transformers. create(scheme) picks an LRU or empty bitmap cache and records
 * the scheme, and getInstance keeps one scheme-2 loader. Callers chain setUrl, setDefaultResId,
 * setErrorResId, setTransformers and addHeader, then call into(). into() pushes the image IDs to a
 * NetworkImageView and has the view load the URL through this loader. These settings are fields of
 * the loader, so they stay for later loads on the same instance, including the shared one from
 * getInstance.
 */
package cn.m4399.operate.support.network;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.LruCache;
import android.widget.ImageView;

import cn.m4399.operate.Callback;

import java.util.HashMap;
import java.util.Map;

import model.Result;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;

/**
 * Based on {@link com.android.volley.toolbox.ImageLoader}.
 *
 * Add image transformations.
 */
public class ImageLoader extends com.android.volley.toolbox.ImageLoader {

    /**
     * Single instance of the loader.
     */
    static ImageLoader instance;

    /**
     * The default image loader, with default image cache and loading.
     */
    public static ImageLoader getInstance() {
        // Created on first use with scheme 2, which gives an LRU memory cache and no HTTP caching
        // of requests.
        if (instance == null) {
            instance = create(2);
        }
        return instance;
    }

    /**
     * Creates a loader with the given cache mode.
     *
     * @param scheme 0 or 1 keep no bitmaps in memory, any other value uses an LRU
     *               cache; 1 or 3 let the requests be cached
     * @return new loader
     */
    public static ImageLoader create(int scheme) {
        boolean useMemoryCache = scheme != 0 && scheme != 1;
        BitmapCache cache = useMemoryCache ? new LruBitmapCache() : new EmptyBitmapCache();
        // Reads RequestHelper.queue when the loader is built, so RequestHelper.init must have run
        // first or the loader holds a null queue.
        ImageLoader loader = new ImageLoader(RequestHelper.queue, cache);
        loader.cacheMode = scheme;
        return loader;
    }

    @Override
    protected Request<Bitmap> makeImageRequest(String requestUrl, int maxWidth, int maxHeight,
                                            ImageView.ScaleType scaleType, final String key) {
        final Response.Listener<Bitmap> listener = new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bitmap) {
                // The cache key, not the URL, lets the base class find the batched request this
                // bitmap belongs to.
                ImageLoader.this.onGetImageSuccess(key, bitmap);
            }
        };
        final Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ImageLoader.this.onGetImageError(key, error);
            }
        };

        Request<Bitmap> bitmapRequest = new ImageRequest(
            requestUrl, listener, maxWidth, maxHeight, scaleType, Bitmap.Config.ARGB_8888, errorListener) {
            @Override
            public Map<String, String> getHeaders() {
                // Hands Volley a new copy of the loader's headers each time it asks; with no
                // headers added, the map is empty.
                Map<String, String> params = ImageLoader.this.headers != null
                    ? new HashMap<>(ImageLoader.this.headers) : new HashMap<String, String>();
                return params;
            }
        };

        // Only schemes 1 and 3 let the request queue keep HTTP responses.
        bitmapRequest.setShouldCache(cacheMode == 1 || cacheMode == 3);
        return bitmapRequest;
    }

    @Override
    protected void onGetImageError(String key, VolleyError error) {
        super.onGetImageError(key, error);
        // The base class first handles the failed request; then any callback set on the loader
        // gets Result.EMPTY.
        if (callback != null) {
            callback.onResult(Result.EMPTY);
        }
    }

    /**
     * Append extra headers to this loader.
     *
     * @param name  The name of header, like a "User-Agent".
     * @param value The value of the header.
     * @return This
     */
    public ImageLoader addHeader(String name, String value) {
        // The map is created on the first header, and a repeated name replaces the earlier value.
        if (headers == null) {
            headers = new HashMap<>();
        }
        headers.put(name, value);
        return this;
    }

    public interface BitmapCache extends ImageCache {
    }

    public interface BitmapTransformer {

        /**
         * Performs each bitmap transformation.
         *
         * @param bitmap recent Bitmap to transform
         * @return the transformed bitmap
         */
        Drawable transform(BitmapDrawable bitmap);
    }

    /**
     * LRU cache of bitmaps, bounded to 8 MiB.
     */
    public static class LruBitmapCache extends LruCache<String, Bitmap> implements BitmapCache {

        public LruBitmapCache() {
            super(8388608);
        }

        @Override
        public Bitmap getBitmap(String url) {
            return get(url);
        }

        @Override
        public void putBitmap(String url, Bitmap bitmap) {
            put(url, bitmap);
        }

        // Using bytes not pixels
        @Override
        protected int sizeOf(String key, Bitmap value) {
            // Sizes in bytes so that the 8388608 bound means 8 MiB; for example, a 100x50
            // ARGB_8888 bitmap with 400 row bytes counts as 20000.
            return value.getRowBytes() * value.getHeight();
        }
    }

    static class EmptyBitmapCache implements BitmapCache {

        @Override
        public Bitmap getBitmap(String url) {
            // Always misses, so each load goes to the request queue.
            return null;
        }

        @Override
        public void putBitmap(String url, Bitmap bitmap) {
            // Do none.
        }
    }

    private String url;
    private int defaultResId;
    private int errorResId;
    private BitmapTransformer[] transformers;
    private Callback<Void> callback;

    private int cacheMode;

    private Map<String, String> headers;

    public ImageLoader setDefaultResId(int defaultResId) {
        this.defaultResId = defaultResId;
        return this;
    }

    public ImageLoader setErrorResId(int errorResId) {
        this.errorResId = errorResId;
        return this;
    }

    public ImageLoader setUrl(String url) {
        this.url = url;
        return this;
    }

    public void into(NetworkImageView view) {
        // Zero IDs are skipped, so the view keeps whatever default or error image it already had.
        if (defaultResId != 0) {
            view.setDefaultImageResId(defaultResId);
        }
        if (errorResId != 0) {
            view.setErrorImageResId(errorResId);
        }
        // The view stores the transformers before it starts loading, so a bitmap found in the
        // memory cache is transformed too.
        view.loadImage(url, this, transformers);
    }

    public ImageLoader setTransformers(BitmapTransformer... transformers) {
        this.transformers = transformers;
        return this;
    }

    /**
     * Private, so loaders come only from create and always have a cache mode set.
     */
    private ImageLoader(RequestQueue queue, BitmapCache cache) {
        super(queue, cache);
    }

}
