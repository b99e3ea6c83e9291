/*
 * Shows and clears a spinning LoadingDrawable as an ImageView's image.
 */
package cn.m4399.operate;

import android.widget.ImageView;

/**
 * Loading indicator shown in an image view.
 */
public class LoadingIndicator {

    public static void startLoading(ImageView view, int color, int strokeWidthDp) {
        LoadingDrawable loader = new LoadingDrawable(view);
        loader.setStrokeWidth(strokeWidthDp);
        loader.setArcColor(color);
        // Started before it is set on the view.
        loader.start();
        view.setImageDrawable(loader);
    }

    public static void showLoading(ImageView view) {
        // Default look: the progress color resource with stroke width 1.
        startLoading(view, ResourceHelper.getColor(ResourceHelper.getColorId("m4399_color_progress")), 1);
    }

    public static void stopLoading(ImageView view){
        // Only replaces the image with null.
        view.setImageDrawable(null);
    }
}
