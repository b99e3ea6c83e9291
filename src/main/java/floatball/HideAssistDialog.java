/*
 * Asks whether the floating ball should be hidden, shows an animated hint, and keeps the answer
 * and the related preferences. Static flags carry state across dialog instances: hideEnabled
 * records whether hiding was accepted, and dialogShowing stops a second dialog from opening while
 * one is up. Two preference keys back the checkboxes: one skips the dialog on later drops, and one
 * asks to hide at each game start. isHideActive needs both the accepted flag and the start-game
 * preference. FloatBallController uses this class only through its static methods.
 */
package floatball;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ScrollView;

import androidx.annotation.NonNull;

import app.ui.AbsDialog.DialogBuilder;
import app.ui.ActionDialog;
import cn.m4399.operate.ClickTrace;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.UiHelper;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.support.component.webview.AlWebView;

class HideAssistDialog extends ActionDialog {

    /**
     * Set by the positive button, by the no-reminder path and by setStartGameHide(true). Cleared
     * by the negative button or by setStartGameHide(false).
     */
    private static boolean hideEnabled;
    /**
     * Set true in bindBody and false by either button. checkHideReminder returns early while it is
     * set.
     */
    private static boolean dialogShowing;

    /**
     * Applies the layout and width resources to the given builder before the parent dialog uses
     * it.
     */
    HideAssistDialog(@NonNull Activity context, DialogBuilder builder) {
        super(
                context,
                builder.setLayout(ResourceHelper.layoutRes("m4399_ope_fab_hide_dialog_layout"))
                        .setWidthRes(ResourceHelper.dimenRes("m4399_ope_dialog_width_304")));
    }

    private void showAnimation() {
        // The wrapper is shown with a transparent background and its progress bar hidden before
        // the inner WebView loads the page.
        AlWebView webView = findViewById(ResourceHelper.idRes("m4399_fab_hide_webview_gif"));
        webView.setVisibility(View.VISIBLE);
        webView.setTransparentBackground();
        webView.findViewById(ResourceHelper.idRes("m4399_smooth_progress_bar"))
                .setVisibility(View.GONE);

        WebView realWebView = webView.findViewById(ResourceHelper.idRes("m4399_native_webview"));
        String url = "file:///android_asset/m4399_ope_fab_hide_animation.gif";
        // The page is passed as data with a null base URL, MIME type, encoding and history URL.
        // The image source is an absolute asset URL.
        realWebView.loadDataWithBaseURL(null, buildHtml(url), null, null, null);
    }

    /**
     * The context is cast to Activity, so callers must pass an Activity or the cast throws.
     */
    private static void showHideDialog(Context context) {
        DialogBuilder builder =
                new DialogBuilder()
                        .setPositiveButtonRes(
                                ResourceHelper.stringRes("m4399_ope_fab_hide_positive"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Accepting enables hiding and clears dialogShowing before
                                        // dismissing, so a later drop can open a new dialog.
                                        hideEnabled = true;
                                        dialogShowing = false;
                                        DeviceManager.getInstance()
                                                .getCouponHolder()
                                                .markShown(
                                                        TraceEvent.Scene.ASSIST_HIDE_DIALOG);
                                        dialogInterface.dismiss();
                                        ClickTrace.track(158);
                                        // The toast tells the player when the ball comes back,
                                        // based on the start-game preference at click time.
                                        if (isStartGameChecked()) {
                                            UiHelper.showToast(
                                                    ResourceHelper.stringRes(
                                                            "m4399_ope_fab_hide_display_next_startup"));
                                            ClickTrace.track(157);
                                        } else {
                                            UiHelper.showToast(
                                                    ResourceHelper.stringRes(
                                                            "m4399_ope_fab_hide_flip_device_redisplay"));
                                        }
                                        // The dialog opens only while this preference is false, so
                                        // a true value here means the no-reminder box was ticked
                                        // in this dialog.
                                        if (Prefs.getBoolean("key_FAB_REMINDER", false)) {
                                            ClickTrace.track(160);
                                        }
                                    }
                                })
                        .setNegativeButtonRes(
                                ResourceHelper.stringRes("m4399_action_cancel"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        hideEnabled = false;
                                        dialogShowing = false;
                                        DeviceManager.getInstance()
                                                .getCouponHolder()
                                                .markCancelled(
                                                        TraceEvent.Scene.ASSIST_HIDE_DIALOG);
                                        dialogInterface.dismiss();
                                        ClickTrace.track(159);
                                        if (Prefs.getBoolean("key_FAB_REMINDER", false)) {
                                            ClickTrace.track(160);
                                        }
                                    }
                                });

        new HideAssistDialog((Activity) context, builder).show();
    }

    /**
     * Checked in order. When FlipWatcher.canFlipBack() is false, only a toast and markShown run,
     * without setting hideEnabled. When it is true and the no-reminder preference is set, hiding
     * is enabled without a dialog. Otherwise the dialog opens unless one is already showing.
     */
    static void checkHideReminder(Context context) {
        if (!FlipWatcher.canFlipBack()) {
            UiHelper.showToast(
                    ResourceHelper.stringRes("m4399_ope_fab_hide_display_next_startup"));
            DeviceManager.getInstance().getCouponHolder().markShown(TraceEvent.Scene.ASSIST_HIDE_DIALOG);
        } else if (Prefs.getBoolean("key_FAB_REMINDER", false)) {
            hideEnabled = true;
            DeviceManager.getInstance().getCouponHolder().markShown(TraceEvent.Scene.ASSIST_HIDE_DIALOG);
            if (isStartGameChecked()) {
                UiHelper.showToast(
                        ResourceHelper.stringRes("m4399_ope_fab_hide_display_next_startup"));
            } else {
                UiHelper.showToast(
                        ResourceHelper.stringRes("m4399_ope_fab_hide_flip_device_redisplay"));
            }
        } else {
            if (dialogShowing) return;
            showHideDialog(context);
        }
    }

    /**
     * Writes the flag and the preference together, so after setStartGameHide(true) isHideActive
     * returns true at once.
     */
    static void setStartGameHide(boolean start) {
        hideEnabled = start;
        Prefs.putBoolean("key_fab_hide_start_game", start);
        DeviceManager.getInstance().getCouponHolder().markShown(TraceEvent.Scene.CENTER_SET_HIDE);
    }

    @Override
    protected void bindBody() {
        // Marks the dialog as open when its body is bound, not when show() returns.
        dialogShowing = true;
        ClickTrace.track(156);
        Handler handler = new Handler(Looper.getMainLooper());
        // Scrolls the body back to the top 100 ms after binding, through the main looper.
        handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        ScrollView scrollView =
                                findViewById(
                                        ResourceHelper.idRes(
                                                "m4399_ope_id_fab_hide_dialog_scroll"));
                        scrollView.scrollTo(0, 0);
                    }
                },
                100);

        CheckBox checkNoReminder =
                findViewById(ResourceHelper.idRes("m4399_fab_hide_no_reminder"));
        checkNoReminder.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        // Each toggle writes the preference immediately, whichever button later
                        // closes the dialog.
                        Prefs.putBoolean("key_FAB_REMINDER", b);
                    }
                });

        CheckBox checkBox =
                (CheckBox) findViewById(ResourceHelper.idRes("m4399_fab_hide_start_game"));
        // Starts from the stored preference, so a start-game hide set elsewhere shows as ticked.
        checkBox.setChecked(isStartGameChecked());
        checkBox.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        Prefs.putBoolean("key_fab_hide_start_game", b);
                    }
                });
        showAnimation();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Reads the preference again whenever the dialog regains focus, so a value changed while
        // the dialog was covered shows up.
        if (hasFocus) {
            CheckBox checkBox = findViewById(ResourceHelper.idRes("m4399_fab_hide_start_game"));
            checkBox.setChecked(isStartGameChecked());
        }
    }

    /**
     * The url is joined into the markup without escaping, and the image is stretched to fill the
     * page.
     */
    private String buildHtml(String url) {
        return "<!DOCTYPE html>"
                + "<html>"
                + "<head>"
                + "    <meta charset=\"UTF-8\">"
                + "    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">"
                + "    <title>img</title>"
                + "</head>"
                + "<body>"
                + "    <img src=\""
                + url
                + "\" "
                + "style=\"width: 100%;height: 100%;\"/>"
                + "</body>"
                + "</html>";
    }

    /**
     * Reads the start-game preference, defaulting to false when it was never written.
     */
    private static boolean isStartGameChecked() {
        return Prefs.getBoolean("key_fab_hide_start_game", false);
    }

    static boolean isStartGameHide() {
        return isStartGameChecked();
    }

    /**
     * True only when hiding was accepted in this process and the start-game preference is set. A
     * new process starts with hideEnabled false.
     */
    static boolean isHideActive() {
        return hideEnabled && isStartGameChecked();
    }
}
