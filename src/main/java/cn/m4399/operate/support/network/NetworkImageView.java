package cn.m4399.operate.support.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import cn.m4399.operate.ViewInflater;

/**
 * Based on {@link com.android.volley.toolbox.NetworkImageView}.
 *
 * Add transformers for bitmaps from the network.
 */
public class NetworkImageView extends com.android.volley.toolbox.NetworkImageView {

    /**
     * Transformers applied to bitmaps set on this view.
     */
    private ImageLoader.BitmapTransformer[] transformers;

    /**
     * Constructor for parsing XML tags.
     */
    public NetworkImageView(Context context, AttributeSet attrs) {
        // A default style of 0 means no theme attribute supplies default values.
        this(context, attrs, 0);
    }

    /**
     * Constructor.
     */
    public NetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Initialize this view to download.
     *
     * @param url the http URL of image resource
     * @param loader the loader to be used
     */
    void loadImage(String url, ImageLoader loader, ImageLoader.BitmapTransformer... transformers) {
        // A null or empty transformer array still replaces the stored one; either way
        // setImageBitmap then shows the plain bitmap.
        // Keep the copy of the transformers first: a cached bitmap is set within the URL setter.
        this.transformers = transformers;
        super.setImageUrl(url, loader);
    }

    /**
     * Downloading using the default loader.
     *
     * @param url the http URL of image resource
     * @param transformers the transformers to transform bitmap
     */
    public void loadImageDefault(String url, ImageLoader.BitmapTransformer... transformers) {
        // Same as loadImage, but with the loader from ViewInflater.
        // Keep the copy of the transformers first: a cached bitmap is set within the URL setter.
        this.transformers = transformers;
        super.setImageUrl(url, ViewInflater.getImageLoader());
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // Apply the transformers to a non-null bitmap; the last result is used.
        if (bm != null && transformers != null) {
            Drawable replace = null;
            for (ImageLoader.BitmapTransformer tf : transformers) {
                // Every transformer works on the original bitmap; only the last one's output is
                // shown.
                replace = tf.transform(new BitmapDrawable(bm));
            }
            // A null from the last transformer falls back to the plain bitmap.
            if (replace != null) {
                super.setImageDrawable(replace);
                return;
            }
        }
        super.setImageBitmap(bm);
    }

}
