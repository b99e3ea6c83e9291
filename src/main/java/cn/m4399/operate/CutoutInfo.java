package cn.m4399.operate;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.DisplayCutout;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import androidx.annotation.NonNull;

/**
 * The screen's notch (display cutout) as measured on the game's activity, the windows laid out
 * around it, and the flag a receiving page holds while it is open.
 */
public class CutoutInfo {

    private static int notchHeight;
    private static boolean active;

    /**
     * Measures the notch on each activity of the app once its window shows.
     */
    public void start() {
        Context context = ViewInflater.getContext();
        if (context == null) {
            return;
        }
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(
                new Application.ActivityLifecycleCallbacks() {
                    @Override
                    public void onActivityResumed(@NonNull final Activity activity) {
                        activity.getWindow().getDecorView().post(new Runnable() {
                            @Override
                            public void run() {
                                init(activity);
                            }
                        });
                    }

                    @Override
                    public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
                    }

                    @Override
                    public void onActivityStarted(@NonNull Activity activity) {
                    }

                    @Override
                    public void onActivityPaused(@NonNull Activity activity) {
                    }

                    @Override
                    public void onActivityStopped(@NonNull Activity activity) {
                    }

                    @Override
                    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
                    }

                    @Override
                    public void onActivityDestroyed(@NonNull Activity activity) {
                    }
                });
    }

    /**
     * Measures the notch on the activity's window (API 28 and up; the window must be attached).
     */
    public static void init(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || !ActivityUtils.isAlive(activity)) {
            return;
        }
        WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
        DisplayCutout cutout = insets == null ? null : insets.getDisplayCutout();
        if (cutout != null) {
            notchHeight = Math.max(Math.max(cutout.getSafeInsetTop(), cutout.getSafeInsetBottom()),
                    Math.max(cutout.getSafeInsetLeft(), cutout.getSafeInsetRight()));
        }
    }

    /**
     * 1 when a notch was measured, else 0.
     */
    public static int getNotchType() {
        return notchHeight > 0 ? 1 : 0;
    }

    /**
     * The measured notch height, or the status bar's height when no notch was measured.
     */
    public static int getNotchHeight(Context context) {
        if (notchHeight > 0) {
            return notchHeight;
        }
        Resources res = context.getResources();
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    public static boolean hasNavigationBar() {
        Resources res = Resources.getSystem();
        int id = res.getIdentifier("config_showNavigationBar", "bool", "android");
        return id > 0 && res.getBoolean(id);
    }

    /**
     * Lets the activity's window lay out into the notch area, so full-screen pages cover it.
     */
    public static void adjustWindow(Activity activity) {
        if (ActivityUtils.isAlive(activity)) {
            layoutIntoCutout(activity.getWindow());
        }
    }

    public static void adjustDialog(Dialog dialog) {
        if (dialog != null) {
            layoutIntoCutout(dialog.getWindow());
        }
    }

    private static void layoutIntoCutout(Window window) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || window == null) {
            return;
        }
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        window.setAttributes(lp);
    }

    public static void setActive(boolean isActive) {
        active = isActive;
    }

    /**
     * 1 while a page holds the active flag, else 0.
     */
    public static int getStatus() {
        return active ? 1 : 0;
    }
}
