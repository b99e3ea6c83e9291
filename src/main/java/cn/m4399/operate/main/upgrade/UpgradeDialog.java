/*
 * Drives the upgrade dialog through a fixed sequence of screens: a prompt, a download confirmation
 * showing sizes, a download with live progress, and an install step. Each screen is an UpgradeStep
 * that rewrites the same shared views (title, state text, info and progress containers, positive
 * button) when showStage runs it, so the positive button's text and listener belong to the latest
 * stage. The model field is shared by every stage and is replaced with the fresh answer once the
 * version check returns 200. Download and install report back through TaskListener fields, which
 * restore the button on failure, and download retries are capped by a counter.
 */
package cn.m4399.operate.main.upgrade;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.ui.AbsDialog;
import app.ui.MessageDialog;

import cn.m4399.operate.NetworkState;
import cn.m4399.operate.UpgradeAnswer;
import cn.m4399.operate.SdkInfo;
import cn.m4399.operate.TaskListener;
import cn.m4399.operate.TextHelper;
import cn.m4399.operate.ClickTrace;
import cn.m4399.operate.LoadingIndicator;
import cn.m4399.operate.Logger;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.UiHelper;
import cn.m4399.operate.UpdateReporter;
import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.provider.DeviceManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Upgrade dialog.
 */
class UpgradeDialog extends AbsDialog {
    /**
     * There is one counter per dialog instance, so the cap counts failures across every download
     * attempt made from this dialog.
     */
    private final RetryCounter retryCounter = new RetryCounter();

    private final View.OnClickListener downloadListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // On a mobile connection the download starts only after the user confirms the traffic
            // warning. Cancelling just closes the warning and leaves the download button in place.
            if (NetworkState.isMobileNetwork()) {
                new MessageDialog(getOwnerActivity(), new DialogBuilder().setTitleRes(
                        ResourceHelper.string("m4399_ope_warning"))
                        .setNegativeButtonRes(ResourceHelper.string("m4399_action_cancel"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setPositiveButtonRes(ResourceHelper.string("m4399_action_goon"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                startDownload();
                            }
                        }), ResourceHelper.string("m4399_ope_upd_traffic_tip")).show();
            } else {
                startDownload();
            }
        }
    };

    /**
     * Responsible for streaming download, update UI and status.
     */
    private final TaskListener<Void> downloadCallback = new TaskListener<Void>() {
        // Created on the first progress report and kept for later ones, so polling is started once
        // for this listener.
        private DownloadProgress progress;

        @Override
        public void onProgress(long... args) {
            // Make processor
            if (progress == null) {
                // In the first report, args[0] is the byte count already downloaded and args[1] is
                // the total. Both seed the poller, so bytes counted before this first report never
                // show up as speed.
                progress = new DownloadProgress(args[0], args[1]);
                progress.startPolling();
            }
            // This only stores the count. The poller reads it every 600 ms on the main thread, so
            // the views redraw at that pace however often progress is reported.
            progress.setDownloaded(args[0]);
        }

        @Override
        public void onFinish(int code, String message, Void r) {
            // Codes 0 and -1 both go straight to the install stage with auto-install, which sets
            // installMode and schedules the install one second later.
            if (code == 0 || code == -1) {
                UpgradeDialog.this.showStage(new InstallStage(true));
                return;
            }

            // Reset UI after a failed download.
            setLoading(false);
            // setLoading(false) runs first so that the positive button is visible again before it
            // is relabelled below.
            UiHelper.showToastText(message);

            // Limit the number of retries.
            if (retryCounter.canRetry()) {
                // retryCount starts at 0 and canRetry allows values up to 5, so the first six
                // failures each get a working retry button. From the seventh failure on, the
                // button only shows the retry-exceeded toast.
                retryCounter.incrementRetry();
                UpgradeDialog.this.setPositiveButton(ResourceHelper.string(
                        "m4399_action_retry"), downloadListener);
            } else {
                // The button still reads retry but no longer downloads, so the dialog stays on
                // this screen until it is dismissed or, for a compulsory upgrade, until the
                // back-press exit.
                UpgradeDialog.this.setPositiveButton(ResourceHelper.string("m4399_action_retry"), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        UiHelper.showToast(ResourceHelper.string("m4399_ope_upd_retry_exceed"));
                    }
                });
            }
        }

        @Override
        public void onStart() {
            // Hides the info block so the progress container shown by startDownload takes its
            // place.
            setVisibleOrInvisible(ResourceHelper.id("m4399_ope_upd_ll_container_info"), false);
        }
    };


    private final View.OnClickListener installListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reuses installCallback, so a second tap goes through the same progress and failure
            // handling.
            UpgradeFlow.install(UpgradeDialog.this.model, installCallback);
        }
    };
    private final TaskListener<Void> installCallback = new TaskListener<Void>() {
        @Override
        public void onProgress(long... args) {
            // args[0] carries a state code here, not a byte count. Only 4 and 5 change the view,
            // and other values are ignored.
            long state = args[0];
            if (state == 4L) {
                setTextRes(ResourceHelper.id("m4399_ope_upd_tv_state"), ResourceHelper.string("m4399_ope_upd_state_merge"));
            } else if (state == 5L) {
                // State 5 ends the loading display and offers the install button again, so the
                // user can retry installing without a new download.
                setLoading(false);
                setText(ResourceHelper.id("m4399_ope_upd_tv_state"), "");
                setPositiveButton(ResourceHelper.string("m4399_ope_upd_install_now"), installListener);
            }
        }

        @Override
        public void onFinish(int code, String message, Void r) {
            // Code 0 leaves the view as it is, and only failures are surfaced.
            if (code != 0) {
                UiHelper.showToastText(message);
                // A failed install always restores the install button, whatever the download
                // retry count.
                setLoading(false);
                setPositiveButton(ResourceHelper.string("m4399_ope_upd_install_now"), installListener);
            }
        }

        @Override
        public void onStart() {
            setTextRes(ResourceHelper.id("m4399_ope_upd_tv_state"), ResourceHelper.string("m4399_ope_upd_install_state_preparing"));
        }
    };

    /**
     * Starts as the answer passed in by the caller and is replaced in checkLatestVersion by the
     * answer for the latest version, which every later stage reads.
     */
    private UpgradeModel model;

    /**
     * Holds the time of the last back press that only showed the hint. The starting value of 0
     * makes the first press of a compulsory upgrade always show the hint.
     */
    private long lastBackPressTime = 0;

    /**
     * Static, so it outlives this dialog instance. Every InstallStage constructor sets it and
     * the dialog constructor clears it. It makes onWindowFocusChanged redraw the installed-size text.
     */
    private static boolean installMode = false;

    public UpgradeDialog(@NonNull Activity activity, UpgradeModel model) {
        // A compulsory upgrade cannot be cancelled, and its back presses are handled by
        // onBackPressed.
        super(activity, new DialogBuilder()
                .setCancelable(!model.isCompel())
                .setWidthRes(ResourceHelper.dimen("m4399_dialog_width_medium"))
                .setLayout(ResourceHelper.layout("m4399_ope_upgrade_dialog_native")));
        // getOwnerActivity is read later for the traffic warning and the GameBox launch.
        setOwnerActivity(activity);
        this.model = model;
        installMode = false;
    }

    /**
     * Re-enables the button on each call and replaces any earlier listener, so the latest stage
     * fully owns it.
     */
    private void setPositiveButton(int resId, View.OnClickListener listener) {
        TextView btn = (TextView) findViewById(ResourceHelper.id("m4399_id_tv_positive"));
        btn.setEnabled(true);
        btn.setText(resId);
        btn.setOnClickListener(listener);
    }

    /**
     * Show the loading animation in place of the positive button, or the other way round.
     *
     * @param trigger The button control
     */
    private void setLoading(boolean trigger) {
        // The button and the spinner swap places, and each receives the opposite visibility flag.
        setVisibleOrInvisible(ResourceHelper.id("m4399_id_tv_positive"), !trigger);

        ImageView loadingView = (ImageView) findViewById(ResourceHelper.id(
                "m4399_id_iv_cpb"));
        if (trigger) {
            LoadingIndicator.showLoading(loadingView);
            setVisibleOrInvisible(ResourceHelper.id("m4399_id_iv_cpb"), true);
        } else {
            // Clear animation
            setVisibleOrInvisible(ResourceHelper.id("m4399_id_iv_cpb"), false);
            // Dropping the drawable removes whatever LoadingIndicator set on the view, so nothing
            // keeps animating while it is hidden.
            loadingView.setImageDrawable(null);
        }
    }

    private void startDownload() {
        ClickTrace.track(68);
        // The download is requested before the progress container and spinner are shown. Its
        // onStart then hides the info block.
        UpgradeFlow.download(model, downloadCallback);
        setVisibleOrInvisible(ResourceHelper.id("m4399_ope_upd_ll_container_progress"),
                true);
        setLoading(true);
    }

    @Override
    protected void bindContent() {
        // Taps outside the dialog never dismiss it, even for an optional upgrade.
        setCanceledOnTouchOutside(false);
        // Create a positive button container.
        inflateStub(ResourceHelper.id("m4399_id_stub_positive_container"));

        // Only optional upgrades get the negative "next time" button and the divider. The stubs
        // are inflated before findViewById, so the negative button exists when it is looked up.
        if (!model.isCompel()) {
            // It is an optional upgrade, a negative button will be set
            inflateStub(ResourceHelper.id("m4399_id_stub_negative_container"));
            inflateStub(ResourceHelper.id("m4399_id_stub_vertical_divider"));
            TextView btn = (TextView) findViewById(ResourceHelper.id("m4399_id_tv_negative"));
            btn.setText(ResourceHelper.string("m4399_ope_upd_action_next_time"));
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UpgradeDialog.this.dismiss();
                }
            });
        } else {
            // Background for a single button.
            View btn = findViewById(ResourceHelper.id("m4399_id_tv_positive"));
            // Without a negative button the positive one has the row to itself, so it takes the
            // single-button background.
            btn.setBackgroundResource(ResourceHelper.drawable("m4399_ope_support_dialog_btn_single_bg"));
        }
    }

    @Override
    protected void bindBody() {
        View ebox = findViewById(ResourceHelper.id("m4399_ope_id_ll_box_upgrade"));
        // The GameBox entry is shown only when the server config field game_box_show was 1.
        ebox.setVisibility(model.isGameBoxButtonVisible() ? View.VISIBLE : View.GONE);
        ebox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Report
                UpdateReporter.reportYxhUpdate(1);
                // Click trace
                ClickTrace.track(68);
                // Upgrade via GameBox.
                new GameBoxLauncher().withExternalTrace(ResourceHelper.string(
                        "m4399_ope_upd_check_external_update_trace")).withGameDetail()
                        .dispatch(getOwnerActivity());

            }
        });
        ((TextView) findViewById(ResourceHelper.id("m4399_ope_upd_tv_message"))).setText(
                Html.fromHtml(model.getUpgradeMsg().replaceAll("\r\n", "<br/>")));
        // Show readable release date
        TextView dateView = (TextView) findViewById(ResourceHelper.id("m4399_ope_upd_tv_time"));
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        // getDateline is in milliseconds, because parse multiplies the server's seconds by 1000,
        // so it can go to Date directly. The day is formatted in the device's default time zone.
        String date = sdf.format(new Date(model.getDateline()));
        dateView.setText(ResourceHelper.format(ResourceHelper.string("m4399_ope_upd_time"),
                date));
        // Show prompt message first
        showStage(new UpdatePromptStage());
    }

    /**
     * For a compulsory upgrade, a second back press within two seconds dismisses the dialog
     * and exits; otherwise a hint is shown.
     */
    @Override
    public void onBackPressed() {
        // Example: presses at 10000 ms and 11500 ms give a delta of 1500, below 2000, so the game
        // quits. A press at 12500 ms after one at 10000 ms only shows the hint and restarts the
        // two-second window.
        if (model.isCompel()) {
            long currentTime = System.currentTimeMillis();
            long deltaTime = currentTime - lastBackPressTime;
            if (deltaTime < 2 * 1000) {
                dismiss();
                // Exit or restart
                SdkInfo.quitGame(DeviceManager.getInstance().getActivity());
            } else {
                UiHelper.showToast(ResourceHelper.string("m4399_ope_upd_force_hint"));
                lastBackPressTime = currentTime;
            }
        } else {
            // Optional upgrades fall back to the default handling, which closes the dialog because
            // it is cancelable.
            super.onBackPressed();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Continue the animation from the breakpoint.
        ImageView loadingView = (ImageView) findViewById(ResourceHelper.id(
                "m4399_id_iv_cpb"));
        // Restarts the spinner only if it is currently showing, so focus changes in idle stages
        // leave it cleared.
        if (loadingView != null && loadingView.getVisibility() == View.VISIBLE) {
            LoadingIndicator.showLoading(loadingView);
        }

        if (installMode) {
            // Show file size
            int txtColor=ResourceHelper.getColor(ResourceHelper.color("m4399_ope_color_primary"));
            // 1048576 is the number of bytes in one MB here. For example, 31457280 bytes shows as
            // 30.0M.
            Pair<String,CharacterStyle[]> size= new Pair<>(formatText("%.1fM",model.getInstallFileSize() / 1048576f),new CharacterStyle[]{new ForegroundColorSpan(txtColor)});
            Pair<String,CharacterStyle[]> downloaded= new Pair<>(ResourceHelper.getString(ResourceHelper.string("m4399_ope_upd_fmt_downloaded")),new CharacterStyle[]{new ForegroundColorSpan(txtColor)});
            // Builds the same spans that InstallStage.execute sets, so when focus returns the
            // state line matches the install screen.
            setText(ResourceHelper.id("m4399_ope_upd_tv_state"),
                    TextHelper.formatSpans(ResourceHelper.string("m4399_ope_upd_fmt_apk_size_downloaded"),size,downloaded));

        }
    }

    private String formatText(String text, Object... args) {
        // Uses the default locale, so the decimal separator follows the device and may appear as
        // 30,0M.
        return String.format(Locale.getDefault(), text, args);
    }

    private void showStage(UpgradeStep stage) {
        // A stage is built and run at once; running it just rewrites the shared dialog views.
        stage.execute();
    }

    /**
     * Turns the downloaded byte count into speed, size and percent text on the views. It is polled
     * from the main thread, while the download callbacks only store the latest count.
     */
    private class DownloadProgress {
        /**
         * Kept as a float so the percent and MB values divide without integer truncation.
         */
        private final float totalSize;
        private final TextView speedView;
        private final TextView completedView;
        private final ProgressBar progressBar;
        /**
         * Holds the byte count at the previous poll, so the difference to downloaded is the amount
         * fetched in one 600 ms interval.
         */
        private long lastDownloaded;
        private long downloaded;

        public DownloadProgress(long initDownloaded, float totalSize) {
            this.totalSize = totalSize;
            speedView = (TextView) findViewById(ResourceHelper.id("m4399_ope_upd_tv_speed"));
            completedView = (TextView) findViewById(ResourceHelper.id("m4399_ope_upd_tv_completed_size"));
            progressBar = (ProgressBar) findViewById(ResourceHelper.id("m4399_ope_upd_progress"));

            lastDownloaded = initDownloaded;
            downloaded = initDownloaded;
        }

        private String formatSpeed() {
            // Bytes per 600 ms polling interval, converted to KB/s
            float speed = (downloaded - lastDownloaded) / 614.4f;
            // Example: 307200 bytes in one interval gives 307200 / 614.4 = 500, shown as "500.0
            // KB/S". 1228800 bytes gives 2000, which is 1.95 after dividing by 1024 and is shown
            // as "2.0 M/S".
            if (speed < 1024) {
                return UpgradeDialog.this.formatText("%.1f KB/S", speed);
            }
            return UpgradeDialog.this.formatText("%.1f M/S", speed / 1024);
        }

        private void updateProgress() {
            speedView.setText(formatSpeed());
            completedView.setText(UpgradeDialog.this.formatText(
                    "%.1fM / %.1fM", downloaded / 1048576f, totalSize / 1048576f));
            // Example: 15728640 of 31457280 bytes gives 0.5 * 100 = 50. The float total keeps the
            // division fractional.
            progressBar.setProgress((int) (downloaded / totalSize * 100.0f));
        }

        void setDownloaded(long downloaded) {
            this.downloaded = downloaded;
        }

        /**
         * Polling UI for real time. Note: it's in main thread.
         */
        void startPolling() {
            speedView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateProgress();
                    // The baseline moves only after the draw, so each speed covers exactly the
                    // interval since the previous poll.
                    lastDownloaded = DownloadProgress.this.downloaded;

                    // The first run is posted with no delay, and polling stops once the count
                    // reaches the total.
                    if (downloaded < totalSize) {
                        speedView.postDelayed(this, 600);
                    }
                }
            }, 0);
        }
    }

    private interface UpgradeStep {
        void execute();
    }

    /**
     * Step 1
     */
    private class UpdatePromptStage implements UpgradeStep {
        @Override
        public void execute() {
            // Show dialog and prompt.
            setVisibleOrInvisible(ResourceHelper.id("m4399_ope_upd_ll_container_info"), true);
            setText(ResourceHelper.id("m4399_ope_upd_tv_state"), "");
            setVisibleOrInvisible(ResourceHelper.id("m4399_ope_upd_ll_container_progress"),
                    false);
            setTitle(ResourceHelper.format(ResourceHelper.string(
                    "m4399_ope_upd_title"), model.getVersionName()));
            setPositiveButton(ResourceHelper.string("m4399_ope_upd_now"), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    checkLatestVersion();
                }
            });
        }

        /**
         * Fetches the latest answer through UpgradeFlow.prepareSource, and the stage shown next
         * depends on the returned code.
         */
        private void checkLatestVersion() {

            // The loading view shown in onStart is cleared on every result; codes 10501 and 610
            // are logged and the button is restored.
            UpgradeFlow.prepareSource(new TaskListener<UpgradeAnswer>() {
                @Override
                public void onStart() {
                    setLoading(true);
                    setTextRes(ResourceHelper.id("m4399_ope_upd_tv_state"), ResourceHelper.string("m4399_ope_upd_check_state"));
                }

                @Override
                public void onFinish(int code, String message, UpgradeAnswer result) {
                    // Needn't or can't upgrade
                    if (code == 10501 || code == 610) {
                        Logger.logWtf(message);
                        setLoading(false);
                    } else if (code == 200) {
                        // The cast relies on prepareSource delivering an UpgradeModel. From here
                        // on every stage reads this new model.
                        model = (UpgradeModel) result;
                        // Install if the file is already local, else confirm the download
                        UpgradeDialog.this.showStage(model.isLocalFileReady() ? new InstallStage(
                                false) : new DownloadConfirmStage());
                    } else {
                        // Request latest version failed. We still let the user to request again.
                        // Positive button is "Retry"
                        UiHelper.showToastText(message);
                        // Only the label changes. The listener is still checkLatestVersion, so a
                        // tap runs the check again.
                        setTextRes(ResourceHelper.id("m4399_id_tv_positive"), ResourceHelper.string(
                                "m4399_action_retry"));
                        // Stop animation
                        setLoading(false);
                    }
                }
            });
        }
    }

    /**
     * Step 2
     * <p>
     * <p>Confirm the downloading and show file size ready to download
     */
    private class DownloadConfirmStage implements UpgradeStep {

        /**
         * Set the original package size if the upgrade type is patch upgrades, and mark
         * the file size to be downloaded.
         */
        private CharSequence buildSizeText() {
            // Example: an apkSizeByte of 52428800 gives "50.0M".
            String oldApkSize = formatText("%.1fM", model.getApkSizeByte() / 1048576f);
            int color = ResourceHelper.getColor(ResourceHelper.color("m4399_ope_color_primary"));
            if (model.isPatchUpgrade()) {
                // size to be downloaded
                String patchSize = formatText("%.1fM", model.getPatchSizeByte() / 1048576f);
                Pair<String,CharacterStyle[]> patchSizeSpan=new Pair<>(patchSize,new CharacterStyle[]{new ForegroundColorSpan(color)});
                // In the patch case both sizes are highlighted, and the full-apk size is also
                // struck through so the smaller patch download stands out.
                Pair<String,CharacterStyle[]> oldSpan=new Pair<>(oldApkSize,new CharacterStyle[]{new ForegroundColorSpan(color),new StrikethroughSpan()});
                return TextHelper.formatSpans(ResourceHelper.string("m4399_ope_upd_fmt_patch_size"),patchSizeSpan,oldSpan);
            }
            // For a full download only the full apk size is shown, highlighted.
            Pair<String,CharacterStyle[]> span=new Pair<>(oldApkSize,new CharacterStyle[]{new ForegroundColorSpan(color)});
            return TextHelper.formatSpans(ResourceHelper.string("m4399_ope_upd_fmt_apk_size"),span);
        }

        /**
         * Display upgrade info, package size and button to download.
         */
        @Override
        public void execute() {
            // Show dialog
            setTitle(ResourceHelper.format(ResourceHelper.string(
                    "m4399_ope_upd_title"), model.getVersionName()));
            setVisibleOrInvisible(ResourceHelper.id("m4399_ope_upd_ll_container_info"), true);
            setVisibleOrInvisible(ResourceHelper.id("m4399_ope_upd_ll_container_progress"),
                    false);
            ((TextView) findViewById(ResourceHelper.id("m4399_ope_upd_tv_state")))
                    .setText(buildSizeText());
            // Clears the spinner left by checkLatestVersion and brings the button back, now
            // labelled download.
            setLoading(false);
            setPositiveButton(ResourceHelper.string("m4399_ope_upd_action_download"),
                    downloadListener);
        }
    }

    /**
     * Step 3 - Install
     */
    private class InstallStage implements UpgradeStep {
        /**
         * True after a finished download, where install starts by itself. False when the file was
         * already local, where the user must tap install.
         */
        private final boolean autoInstall;

        public InstallStage(boolean autoInstall) {
            this.autoInstall = autoInstall;
            // Set in the constructor, before execute runs, so a focus change during this stage
            // already redraws the size text.
            UpgradeDialog.installMode = true;
        }

        @Override
        public void execute() {
            setTitle(ResourceHelper.format(ResourceHelper.string(
                    "m4399_ope_upd_install_title"), model.getVersionName()));
            setVisibleOrInvisible(ResourceHelper.id("m4399_ope_upd_ll_container_info"), true);
            setVisibleOrInvisible(ResourceHelper.id("m4399_ope_upd_ll_container_progress"),
                    false);
            // Show file size and prompt
            TextView tvState = (TextView) findViewById(ResourceHelper.id("m4399_ope_upd_tv_state"));
            String filesize = formatText("%.1fM", model.getInstallFileSize() / 1048576f);
            int color=ResourceHelper.getColor(ResourceHelper.color("m4399_ope_color_primary"));
            Pair<String,CharacterStyle[]> size=new Pair<>(filesize,new CharacterStyle[]{new ForegroundColorSpan(color)});
            Pair<String,CharacterStyle[]> text=new Pair<>(ResourceHelper.getString(ResourceHelper.string("m4399_ope_upd_fmt_downloaded")),new
                    CharacterStyle[]{new ForegroundColorSpan(color)});
            tvState.setText(TextHelper.formatSpans(ResourceHelper.string("m4399_ope_upd_fmt_apk_size_downloaded"),size,text));

            if (autoInstall) {
                // Install after a 1000 ms delay.
                final Handler mainHandler = new Handler(Looper.getMainLooper());
                // UpgradeFlow.install is called on the main looper one second after the size text
                // is set.
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        UpgradeFlow.install(model, installCallback);
                    }
                }, 1000);
            } else {
                // Nothing is installed automatically here, so the spinner from the version check
                // is cleared and the install button is offered.
                setLoading(false);
                setPositiveButton(ResourceHelper.string("m4399_ope_upd_install_now"), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        UpgradeFlow.install(model, installCallback);
                    }
                });
            }
        }
    }

    private static class RetryCounter {
        private int retryCount;

        public boolean canRetry() {
            // canRetry is checked before incrementRetry, so counts 0 through 5 still allow a
            // retry.
            return retryCount <= 5;
        }

        public void incrementRetry() {
            retryCount += 1;
        }
    }
}
