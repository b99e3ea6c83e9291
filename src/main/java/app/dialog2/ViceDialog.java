/*
 * Base class for the "vice" web dialogs. Its constructors set the layout, theme, animations and
 * zoom, and decide whether a tap outside the content closes the dialog. bindBody makes the web
 * view transparent, adds the opeNativeApi bridge and a chrome client that follows load progress,
 * and starts the loading indicator. Each show lays the window out around display cutouts and
 * registers a close receiver and a display listener. dismiss unregisters both.
 */
package app.dialog2;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import model.Result;
import app.ui.AbsDialog;
import app.ui.WebDialog;

import cn.m4399.operate.Callback;
import cn.m4399.operate.LoadingIndicator;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.extension.index.DialogWindowHelper;
import cn.m4399.operate.extension.index.UserCenterJsInterface;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.support.component.webview.AlWebView;

public class ViceDialog extends WebDialog {
    /**
     * False only with the pay constructor. In that case show applies the notch layout, and a touch
     * released outside the content area sends close broadcasts.
     */
    private final boolean outsideTouchable;
    private final boolean fullScreen;
    /**
     * Null until show runs; set by each show and handed back for unregistering by dismiss.
     */
    private BroadcastReceiver viceReceiver;
    /**
     * Created in show and removed in dismiss; it repeats the cutout layout whenever the display
     * changes.
     */
    private DialogWindowHelper.DisplayChangeListener viceCallback;

    public ViceDialog(@NonNull Activity activity, String url, boolean isFullScreen) {
        // Zoom 2, the plain vice theme and no window animation; outside taps are not tracked.
        super(
                activity, url, 2,
                new AbsDialog.DialogBuilder()
                        .setLayout(ResourceHelper.getLayout("m4399_ope_uc_vice_dialog"))
                        .setWidthRes(-1)
                        .setCancelable(true)
                        .setThemeRes(ResourceHelper.getStyle("m4399.Operate.ViceDialog.Theme"))
                        .setWindowAnimations(0)
        );
        setOwnerActivity(activity);
        fullScreen = isFullScreen;
        outsideTouchable = true;
    }

    public ViceDialog(@NonNull Activity activity, String url,
                      boolean isFullScreen, int zoom,
                      boolean pay) {
        // With pay set, the translucent pay theme is used instead of the opaque one. The caller's
        // zoom is passed through, and the user center animation style is applied.
        super(
                activity, url, zoom,
                new AbsDialog.DialogBuilder()
                        .setLayout(ResourceHelper.getLayout("m4399_ope_uc_vice_dialog"))
                        .setWidthRes(-1)
                        .setCancelable(true)
                        .setThemeRes(pay ? ResourceHelper.getStyle(
                                "m4399.Operate.Pay.ViceDialog.Translucent.Theme")
                                : ResourceHelper.getStyle("m4399.Operate.Pay.ViceDialog.Theme"))
                        .setWindowAnimations(
                                ResourceHelper.getStyle("m4399.Operate.Anim.New.UserCenterDialog"))
        );
        setOwnerActivity(activity);
        fullScreen = isFullScreen;
        outsideTouchable = false;

        // Only this constructor sets DialogWindowHelper's refresh flag.
        DialogWindowHelper.setNeedRefresh(true);
    }

    public ViceDialog(@NonNull Activity activity, String url, AbsDialog.DialogBuilder builder,
                      boolean isFullScreen) {
        // The caller's builder is changed in place. Its layout, width, cancelable flag, theme and
        // animations are overwritten, and zoom is fixed at 0.
        super(
                activity, url, 0,
                builder
                        .setLayout(ResourceHelper.getLayout("m4399_ope_uc_vice_dialog"))
                        .setWidthRes(-1)
                        .setCancelable(true)
                        .setThemeRes(ResourceHelper.getStyle("m4399.Operate.ViceDialog.Theme"))
                        .setWindowAnimations(0)
        );
        setOwnerActivity(activity);
        fullScreen = isFullScreen;
        outsideTouchable = true;
    }

    @Override
    public void dismiss() {
        // The dialog is closed before the receiver and listener from the last show are removed.
        super.dismiss();

        DialogWindowHelper.unregisterCloseReceiver(getOwnerActivity(), viceReceiver);

        DialogWindowHelper.removeDisplayListener(getOwnerActivity(), viceCallback);
    }

    @Override
    protected void bindBody() {
        super.bindBody();

        webView.setTransparentBackground();
        // The bridge gets this dialog, an empty string and a callback that ignores its result.
        webView.addJsInterface(
                new UserCenterJsInterface(getOwnerActivity(), webView, this,
                        "", new Callback<Void>() {
                    @Override
                    public void onResult(Result<Void> result) {
                    }
                }),
                "opeNativeApi"
        );
        // Load progress drives the placeholder instead of a progress bar.
        webView.setWebChromeClient(new ProgressChromeClient(this, webView));

        View navBar = findViewById(ResourceHelper.getId("m4399_navigation_bar"));
        if (navBar != null) {
            navBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Do nothing, just for preventing leaking event.
                }
            });
        }
        // The spinner ImageView is tinted with the m4399_ope_color_c6c6c6 color.
        LoadingIndicator.startLoading(
                (ImageView) findViewById(ResourceHelper.getId("m4399_ope_id_iv_cpb")),
                ResourceHelper.getColor(ResourceHelper.getColorId("m4399_ope_color_c6c6c6")), 1);
    }

    private static class ProgressChromeClient extends AlWebView.AlWebChromeClient {
        private final Dialog dialog;

        public ProgressChromeClient(Dialog dialog, AlWebView webView) {
            super(webView);
            this.dialog = dialog;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Every progress step (0 to 100) is passed on with the dialog, and DialogWindowHelper
            // decides whether the placeholder shows.
            DialogWindowHelper.setPlaceholderVisibility(dialog, newProgress);
        }
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // Only a finger lift counts, and only when outside taps are tracked.
        if (!outsideTouchable && event.getAction() == MotionEvent.ACTION_UP) {
            if (DeviceManager.getInstance().getCouponHolder().isLandscape()) {
                // In landscape, a lift above the top padding closes the dialog. In portrait, a
                // lift to the right of the vice width closes it. For example, with a vice width of
                // 600 px, a lift at x = 700 sends close broadcasts.
                if (event.getY() < DialogWindowHelper.getWindowDimension(getWindow(), "heightPadding")) {
                    DialogWindowHelper.sendCloseBroadcasts(getOwnerActivity());
                }
            } else {
                if (event.getX() > DialogWindowHelper.getWindowDimension(getWindow(), "viceWidth")) {
                    DialogWindowHelper.sendCloseBroadcasts(getOwnerActivity());
                }
            }
        }
        // The event still goes to the base dialog whether or not close broadcasts were sent.
        return super.onTouchEvent(event);
    }

    public void show() {
        super.show();

        // The window is read after super.show, once the dialog has been shown.
        Window window = getWindow();
        if (!outsideTouchable) {
            DialogWindowHelper.applyNotchLayout(window);
        }
        // Laid out here and again on each display change, using the same outsideTouchable and
        // fullScreen values.
        DialogWindowHelper.layoutDialogForCutout(this, outsideTouchable, fullScreen);

        // Registered on every show. A second show without a dismiss replaces the stored receiver
        // with a new one.
        viceReceiver = DialogWindowHelper.registerCloseReceiver(getOwnerActivity(), this, "vice");

        if (window != null) {
            // Each flag is passed as both value and mask, so only these two flags are turned on
            // and no other window flags change.
            window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR);
        }

        viceCallback = new DialogWindowHelper.DisplayChangeListener() {
            @Override
            public void onDisplayChanged(int displayId) {
                super.onDisplayChanged(displayId);
                // Re-laying out after a display change, such as a rotation, keeps the dialog
                // placed around the cutout.
                DialogWindowHelper.layoutDialogForCutout(
                        ViceDialog.this, outsideTouchable, fullScreen);
            }
        };
        DialogWindowHelper.addDisplayListener(getOwnerActivity(), viceCallback);
    }
}
