/*
 * Gates startup behind a CD-key activation and reports to a callback once it passes. start
 * finishes at once if an activation flag is stored, re-checks a previously saved key with the
 * server if there is one, and otherwise opens a non-cancelable dialog where the user types a key.
 * A key must pass a local checksum before a signed POST is sent, and a response code of 100 counts
 * as success; a passing key is saved in preferences and the callback gets Result.SUCCESS unless
 * cancelled is set. The dialog also has a button that opens the game box at a target chosen by the
 * EA config type.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

import app.ui.AbsDialog;
import app.ui.AbsDialog.DialogBuilder;
import model.Result;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.RemoteConfig.EaConfig;
import cn.m4399.operate.support.network.HttpRequest;

public class CdkeyActivator implements ActivationLauncher {
    private final Activity activity;
    /**
     * setCallback can replace it; finishInit reads the field at the moment activation completes,
     * so the listener set last is the one called.
     */
    private Callback<Void> callback;
    /**
     * When true, finishInit and showDialog do nothing, so neither the callback nor the dialog
     * appears.
     */
    private boolean cancelled;
    /**
     * Last dialog built; showCdkeyDialog checks it so that only one is on screen at a time.
     */
    private AbsDialog dialog;

    CdkeyActivator(@NonNull Activity activity, @NonNull Callback<Void> callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * Used for a key saved by an earlier run: the loader runs the same validation and server check
     * as the dialog, and a failure falls back to the input dialog rather than ending startup.
     */
    private void activateWithCdkey(@NonNull String cdk) {
        ActivationDialogHelper.run(
                activity,
                new DataLoader<Void>() {
                    @Override
                    public void load(@NonNull Callback<Void> callback) {
                        checkCdkey(cdk, callback);
                    }
                },
                new Callback<Void>() {
                    @Override
                    public void onResult(@NonNull Result<Void> response) {
                        if (response.isSuccess()) {
                            markActivated(cdk);
                        } else {
                            showDialog();
                        }
                    }
                })
                .start();
    }

    /**
     * Writes the key only when it differs from the stored one, then completes. It never sets the
     * flags ActivationState reads, so the next start re-checks the saved key with the server.
     */
    private void markActivated(@NonNull String cdk) {
        if (!cdk.equals(getActivatedCdk())) {
            saveCdk(cdk);
        }
        finishInit();
    }

    /**
     * Replies through listener in every case: an empty key or one failing isValidCdkey gets an
     * immediate failed Result with a localized message and no network call, while any other key
     * goes to the server below.
     */
    private void checkCdkey(@NonNull String cdk, @NonNull final Callback<Void> listener) {
        if (cdk.length() <= 0) {
            listener.onResult(
                    new Result<Void>(
                            0,
                            false,
                            ResourceHelper.getStringRes("m4399_ea_activation_empty")));
            return;
        } else if (!isValidCdkey(cdk)) {
            listener.onResult(
                    new Result<Void>(
                            0,
                            false,
                            ResourceHelper.getStringRes("m4399_ea_activation_invalid")));
            return;
        }

        // The same time string goes into both the signed text and the time field, so the two
        // always agree.
        String time = System.currentTimeMillis() + "";
        String sign = Md5Util.md5OfString("YOUR_SIGN_KEY&cd_key=" + cdk + "&time=" + time);
        HttpRequest.post()
                .url("https://m.api.example/openapi/cdkey-check.html")
                .addBodyParams(
                        DeviceManager.getInstance()
                                .getParamsMap()
                                .add("cd_key", cdk)
                                .add("time", time)
                                .add("sign", sign))
                .sendAs(
                        CdkeyCheckResponse.class,
                        new Callback<CdkeyCheckResponse>() {
                            @Override
                            public void onResult(Result<CdkeyCheckResponse> response) {
                                // Passes the server response on as a Result<Void>, since the
                                // body holds nothing else to parse.
                                listener.onResult(new Result<Void>(response));
                            }
                        });
    }

    /**
     * Null and anything shorter than 10 characters fail before a digest is computed; the digest is
     * taken of every character except the last.
     */
    public static boolean isValidCdkey(@Nullable CharSequence cdkey) {
        // The last character must match the first character of the digest of the rest.
        return cdkey != null && cdkey.length() >= 10
                && cdkey.charAt(cdkey.length() - 1)
                        == Md5Util.md5OfString(cdkey.subSequence(0, cdkey.length() - 1).toString()).charAt(0);
    }

    /**
     * The only place the outer callback is called, and only with success; a failure keeps the user
     * in the dialog instead.
     */
    private void finishInit() {
        if (!cancelled) {
            callback.onResult(Result.SUCCESS);
        }
    }

    private void showCdkeyDialog() {
        // Avoid duplicated dialogs.
        if (dialog != null && dialog.isShowing()) {
            return;
        }

        // The builder calls setCancelable(false). The dialog is dismissed only after a successful
        // activation.
        DialogBuilder builder =
                new DialogBuilder()
                        .setLayout(ResourceHelper.getLayoutRes("m4399_ea_activation_dialog"))
                        .setWidthRes(ResourceHelper.getDimenRes("m4399_ope_dialog_width_304"))
                        .setThemeRes(ResourceHelper.getStyleRes("m4399.Theme.Dialog.Base"))
                        .setCancelable(false);
        dialog =
                new AbsDialog(activity, builder) {
                    @Override
                    protected void bindContent() {}

                    @Override
                    protected void bindBody() {
                        // Read each time the body is bound, so the title, key link and confirm
                        // texts follow the current remote config.
                        final EaConfig cfg = DeviceManager.getInstance().getConfig().eaConfig;
                        setText(
                                ResourceHelper.getIdRes("m4399_ea_activation_id_tv_dialog_title"),
                                cfg.titleText);
                        setText(
                                ResourceHelper.getIdRes(
                                        "m4399_ea_activation_id_tv_dialog_get_cdk_text"),
                                cfg.cdkText);
                        setText(
                                ResourceHelper.getIdRes(
                                        "m4399_ea_activation_id_tv_dialog_confirm_text"),
                                cfg.confirmText);

                        setOnClick(
                                ResourceHelper.getIdRes("m4399_ea_activation_id_btn_dialog_get_cdk"),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        launchGameBox();
                                    }
                                });
                        // Captured so the click listener can reach this dialog rather than the
                        // enclosing activator.
                        final AbsDialog dialogRef = this;
                        setOnClick(
                                ResourceHelper.getIdRes(
                                        "m4399_ea_activation_id_btn_dialog_confirm"),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        final TextView input =
                                                (TextView) dialogRef.findViewById(
                                                        ResourceHelper.getIdRes(
                                                                "m4399_ea_activation_id_cdk_edt_dialog_input"));
                                        // The text is checked exactly as typed, with no trimming,
                                        // so surrounding spaces become part of the key.
                                        final String cdk = input.getText().toString();
                                        checkCdkey(
                                                cdk,
                                                new Callback<Void>() {
                                                    @Override
                                                    public void onResult(Result<Void> response) {
                                                        // On success the key is saved and the dialog closed;
                                                        // on failure it stays open for another try. In both
                                                        // cases the message is toasted and the confirm event
                                                        // reported.
                                                        if (response.isSuccess()) {
                                                            markActivated(cdk);
                                                            dialogRef.dismiss();
                                                        }
                                                        UiHelper.showToastText(response.getMessage());
                                                        StatisticsReporter.report("dujia-cdkey-jh");
                                                    }
                                                });
                                    }
                                });
                    }

                    @Override
                    public boolean onTouchEvent(@NonNull MotionEvent event) {
                        // Forward touches to the coupon holder.
                        DeviceManager.getInstance().getCouponHolder().dispatchTouch(event);
                        return super.onTouchEvent(event);
                    }
                };

        dialog.show();
    }

    /**
     * Each case builds a game box launch with the same trace string and landscape flag and differs
     * only in the target. Type 2 parses gameId and postId as ints, so a non-numeric value throws
     * and is caught below; the report after the switch also runs for an unknown type, but not
     * after an exception.
     */
    private void launchGameBox() {
        final EaConfig cfg = DeviceManager.getInstance().getConfig().eaConfig;
        try {
            switch (cfg.type) {
                case 2:
                    new GameBoxLauncher()
                            .withExternalTrace(
                                    ResourceHelper.getStringRes("m4399_ope_game_box_from_ea"))
                            .withPost(
                                    Integer.parseInt(cfg.gameId),
                                    Integer.parseInt(cfg.postId),
                                    "")
                            .withLandscape(true)
                            .dispatch(activity);
                    break;
                case 4:
                    new GameBoxLauncher()
                            .withExternalTrace(
                                    ResourceHelper.getStringRes("m4399_ope_game_box_from_ea"))
                            .withActivity(cfg.activityId, cfg.activityParam)
                            .withLandscape(true)
                            .dispatch(activity);
                    break;
                case 5:
                    new GameBoxLauncher()
                            .withExternalTrace(
                                    ResourceHelper.getStringRes("m4399_ope_game_box_from_ea"))
                            .withGiftId(cfg.giftId)
                            .withLandscape(true)
                            .dispatch(activity);
                    break;
                case 1:
                case 3:
                    new GameBoxLauncher()
                            .withExternalTrace(
                                    ResourceHelper.getStringRes("m4399_ope_game_box_from_ea"))
                            .withGameDetail()
                            .withLandscape(true)
                            .dispatch(activity);
                    break;
                default:
                    UiHelper.showToast(
                            ResourceHelper.getStringRes("m4399_ea_activation_type_unknown"));
            }
            StatisticsReporter.report("dujia-cdkey-yxh");
        } catch (Exception e) {
            // Any failure while building or dispatching the launch is logged and toasted, and the
            // activation dialog stays open.
            Logger.error(e);
            UiHelper.showToast(ResourceHelper.getStringRes("m4399_ea_activation_launch_error"));
        }
    }

    private void showDialog() {
        if (cancelled) {
            return;
        }
        showCdkeyDialog();
    }

    @Override
    public void setCallback(Callback<Void> listener) {
        callback = listener;
    }

    @Override
    public void start() {
        // A stored activation flag skips both the server check and the dialog.
        if (ActivationState.isActivated()) {
            finishInit();
            return;
        }

        String cdk = getActivatedCdk();
        if (cdk != null) {
            activateWithCdkey(cdk);
        } else {
            showDialog();
        }
    }

    @Nullable
    private String getActivatedCdk() {
        return Prefs.getString("ea_activated_cdk", null);
    }

    private void saveCdk(@NonNull String cdk) {
        Prefs.putString("ea_activated_cdk", cdk);
    }

    /**
     * Success only when the matcher finds 100 under the code key; parse is empty because nothing
     * but that code is used.
     */
    private static class CdkeyCheckResponse implements ResponseParser {
        @Override
        public boolean isSuccess(int code, JSONObject resp) {
            return new CodeCheckMatcher().expect(100, "code").matches(resp);
        }

        @Override
        public void parse(JSONObject result) {}
    }

    private static class ActivationState {
        /** Whether the app's been activated. */
        private static boolean isActivated() {
            // Either of two flags counts: ea_activated in the default store or key_cdkey in the
            // ea_pref store, both false when absent.
            return Prefs.getBoolean("ea_activated", false)
                    || Prefs.openPrefs("ea_pref").getBoolean("key_cdkey", false);
        }
    }
}
