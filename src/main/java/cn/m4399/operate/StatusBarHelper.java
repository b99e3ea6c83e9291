package cn.m4399.operate;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

/**
 * Lays the SDK's windows out under a transparent status bar (the immersive setting).
 */
public class StatusBarHelper {

    public static void setTransparent(Activity activity) {
        applyToWindow(activity.getWindow());
    }

    public static void applyToDialog(Dialog dialog) {
        applyToWindow(dialog.getWindow());
    }

    /**
     * Colours the status bar of the window whose decor view this is. The decor view's own context
     * is not the activity; its content view's context wraps the activity.
     */
    public static void apply(ViewGroup decor, int color) {
        Context context = decor.findViewById(android.R.id.content).getContext();
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (context instanceof Activity) {
            ((Activity) context).getWindow().setStatusBarColor(color);
        }
    }

    private static void applyToWindow(Window window) {
        if (window == null) {
            return;
        }
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }
}
