/*
 * Builds and shows the upgrade prompt that matches the upgrade model, on the activity held by
 * DeviceManager. showDialog tests the model's cases in order and falls back to an error message
 * with a confirm button, and it attaches the caller's dismiss listener to whichever dialog it
 * picks. UpdateDialog lays out the version, notes, date and package size and sends the user to the
 * game box. ExternalUpdateDialog replaces only the positive button, so a model with an alternate
 * URL opens that URL in a web page. A forced update hides the dismiss button and needs a double
 * back press, which quits the game.
 */
package cn.m4399.operate.main.upgrade;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.m4399.operate.ApkUtils;
import cn.m4399.operate.ClickTrace;
import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.Logger;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.SdkKeyBuilder;
import cn.m4399.operate.TextHelper;
import cn.m4399.operate.UiHelper;
import cn.m4399.operate.UpdateReporter;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.DeviceManager;

import app.ui.AbsDialog;
import app.ui.HtmlFragment;
import app.ui.MessageDialog;

import dialog.TranslucentFragment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import cn.m4399.operate.SdkInfo;

class UpgradeDialogs {

    static void showDialog(UpgradeModel model, DialogInterface.OnDismissListener listener) {
        Logger.debugLongFormatted("[Upgrade] %s, %s, %s, %s, %s"
                , model.getApkUrl(), model.getPatchUrl(), model.getVersionName()
                , model.getVersionCode(), model.getAltUrl());

        final Activity activity = DeviceManager.getInstance().getActivity();
        Dialog dialog;
        // The first matching case wins, so a model flagged as a normal upgrade never reaches the
        // game-box checks.
        if (model.isNormalUpgrade()) {
            dialog = new UpgradeDialog(activity, model);
        } else if (model.isGameBoxNotInstalled()) {
            dialog = new ExternalUpdateDialog(activity, model);
        } else if (model.isGameBoxInstalled()) {
            dialog = new UpdateDialog(activity, model);
        } else {
            dialog = createErrorDialog(activity);
        }

        dialog.setOnDismissListener(listener);
        dialog.show();
    }

    /**
     * Shown when the model matches none of the known cases; confirming only dismisses it, which
     * still fires the caller's dismiss listener.
     */
    private static Dialog createErrorDialog(Activity owner) {
        return new MessageDialog(owner, new AbsDialog.DialogBuilder()
                .setTitleRes(ResourceHelper.getStringId("m4399_ope_upd_check_error_unknown"))
                .setPositiveButtonRes(ResourceHelper.getStringId("m4399_action_confirm")
                        , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }));
    }

    /**
     * Prompt for a model whose update goes through an installed game box; subclasses change the
     * positive action by overriding setupPositiveButton.
     */
    static class UpdateDialog extends AbsDialog {
        UpgradeModel updateInfo;

        // Back pressed twice to finish the `force upgrade` dialog.
        private long lastBackPressTime = 0;

        public UpdateDialog(@NonNull Activity activity, UpgradeModel model) {
            // Cancelability follows the force flag here and again in bindContent, so only a
            // non-forced prompt can be cancelled.
            super(activity, new DialogBuilder()
                    .setLayout(ResourceHelper.getLayoutId("m4399_ope_upgrade_dialog_redirect"))
                    .setWidthRes(ResourceHelper.getDimenId("m4399_dialog_width_medium"))
                    .setCancelable(!model.isForceUpdate()));
            updateInfo = model;
            setOwnerActivity(activity);
        }

        @Override
        protected void bindContent() {
            setCancelable(!updateInfo.isForceUpdate());
            // Touching outside never closes the prompt, even when it is cancelable.
            setCanceledOnTouchOutside(false);

            setTitle(ResourceHelper.formatString(
                    ResourceHelper.getStringId("m4399_ope_upd_title"),
                    updateInfo.getNewVersion()));

            inflateStub(ResourceHelper.getViewId("m4399_id_stub_positive_container"));
            // Only a non-forced prompt gets the negative container, the divider and a "next time"
            // button, which just dismisses.
            if (!updateInfo.isForceUpdate()) {
                inflateStub(ResourceHelper.getViewId("m4399_id_stub_negative_container"));
                inflateStub(ResourceHelper.getViewId("m4399_id_stub_vertical_divider"));
                TextView negativeBtn = findViewById(
                        ResourceHelper.getViewId("m4399_id_tv_negative"));
                negativeBtn.setText(ResourceHelper.getStringId("m4399_ope_upd_action_next_time"));
                negativeBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
            } else {
                // Forced update shows only the positive button
                View positiveView = findViewById(ResourceHelper.getViewId("m4399_id_tv_positive"));
                positiveView.setBackgroundResource(
                        ResourceHelper.getDrawableId("m4399_ope_support_dialog_btn_single_bg"));
            }

            // Called last so that subclasses can override only the button action while reusing the
            // layout set up above.
            setupPositiveButton();
        }

        @Override
        protected void bindBody() {
            bindDetails();

            // The byte count is shown in mebibytes with one decimal, so 52,428,800 / 1,048,576
            // gives "50.0M". That text is then inserted into the size format and colored with the
            // primary color.
            String size = String.format(Locale.getDefault(), "%.1fM",
                    updateInfo.getApkSize() / 1048576f);
            TextView sizeView = findViewById(ResourceHelper.getViewId("m4399_ope_upd_tv_state"));
            sizeView.setVisibility(View.VISIBLE);
            sizeView.setText(TextHelper.formatSpans(
                    ResourceHelper.getStringId("m4399_ope_upd_fmt_apk_size")
                    , new Pair<>(size, new CharacterStyle[]{
                            new ForegroundColorSpan(ResourceHelper.getColor(
                                    ResourceHelper.getColorId("m4399_ope_color_primary")))
                    })));
        }

        protected void bindDetails() {
            // The upgrade notes are parsed as HTML, which folds raw line breaks into spaces, so
            // each CRLF pair is turned into <br/> first.
            TextView desc = findViewById(ResourceHelper.getViewId("m4399_ope_upd_tv_message"));
            // provide substitution for '\r\n'
            desc.setText(Html.fromHtml(updateInfo.getUpgradeMsg().replaceAll("\r\n", "<br/>")));

            TextView time = findViewById(ResourceHelper.getViewId("m4399_ope_upd_tv_time"));
            // getUpdateTime is taken as epoch milliseconds and shown as a year-month-day date in
            // the default locale.
            String dateText = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                    .format(new Date(updateInfo.getUpdateTime()));
            time.setText(ResourceHelper.formatString(ResourceHelper.getStringId("m4399_ope_upd_time")
                    , dateText));
        }

        protected void setupPositiveButton() {
            TextView positiveBtn = findViewById(ResourceHelper.getViewId("m4399_id_tv_positive"));
            positiveBtn.setText(ResourceHelper
                    .getStringId("m4399_ope_upd_check_external_update"));
            positiveBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reports code 0 and click id 66, then opens the game detail in the game box
                    // with a trace key built from a string resource.
                    UpdateReporter.reportYxhUpdate(0);
                    ClickTrace.track(66);
                    new GameBoxLauncher().withGameDetail()
                            .withTrace(new SdkKeyBuilder().appendSuffix(
                                    ResourceHelper.getString(
                                            ResourceHelper.getStringId(
                                                    "m4399_ope_upd_check_external_update_trace"))
                            ))
                            .dispatch(getOwnerActivity());
                }
            });
        }

        @Override
        public void onBackPressed() {
            // For a forced update, two presses within 2000 ms dismiss the prompt and quit the
            // game. lastBackPressTime starts at 0, so the first press only shows the hint. A
            // second press 1500 ms later quits, while one 2500 ms later shows the hint again and
            // restarts the window.
            if (updateInfo.isForceUpdate()) {
                long time = System.currentTimeMillis();
                if (time - lastBackPressTime < 2000) {
                    dismiss();
                    SdkInfo.quitGame(DeviceManager.getInstance().getActivity());
                } else {
                    UiHelper.showToast(ResourceHelper.getStringId("m4399_ope_upd_force_hint"));
                    lastBackPressTime = time;
                }
            } else {
                // A non-forced prompt handles back normally, and it closes because it is
                // cancelable.
                super.onBackPressed();
            }
        }
    }

    /**
     * Variant for a model whose game box is not installed; everything except the positive button
     * comes from UpdateDialog.
     */
    static class ExternalUpdateDialog extends UpdateDialog {
        public ExternalUpdateDialog(@NonNull Activity activity, UpgradeModel model) {
            super(activity, model);
        }

        @Override
        protected void setupPositiveButton() {
            TextView positiveBtn = findViewById(ResourceHelper.getViewId("m4399_id_tv_positive"));
            positiveBtn.setText(ResourceHelper
                    .getStringId("m4399_ope_upd_check_external_update"));
            positiveBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String altUrl = updateInfo.getAltUrl();
                    // A non-empty altUrl is opened as a URL in a web page titled with the new
                    // version. An empty altUrl falls back to the game box launch and reports 2.
                    if (!TextUtils.isEmpty(altUrl)) {
                        // The web path reports the WAP update and click id 67, and hosts the page
                        // in OperateActivity with TranslucentFragment.
                        UpdateReporter.reportWapUpdate();
                        ClickTrace.track(67);
                        HtmlFragment.newBuilder()
                                .setFragment(TranslucentFragment.class)
                                .setTitle(ResourceHelper.formatString(
                                        ResourceHelper.getStringId("m4399_ope_upd_title"),
                                        updateInfo.getNewVersion()))
                                .setUrl(altUrl)
                                .start(getOwnerActivity(), OperateActivity.class);
                    } else {
                        // This fallback matches UpdateDialog's button, except that it reports 2
                        // instead of 0.
                        UpdateReporter.reportYxhUpdate(2);
                        ClickTrace.track(66);
                        new GameBoxLauncher().withGameDetail()
                                .withTrace(new SdkKeyBuilder().appendSuffix(
                                        ResourceHelper.getString(ResourceHelper.getStringId(
                                                "m4399_ope_upd_check_external_update_trace"))
                                ))
                                .dispatch(getOwnerActivity());
                    }
                }
            });
        }
    }
}
