package cn.m4399.operate.support.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.annotation.Nullable;

/**
 * An {@link ImageView} that keeps default and error images and applies
 * bitmap transformers to the bitmaps set on it.
 */
public class AllowSameURLNetworkImageView extends ImageView {

    /**
     * The default image resource ID.
     */
    private int defaultImageResId;

    /**
     * The default image bitmap.
     */
    @Nullable
    private Bitmap defaultImageBitmap;

    /**
     * The default image drawable.
     */
    @Nullable
    private Drawable defaultImageDrawable;

    /**
     * The error image resource ID.
     */
    private int errorImageResId;

    /**
     * The error image bitmap.
     */
    @Nullable
    private Bitmap errorImageBitmap;

    /**
     * The error image drawable.
     */
    @Nullable
    private Drawable errorImageDrawable;

    /**
     * Transformers applied to bitmaps set on this view.
     */
    private ImageLoader.BitmapTransformer[] transformers;

    /**
     * The current image request, cancelled on detach.
     */
    private ImageLoader.ImageContainer request;

    /**
     * Constructor for parsing XML tags.
     */
    public AllowSameURLNetworkImageView(Context context, AttributeSet attrs) {
        // A default style of 0 means no theme attribute supplies default values.
        this(context, attrs, 0);
    }

    /**
     * Constructor.
     */
    public AllowSameURLNetworkImageView(Context context, AttributeSet attrs,
                                        int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Redraws after every drawable state change, so state-dependent drawables show their new
        // state at once.
        invalidate();
    }

    /**
     * Cancels the pending request and clears the image on detach.
     */
    @Override
    protected void onDetachedFromWindow() {
        // Only a view with a pending request is cleared here; an image set directly without a
        // request stays after detach.
        if (request != null) {
            request.cancelRequest();
            // This goes through the overridden setImageBitmap; with null it skips the transformers
            // and reaches the superclass directly.
            setImageBitmap(null);
            // Dropped so a later detach does not cancel the same container again.
            request = null;
        }
        super.onDetachedFromWindow();
    }

    /**
     * Sets the default image bitmap, clearing the default resource ID and drawable.
     */
    public void setDefaultImageBitmap(Bitmap defaultImage) {
        // At most one default source is set at a time: each of the three default setters zeroes
        // the other two.
        defaultImageResId = 0;
        defaultImageDrawable = null;
        defaultImageBitmap = defaultImage;
    }

    /**
     * Sets the default image drawable, clearing the default resource ID and bitmap.
     */
    public void setDefaultImageDrawable(@Nullable Drawable defaultImage) {
        defaultImageResId = 0;
        defaultImageBitmap = null;
        defaultImageDrawable = defaultImage;
    }

    /**
     * Sets the default image resource ID, clearing the default bitmap and drawable.
     */
    public void setDefaultImageResId(int defaultImage) {
        defaultImageBitmap = null;
        defaultImageDrawable = null;
        defaultImageResId = defaultImage;
    }

    /**
     * Sets the error image bitmap, clearing the error resource ID and drawable.
     */
    public void setErrorImageBitmap(Bitmap errorImage) {
        // At most one error source is set at a time, in the same way as the default sources.
        errorImageResId = 0;
        errorImageDrawable = null;
        errorImageBitmap = errorImage;
    }

    /**
     * Sets the error image drawable, clearing the error resource ID and bitmap.
     */
    public void setErrorImageDrawable(@Nullable Drawable errorImage) {
        errorImageResId = 0;
        errorImageBitmap = null;
        errorImageDrawable = errorImage;
    }

    /**
     * Sets the error image resource ID, clearing the error bitmap and drawable.
     */
    public void setErrorImageResId(int errorImage) {
        errorImageBitmap = null;
        errorImageDrawable = null;
        errorImageResId = errorImage;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // Apply the transformers to a non-null bitmap; the last result is used.
        if (bm != null && transformers != null) {
            // Each transformer gets a fresh drawable wrapping the original bitmap, not the
            // previous transformer's output, so earlier results are discarded.
            Drawable replace = null;
            for (ImageLoader.BitmapTransformer tf : transformers) {
                replace = tf.transform(new BitmapDrawable(bm));
            }
            // A null from the last transformer falls back to the plain bitmap, even if earlier
            // transformers returned drawables.
            if (replace != null) {
                super.setImageDrawable(replace);
                // Returning here stops the superclass setImageBitmap from replacing the
                // transformed drawable.
                return;
            }
        }
        super.setImageBitmap(bm);
    }

}
