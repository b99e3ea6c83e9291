/*
 * Measures the display cutout on API 28 and above. It shows an invisible full-screen dialog laid
 * out into the short-edge cutout area, then reads the cutout from the dialog's root window insets.
 * The outcome is stored in the static hasCutout flag. When asked, it is also reported through a
 * callback as the length of the first bounding rect, along the axis chosen by the login
 * orientation. A one-second main-thread timeout dismisses the dialog if the posted measurement has
 * not run.
 */
package cn.m4399.operate;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import model.Result;
import app.ui.AbsDialog;

@TargetApi(28)
class CutoutHelper {

    /**
     * This flag is shared by all instances. A measurement with non-null insets sets it to whether
     * a cutout was found. Until such a measurement runs it stays false.
     */
    static boolean hasCutout;

    /**
     * Alpha 0 keeps the dialog invisible. The cutout layout mode lets its window extend into the
     * cutout, so the insets report it. The dialog is shown before returning, so its decor view is
     * attached when the caller posts to it.
     */
    private AbsDialog createTransparentDialog(final Activity activity) {
        final AbsDialog dialog = new AbsDialog(activity,
                new AbsDialog.DialogBuilder().setWidthRes(-1).setThemeRes(ResourceUtils.getStyleId("m4399.Operate.Theme.Dialog.Fullscreen"))
                        .setLayout(ResourceUtils.getLayoutId("m4399_ope_support_dialog_confirm_message"))) {

            @Override
            protected void bindContent() {
            }

            @Override
            protected void bindBody() {
            }
        };

        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.alpha = 0.0f;
        lp.layoutInDisplayCutoutMode = getCutoutLayoutMode();
        dialog.getWindow().setAttributes(lp);
        dialog.show();

        return dialog;
    }

    /**
     * A null cutout is reported as FAILURE with 0. Landscape logins use the width of the first
     * rect and portrait logins use its height. For example, a rect from (0,0) to (80,120) gives 80
     * in landscape and 120 in portrait. An empty rect list reports SUCCESS with 0.
     */
    private void reportCutoutWidth(DisplayCutout displayCutout, Callback<Integer> callback) {
        int cutoutLength = 0;
        if (displayCutout == null) {
            callback.onResult(new Result<>(Result.FAILURE, 0));
            return;
        }

        List<Rect> rects = displayCutout.getBoundingRects();
        if (rects.size() > 0) {
            if (OperateCore.getInstance().getConfig().isLoginLandscape()) {
                cutoutLength = rects.get(0).right - rects.get(0).left;
            } else {
                cutoutLength = rects.get(0).bottom - rects.get(0).top;
            }
        }

        callback.onResult(new Result<>(Result.SUCCESS, cutoutLength));
    }

    void measureCutoutWidth(final Activity activity, final Callback<Integer> callback, final boolean report) {
        final AbsDialog dialog = createTransparentDialog(activity);
        View decorView = dialog.getWindow().getDecorView();
        final AtomicBoolean done = new AtomicBoolean(false);
        if (decorView != null) {
            // Posting defers the read until after work already queued on the view's thread. If the
            // insets are null, no callback is made even when report is true.
            decorView.post(new Runnable() {
                @Override
                public void run() {
                    WindowInsets rootWindowInsets = decorView.getRootWindowInsets();
                    if (rootWindowInsets != null) {
                        hasCutout = rootWindowInsets.getDisplayCutout() != null;
                        if (report) {
                            reportCutoutWidth(rootWindowInsets.getDisplayCutout(), callback);
                        }
                    }
                    dialog.dismiss();
                    // This marks the measurement as finished, so the timeout below leaves the
                    // dialog alone.
                    done.set(true);
                }
            });
        }
        // Set a timeout for the dialog to ensure it is dismissed.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!done.get()) {
                    // If the dialog is still showing after the timeout, dismiss it.
                    dialog.dismiss();
                }
            }
        }, 1000);
    }

    /**
     * Both the measuring dialog and applyCutoutMode use this mode, so the layout that is measured
     * matches the layout that is applied.
     */
    private int getCutoutLayoutMode() {
        // LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        return 1;
    }

    void applyCutoutMode(WindowManager.LayoutParams lp) {
        lp.layoutInDisplayCutoutMode = getCutoutLayoutMode();
    }

    /**
     * Immersion here consists only of the status bar transparency applied by StatusBarHelper.
     */
    void applyImmersive(Activity activity) {
        StatusBarHelper.setTransparent(activity);
    }
}
