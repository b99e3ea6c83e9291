/*
 * Runs the activation gate: start posts the device parameters and the user's state to the server,
 * and the parsed ActivationStatus drives handleActivation. When the reply allows and asks for a
 * check but no game box is detected, a non-cancelable dialog offers to open the game box and
 * re-checks each time the host activity resumes. When the reply allows otherwise, the activation
 * is reported and the flow completes with success. When the reply does not allow, an intercept
 * dialog shows server text and a button, and an optional server countdown runs the whole check
 * again.
 */
package cn.m4399.operate;

import model.Result;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.ui.AbsDialog;
import app.ui.MessageDialog;
import cn.m4399.operate.account.AccountFlow;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.RemoteConfig.EaConfig;
import cn.m4399.operate.support.network.HttpRequest;

/**
 * start queries the server. handleActivation then finishes, shows the activation dialog or
 * shows the intercept dialog.
 */
public class ActivationDialogController implements ActivationLauncher {
    /**
     * Host for both dialogs; its application receives the lifecycle callbacks, and it is compared
     * by identity on resume.
     */
    private final Activity activity;
    /**
     * Kept so a show request while this dialog is showing does not create a second one, and so
     * finishWith can dismiss it on success.
     */
    private AbsDialog activationDialog;
    private AbsDialog interceptDialog;
    /**
     * Receives Result.SUCCESS or Result.FAILURE from finishWith; setCallback can replace it before
     * the result arrives.
     */
    private Callback<Void> callback;
    /**
     * While true, finishWith, tryShowActivation and tryShowIntercept all do nothing.
     */
    private boolean dismissed;

    ActivationDialogController(@NonNull Activity activity,
                               @NonNull Callback<Void> callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * Decision table: allow=true with need_check=false finishes with success; allow=true,
     * need_check=true and isActivated() false opens the activation dialog; allow=false shows the
     * intercept dialog whatever need_check says.
     */
    private void handleActivation(@NonNull ActivationStatus status) {
        // 如果, allow = true, 需要检查且未激活时弹出激活窗口, 否则直接完成;
        if (status.isAllowed()) {
            if (status.isNeedCheck() && !isActivated()) {
                tryShowActivation();
            } else {
                finishSuccess();
            }
        } else {
            // 如果, allow = false, 不允许后续操作了, 弹窗提示;
            tryShowIntercept(status);
        }
    }

    /**
     * The callback is told first; only on success are showing dialogs dismissed, so after a
     * failure any dialog is left as it is. The close button dismisses the intercept dialog itself
     * before calling here.
     */
    private void finishWith(boolean success) {
        if (!dismissed) {
            callback.onResponse(success ? Result.SUCCESS : Result.FAILURE);

            if (activationDialog != null && activationDialog.isShowing() && success) {
                activationDialog.dismiss();
            }
            if (interceptDialog != null && interceptDialog.isShowing() && success) {
                interceptDialog.dismiss();
            }
        }
    }

    /**
     * Starts the background activation report before the callback runs; the report's reply is
     * ignored and does not change the result.
     */
    private void finishSuccess() {
        reportActivated();
        finishWith(true);
    }

    private void showInterceptDialog(@NonNull final ActivationStatus status) {
        AbsDialog.DialogBuilder builder = new AbsDialog.DialogBuilder()
                .setLayout(ResourceHelper.layout("m4399_ea_activation_intercept_dialog"))
                .setWidthRes(ResourceHelper.dimen("m4399_dialog_width_304"))
                .setCancelable(false);
        // If the intercept dialog is already showing, the new builder is dropped and nothing
        // happens. A repeated check therefore keeps the old text, and no new countdown is posted.
        if (interceptDialog == null || !interceptDialog.isShowing()) {
            interceptDialog = new AbsDialog(activity, builder) {
                // Runs start again when the server countdown ends; dismiss cancels it, so a closed
                // dialog does not trigger a new check.
                private final Runnable dismissRunnable = new Runnable() {
                    @Override
                    public void run() {
                        ActivationDialogController.this.start();
                    }
                };

                @Override
                protected void bindBody() {
                    TextView content = findViewById(ResourceHelper.id("m4399_ope_id_tv_message"));
                    // Scrolling lets long server text fit inside the fixed-width dialog.
                    content.setMovementMethod(ScrollingMovementMethod.getInstance());
                    content.setText(status.getContent());
                    setText(ResourceHelper.id("m4399_ope_id_btn_ok"), status.getButtonText());

                    setOnClick(ResourceHelper.id("m4399_ope_id_ib_close"), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Closing shows message 606, removes the dialog and ends the flow with
                            // failure.
                            AccountFlow.showErrorMessage(activity, 606, "");
                            dismiss();
                            finishWith(false);
                        }
                    });

                    setOnClick(ResourceHelper.id("m4399_ope_id_btn_ok"), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The OK button only navigates to the destination parsed from the
                            // "enter" object. It neither dismisses the dialog nor finishes the
                            // flow, and without an "enter" object the click does nothing.
                            JSONObject enter = status.getEnter();
                            if (enter != null) {
                                Navigator.Destination webConfig = new Navigator.Destination();
                                webConfig.parse(enter);
                                Navigator.navigate(activity, webConfig);
                            }
                        }
                    });

                    // Null when the reply had no "countdown" key; otherwise the value goes
                    // straight to postDelayed as the delay.
                    Long delay = status.getCountdown();
                    if (delay != null) {
                        MainThreadHelper.postDelayed(dismissRunnable, delay);
                    }
                }

                @Override
                protected void bindContent() {

                }

                @Override
                public boolean onTouchEvent(@NonNull MotionEvent event) {
                    // Touches are passed to the coupon holder before the default dialog handling.
                    DeviceManager.getInstance().getCouponHolder().handleTouchEvent(event);
                    return super.onTouchEvent(event);
                }

                @Override
                public void dismiss() {
                    super.dismiss();
                    // Cancelling after super.dismiss stops a pending countdown from running start
                    // once the dialog is gone.
                    MainThreadHelper.cancel(dismissRunnable);
                }
            };
            interceptDialog.show();
        }
    }

    /**
     * Wraps the status POST in a DataLoader and runs it through ActivationDialogHelper.load; the
     * parsed ActivationStatus goes to the given callback.
     */
    private void checkStatus(Callback<ActivationStatus> callback) {
        final Activity activity = this.activity;
        DataLoader<ActivationStatus> loader = new DataLoader<ActivationStatus>() {
            @Override
            public void load(Callback<ActivationStatus> callback) {
                Map<String, String> params = DeviceManager.getInstance().getParamsMap();
                // The user's state is added to the map returned by getParamsMap before it is sent
                // as body parameters.
                params.put("state", DeviceManager.getInstance().getUser().state);
                HttpRequest.post()
                        .url("https://m.api.example/openapiv2/dujia-check.html")
                        .addBodyParams(params)
                        .sendAs(ActivationStatus.class, callback);
            }
        };

        ActivationDialogHelper.load(activity, loader, callback).start();
    }

    private void showActivationDialog() {
        // Title and button text come from the remote eaConfig. The positive button only launches
        // the game box in landscape and leaves the dialog open; completion happens on resume.
        EaConfig config = DeviceManager.getInstance().getConfig().eaConfig;
        AbsDialog.DialogBuilder builder = new AbsDialog.DialogBuilder()
                .setTitle(config.title)
                .setWidthRes(ResourceHelper.dimen("m4399_ope_dialog_width_304"))
                .setThemeRes(ResourceHelper.style("m4399.Theme.Dialog.Base"))
                .setCancelable(false)
                .setPositiveButton(config.buttonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Open the game box for activation.
                        new GameBoxLauncher()
                                .withExternalTrace(ResourceHelper.string("m4399_ope_game_box_from_activation"))
                                .withGameDetail()
                                .withLandscape(true)
                                .dispatch(activity);
                    }
                });

        if (activationDialog == null || !activationDialog.isShowing()) {
            activationDialog = new MessageDialog(activity, builder) {
                @Override
                protected void bindBody() {
                    // Each bind registers a listener. When the same activity resumes and
                    // isActivated() is true, it reports success, dismisses and unregisters itself;
                    // otherwise it keeps listening. It also unregisters when that activity is
                    // destroyed.
                    activity.getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycleAdapter() {
                        @Override
                        public void onActivityResumed(@NonNull Activity resumed) {
                            if (activity == resumed) {
                                // Check state, if activated, finish flow, then it will dismiss
                                // this window and the callback.
                                if (isActivated()) {
                                    finishSuccess();
                                    dismiss();
                                    activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                                }
                            }
                        }

                        @Override
                        public void onActivityDestroyed(@NonNull Activity destroyed) {
                            if (activity == destroyed) {
                                activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                            }
                        }
                    });
                }
            };
            activationDialog.show();
        }
    }

    private void tryShowIntercept(@NonNull ActivationStatus status) {
        if (!dismissed) {
            showInterceptDialog(status);
        }
    }

    /**
     * Sent through loadSilently with an empty callback, so the outcome of this report never
     * reaches the flow.
     */
    private void reportActivated() {
        DataLoader<ApiResponse> uploader = new DataLoader<ApiResponse>() {
            @Override
            public void load(Callback<ApiResponse> callback) {
                Map<String, String> params = DeviceManager.getInstance().getParamsMap();
                params.put("state", DeviceManager.getInstance().getUser().state);
                HttpRequest.post()
                        .url("https://m.api.example/openapiv2/dujia-activated.html")
                        .addBodyParams(params)
                        .sendAs(ApiResponse.class, callback);
            }
        };
        ActivationDialogHelper.loadSilently(activity, uploader, new Callback<ApiResponse>() {
            @Override
            public void onResponse(Result<ApiResponse> response) {
            }
        }).start();
    }

    private void tryShowActivation() {
        if (!dismissed) {
            showActivationDialog();
        }
    }

    /**
     * && binds tighter than ||. If the game box is installed, the result is true. Otherwise it is
     * true only when checkGameBox is set and the second package is installed. Example: game box
     * absent, checkGameBox=false gives false even with that package present.
     */
    private boolean isActivated() {
        return ActivityUtils.isGameBoxInstalled()
                || DeviceManager.getInstance().getConfig().eaConfig.checkGameBox && ActivityUtils.isInstalled("com.xmcy.hykb");
    }

    // 查询激活状态
    @Override
    public void start() {
        // Each call sends a fresh query; the intercept countdown also comes back through here.
        checkStatus(new Callback<ActivationStatus>() {
            @Override
            public void onResponse(Result<ActivationStatus> response) {
                handleActivation(response.data());
            }
        });
    }

    @Override
    public void setCallback(Callback<Void> callback) {
        // Replaces the callback that finishWith will use for the next result.
        this.callback = callback;
    }

    /**
     * Server reply model; isSuccess accepts it only when the JSON "code" matches 200.
     */
    private static class ActivationStatus implements ResponseParser {
        /**
         * Whether further operations are allowed.
         */
        private boolean allow;
        /**
         * Whether the activation state needs to be checked.
         */
        private boolean needCheck;
        private String buttonText;
        private String buttonFunc;
        private String content;
        private JSONObject enterJson;
        private Long countdown;

        @Override
        public boolean isSuccess(int code, JSONObject json) {
            return new CodeCheckMatcher().expect(200, "code").matches(json);
        }

        @Override
        public void parse(JSONObject json) {
            // Missing keys default to false, so a reply without "allow" leads to the intercept
            // dialog.
            allow = json.optBoolean("allow", false);
            needCheck = json.optBoolean("need_check", false);

            // Only the first element of "buttons" is read. If "config" is not an object, the
            // button text, content and enter fields stay null.
            Object config = json.opt("config");
            if (config instanceof JSONObject) {
                JSONArray buttons = ((JSONObject) config).optJSONArray("buttons");
                if (buttons != null) {
                    JSONObject button = buttons.optJSONObject(0);
                    if (button != null) {
                        buttonText = button.optString("name");
                        buttonFunc = button.optString("func");
                        enterJson = button.optJSONObject("enter");
                    }
                }

                content = ((JSONObject) config).optString("content");
            }

            // Boxed so an absent key stays null, apart from zero. A present key with a value of 0,
            // or a non-numeric value that optLong turns into 0, gives a zero delay.
            if (json.has("countdown")) {
                countdown = json.optLong("countdown");
            }
        }

        @Nullable
        public JSONObject getEnter() {
            return enterJson;
        }

        @Nullable
        public String getButtonText() {
            return buttonText;
        }

        @Nullable
        public String getContent() {
            return content;
        }

        @Nullable
        public Long getCountdown() {
            return countdown;
        }

        public boolean isAllowed() {
            return allow;
        }

        public boolean isNeedCheck() {
            return needCheck;
        }
    }
}
