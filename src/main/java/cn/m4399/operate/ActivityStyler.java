package cn.m4399.operate;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * Styles a carrier's auth page once it shows.
 */
class ActivityStyler {

    /**
     * Colours the page's status bar.
     */
    static void apply(Activity activity, int statusBarColor) {
        StatusBarHelper.apply((ViewGroup) activity.getWindow().getDecorView(), statusBarColor);
    }
}
