/*
 * Loads the remote configuration in three HTTP steps, in order: environment, function switches,
 * then the config itself. The steps run on a background executor, and the result is handed back on
 * the main thread. ConfigLoadTask keeps the response of each step that succeeded, so a rerun of
 * the same task repeats only the steps that failed. loadConfig wraps the caller's callback: on
 * success it stores the config, and on failure it shows a retry or quit dialog. Its retry button
 * calls loadConfig again on the same task. start must run first because it creates that task.
 */
package cn.m4399.operate.provider;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import cn.m4399.operate.Callback;
import cn.m4399.operate.CodeCheckMatcher;
import cn.m4399.operate.ErrorReportBuilder;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.ResponseParser;
import cn.m4399.operate.RetryHelper;
import cn.m4399.operate.ViewInflater;
import cn.m4399.operate.support.network.HttpRequest;

import java.util.Map;

import org.json.JSONObject;

import model.RequestParams;
import model.Result;
import app.ui.AbsDialog;
import app.ui.MessageDialog;

public class ConfigInitializer {
    /**
     * Null until a load succeeds; DeviceManager.getConfig reads it directly.
     */
    RemoteConfig config;
    /**
     * Created by start and dropped after success; retries reuse it, so the step results it cached
     * survive between attempts.
     */
    ConfigLoadTask loader;

    /**
     * Success needs a code of 200 in the body; encrypted becomes true only when env_encrypt is
     * exactly 1, and a null body leaves it false.
     */
    private static class EnvResponse implements ResponseParser {

        boolean encrypted;

        @Override
        public boolean isSuccess(int statusCode, JSONObject data) {
            return new CodeCheckMatcher()
                    .expect(200, "code")
                    .matches(data);
        }

        @Override
        public void parse(JSONObject data) {
            encrypted = data != null && data.optInt("env_encrypt", 0) == 1;
        }
    }

    /**
     * Besides code 200, a "result" key must be present; the whole body is kept and later attached
     * to the config as its switches.
     */
    static class SwitchResponse implements ResponseParser {

        JSONObject data;

        @Override
        public boolean isSuccess(int statusCode, JSONObject data) {
            return new CodeCheckMatcher()
                    .expect(200, "code")
                    .require("result")
                    .matches(data);
        }

        @Override
        public void parse(JSONObject data) {
            this.data = data == null ? new JSONObject() : data;
        }
    }

    private static class ConfigLoadTask implements Runnable {
        /**
         * Bound to the main looper, so every callback, and any dialog it opens, runs on the UI
         * thread rather than on the executor thread.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * The body is built once, when the task is constructed, so it carries the SDK info as it
         * was at that moment.
         */
        private final HttpRequest initRequest = HttpRequest.post()
                .url("https://api.sdk.example/openapiv2/conf-init.html")
                .addBodyParam("data", DeviceManager.getInstance().deviceProvider.sdkInfoJson());
        private final HttpRequest switchRequest = HttpRequest.post()
                .url("https://api.sdk.example/openapiv2/func-switch.html");
        private final HttpRequest configRequest = HttpRequest.post()
                .url("https://api.sdk.example/openapiv2/conf.html");

        private Callback<RemoteConfig> callback;
        /**
         * Each of these three fields stays null until its step succeeds; a null field marks a step
         * that the next run must still perform.
         */
        EnvResponse switchResponse;
        SwitchResponse funcSwitch;
        RemoteConfig configResponse;

        /**
         * Reports failures of the switch and config steps; network errors and a null result are
         * not sent.
         */
        private void saveConfigResult(
                Map<String, String> arguments,
                Result<?> result) {
            if (result == null || result.isNetworkError()) {
                // Don't upload.
                return;
            }
            new ErrorReportBuilder()
                    .withAction("init.config")
                    .withParams(arguments)
                    .withStatusCode(result.getCode())
                    .withErrorResponse(result.getMessage())
                    .send();
        }

        /**
         * Replaces any earlier callback, so only the latest caller is notified when the run
         * finishes.
         */
        void load(Callback<RemoteConfig> callback) {
            this.callback = callback;
            ViewInflater.getExecutor().submit(this);
        }

        @Override
        public void run() {
            final DeviceInfoProvider provider = DeviceManager.getInstance().deviceProvider;
            if (switchResponse == null) {
                final Result<EnvResponse> res = initRequest.executeAs(EnvResponse.class);
                if (!res.isSuccess()) {
                    notifyFailure(res);
                    return;
                }
                // The flag must be set before getParams below, because buildParams uses it to
                // choose between the "env" and "device" keys.
                switchResponse = res.getData();
                provider.encrypted = switchResponse.encrypted;
            }
            // One params object is built per run and shared by the switch and config requests.
            RequestParams<String, String> params = provider.getParams();
            if (funcSwitch == null) {
                switchRequest.addBodyParams(params);
                final Result<SwitchResponse> res = switchRequest.executeAs(SwitchResponse.class);
                if (!res.isSuccess()) {
                    saveConfigResult(params, res);
                    notifyFailure(res);
                    return;
                }
                funcSwitch = res.getData();
            }
            if (configResponse == null) {
                configRequest.addBodyParams(params);
                final Result<RemoteConfig> res = configRequest.executeAs(RemoteConfig.class);
                if (!res.isSuccess()) {
                    saveConfigResult(params, res);
                    notifyFailure(res);
                    return;
                }
                configResponse = res.getData();
            }
            notifySuccess();
        }

        private void notifySuccess() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The switches are attached on the main thread just before delivery, so the
                    // config handed out always carries the latest switch data.
                    configResponse.setSwitches(funcSwitch.data);
                    callback.onFinished(new Result<>(Result.SUCCESS, configResponse));
                }
            });
        }

        private void notifyFailure(final Result<?> e) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFinished(new Result<>(e));
                }
            });
        }
    }

    /**
     * A fresh task discards every cached step, so calling start again repeats all three requests.
     */
    public void start(final Activity activity, final Callback<RemoteConfig> callback) {
        this.loader = new ConfigLoadTask();

        loadConfig(activity, callback);
    }

    final void loadConfig(final Activity activity, final Callback<RemoteConfig> callback) {
        loader.load(new Callback<RemoteConfig>() {
            @Override
            public void onFinished(Result<RemoteConfig> res) {
                if (res.isSuccess()) {
                    config = res.getData();
                    callback.onFinished(res);
                    // The task is released here, so another load needs start to run first.
                    loader = null;
                    return;
                }

                // A network error offers a retry; any other failure offers only quitting. In both
                // cases the caller hears nothing until the user taps a button.
                if (res.isNetworkError()) {
                    showRetryDialog(activity, callback, res);
                } else {
                    showQuitDialog(activity, callback, res);
                }
            }
        });
    }

    private void showQuitDialog(
            final Activity activity,
            final Callback<RemoteConfig> callback,
            final Result<?> res) {
        // The dialog title is the failure message, and the quit button passes that same failure on
        // to the caller.
        new MessageDialog(activity, new AbsDialog.DialogBuilder()
                .setTitle(res.getMessage())
                .setPositiveButtonRes(ResourceHelper.stringId("m4399_ope_quit_game"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                callback.onFinished(new Result<>(res));
                            }
                        })).show();
    }

    private void showRetryDialog(
            final Activity activity,
            final Callback<RemoteConfig> callback,
            final Result<?> res) {
        final AbsDialog.DialogBuilder builder = new AbsDialog.DialogBuilder();

        builder.setPositiveButtonRes(ResourceHelper.stringId("m4399_ope_retry"),
                new RetryClickListener(this, activity, callback));

        // In cloud mode the negative button cancels and reports CANCELLED; otherwise it quits and
        // reports the original failure.
        if (OperateCore.getInstance().getConfig().isForCloud()) {
            builder.setNegativeButtonRes(ResourceHelper.stringId("m4399_action_cancel"),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            callback.onFinished(new Result<>(Result.CANCELLED));
                        }
                    });
        } else {
            builder.setNegativeButtonRes(ResourceHelper.stringId("m4399_ope_quit_game"),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            callback.onFinished(new Result<>(res));
                        }
                    });
        }

        new dialog.NetworkErrorDialog(activity, builder).show();
    }

    final class RetryClickListener implements DialogInterface.OnClickListener {
        final ConfigInitializer owner = ConfigInitializer.this;
        final Activity activity;
        final Callback callback;

        RetryClickListener(ConfigInitializer owner, Activity activity, Callback callback) {
            this.activity = activity;
            this.callback = callback;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Reloading waits until RetryHelper.prepare reports success; if it does not succeed,
            // nothing further happens and the dialog stays open.
            RetryHelper.prepare(new RetryCallback(this, dialog));
        }

        final class RetryCallback implements Callback<Void> {

            final RetryClickListener listener;
            final DialogInterface dialog;

            RetryCallback(RetryClickListener listener, DialogInterface dialog) {
                this.listener = listener;
                this.dialog = dialog;
            }

            @Override
            public void onFinished(Result<Void> res) {
                if (res.isSuccess()) {
                    // The reload goes through loadConfig, so a new failure opens another dialog,
                    // and its button result reaches DismissCallback.
                    listener.owner.loadConfig(
                            listener.activity, new DismissCallback(this));
                }
            }

            final class DismissCallback implements Callback<RemoteConfig> {
                final RetryCallback ancestor;

                DismissCallback(RetryCallback ancestor) {
                    this.ancestor = ancestor;
                }

                /**
                 * Only a success dismisses the first retry dialog. Every result, including a quit
                 * or cancel from a later dialog, reaches the original callback.
                 */
                @Override
                public void onFinished(Result<RemoteConfig> res) {
                    if (res.isSuccess()) {
                        ancestor.dialog.dismiss();
                    }
                    ancestor.listener.callback.onFinished(res);
                }
            }
        }
    }
}
