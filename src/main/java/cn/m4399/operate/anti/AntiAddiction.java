/*
 * Runs the anti-addiction heartbeat for the logged-in user. requestHeartbeat sends an HTTP
 * heartbeat and checks the response against an MD5 signature. The response is then parsed into an
 * AccountResult, handed to the caller's callback, and turned into host callbacks (popups, pages,
 * notices, announcements) according to its result code. Failures go through reportError and
 * handleResultCode, which count them and, depending on remote config, show a DelayedDialog whose
 * buttons retry, dismiss or quit. Shared fields hold the session token, the last uid, the user,
 * token flag and callback saved for retries, and the handled and dialogShowing flags that gate the
 * re-check run on activity start.
 */
package cn.m4399.operate.anti;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import app.ui.AbsDialog;
import app.ui.MessageDialog;
import cn.m4399.operate.ActivityLifecycleAdapter;
import cn.m4399.operate.AccountResult;
import cn.m4399.operate.Announcement;
import cn.m4399.operate.AdultVerifier;
import cn.m4399.operate.AntiPopup;
import cn.m4399.operate.Callback;
import cn.m4399.operate.Device;
import cn.m4399.operate.ErrorReportBuilder;
import cn.m4399.operate.FileDigest;
import cn.m4399.operate.Logger;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.ApkUtils;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.RetryHelper;
import cn.m4399.operate.account.LoginCodes;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.RemoteConfig;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.network.HttpRequest;
import cn.m4399.operate.support.network.HttpResponse;
import model.Result;

import java.util.Map;

import org.json.JSONObject;
import cn.m4399.operate.SdkInfo;
import cn.m4399.operate.Md5Util;

/**
 * 防沉迷.
 */
public class AntiAddiction {

    /**
     * Session token returned by the server; an empty string means none yet, and requests then send
     * an empty token parameter.
     */
    private String token = "";
    /**
     * -1 means no uid has been recorded, so getUidString yields "-1" as the preferences key until
     * checkUidChanged sets a real uid.
     */
    private long lastUid = -1;
    private boolean withToken;
    private UserModel user;
    private Callback<AccountResult> callback;
    /**
     * True while a popup or page shown from a response is on screen; it blocks the lifecycle
     * re-check and makes applyResult defer the announcement.
     */
    boolean handled;
    /**
     * Announcement held back while another popup is showing; finishPending shows it later and
     * clears it.
     */
    private Announcement pendingResult;
    /**
     * Consecutive offline retries; retryOnError resets it to 0 as soon as a request goes through
     * while online.
     */
    private int heartbeatRetries;
    /**
     * Action name for the error report sent when the failure dialog opens; null suppresses the
     * report.
     */
    private String errorCode;
    private String signDetail;
    /**
     * Class name of the last paused activity, compared on start to detect a return to the same
     * game activity.
     */
    private String lastActivityName = "";
    /**
     * Ensures the 202 warning is shown at most once until reset.
     */
    private boolean alerted;

    private ActivityLifecycleAdapter lifecycleCallbacks;
    /**
     * Starts from the remote config value when the object is built and is replaced when a response
     * carries a different positive interval.
     */
    int heartbeatInterval = getProvider().getConfig().heartbeat.interval;
    private final DialogCallback host;
    boolean dialogShowing;
    private int failCount;
    /**
     * Last failure dialog; handleResultCode dismisses it before acting on a new code.
     */
    private DelayedDialog dialog;

    AntiAddiction(@NonNull DialogCallback host) {
        this.host = host;
    }

    private void requestHeartbeat(final UserModel user, final boolean withAuthToken,
                                  final boolean autoComplete,
                                  final boolean withGuide,
                                  final Callback<AccountResult> listener) {
        // The callback is stored before the config check so reportError can still deliver the
        // failure when no config exists.
        final OperateConfig info = OperateCore.getInstance().getConfig();
        this.callback = listener;
        if (info == null) {
            errorCode = "fcm.error.config";
            reportError(withGuide, autoComplete, ResourceHelper.getStringId("m4399_ope_request_error"));
            return;
        }

        // 注册 activity lifecycle 回调处理
        registerLifecycleCallbacks(listener);

        // Stores user, token flag and callback so that the offline retry and the dialog's retry
        // action can rebuild the same request.
        host.onRequest(autoComplete);

        this.user = user;
        this.withToken = withAuthToken;
        this.callback = listener;

        // The token is sent only when withAuthToken is set; otherwise an empty value goes out even
        // if a token is held.
        HttpRequest.get()
                .url("https://apps.game-platform.example/online/heartbeat")
                .addParam("token", withAuthToken ? token : "")
                .addParam("gid", info.getGameKey())
                .addParam("uid", user.uid)
                .addParam("duration", host.getDuration() + "")
                .addParam("version", "2")
                .addParam("sdk_version", DeviceManager.getSdkVersion())
                .addParam("ptid", getProvider().getConfig().heartbeat.ptid)
                .addParam("rich_text_tip", "1")
                .addParam("device_model", DeviceManager.getInstance().getDeviceModel())
                .addParam("access_token", user.accessToken)
                .send(new Callback<HttpResponse>() {
                    @Override
                    public void onFinished(final Result<HttpResponse> result) {
                        // When offline, a retry or a final error is already scheduled, so this
                        // response is ignored.
                        if (retryOnError(autoComplete))
                            return;

                        HttpResponse response = result.getData();

                        if (response == null) {
                            errorCode = "fcm.error.retry.times";
                            reportError(withGuide, autoComplete, ResourceHelper.getStringId("m4399_ope_anti_result_failure"));
                            return;
                        }

                        JSONObject jsonData = response.getJson();
                        if (jsonData == null) {
                            errorCode = "fcm.error.retry.times";
                            reportError(withGuide, autoComplete, ResourceHelper.getStringId("m4399_ope_anti_result_failure"));
                            return;
                        }


                        // An empty sign is accepted or rejected by the signRequired config flag; a
                        // present sign is always verified.
                        String resultSign = jsonData.optString("sign");
                        if (TextUtils.isEmpty(resultSign)) {
                            handleEmptySign(jsonData, withGuide, autoComplete, result);
                        } else {
                            // 检验 data 是否被篡改
                            verifySign(response, jsonData, withGuide, autoComplete, resultSign, result);
                        }
                    }
                });
    }

    private void verifySign(@NonNull HttpResponse response, @NonNull JSONObject jsonData, boolean withGuide, boolean autoComplete, String resultSign, Result<HttpResponse> result) {
        // The digest is taken over the raw body with CR, LF and tab removed, so it must match the
        // server's layout apart from those characters.
        String data = response.getBodyString().replace("\r", "").replaceAll("\n", "").replaceAll("\t", "");
        String signJson;
        // Cuts out the sign member so the rest of the body can be hashed. Leading:
        // {"sign":"abc","code":200} drops "sign":"abc", and leaves {"code":200}. Trailing:
        // {"code":200,"sign":"abc"} drops ,"sign":"abc" and leaves the same {"code":200}.
        if (data.startsWith("{\"sign")) {
            signJson = data.substring(1, data.indexOf(",") + 1);
        } else {
            signJson = data.substring(data.indexOf(",\"sign"), data.indexOf(resultSign + "\"") + (resultSign + "\"").length());
        }

        String noSign = data.replace(signJson, "");
        // The expected sign is the MD5 of the stripped body with the configured secret appended,
        // compared with equals, so case matters.
        String realResultSign = Md5Util.md5OfString(noSign + getProvider().getConfig().heartbeat.secret);

        // The HTTP success flag becomes the success flag of the heartbeat result.
        if (resultSign.equals(realResultSign)) {
            handleResponse(result.isSuccess(), autoComplete, jsonData);
        } else {
            errorCode = "fcm.error.sign";
            // Records the stripped body next to the received sign; showDialog attaches it to the
            // sign error report.
            signDetail = "sign is:" + resultSign + ";signJson is:" + data.replace(signJson, "");

            reportError(withGuide, autoComplete, ResourceHelper.getStringId("m4399_ope_anti_result_failure"));
        }
    }

    private void registerLifecycleCallbacks(final Callback<AccountResult> listener) {
        // Registers only once; the destroy handler clears the field so a later request can
        // register again.
        if (lifecycleCallbacks != null)
            return;

        getProvider().getActivity().getApplication().registerActivityLifecycleCallbacks(
                lifecycleCallbacks = new ActivityLifecycleAdapter() {
                    @Override
                    public void onActivityStarted(@NonNull Activity activity) {
                        super.onActivityStarted(activity);

                        String curActivity = activity.getClass().getName();

                        // Fires only when the started activity is both the provider's game
                        // activity and the one that paused last, meaning the game returned to the
                        // foreground.
                        boolean validActivity = curActivity.equals(getProvider().getActivity().getClass().getName()) && curActivity.equals(lastActivityName);

                        boolean valid = validActivity && getProvider().getUser().isValid();
                        if (valid
                                && !handled && !dialogShowing) {
                            // Adults are skipped; otherwise a silent heartbeat runs, passing true
                            // in both the token-flag and guide positions.
                            AdultVerifier.checkAdult(new Callback<Boolean>() {
                                @Override
                                public void onFinished(Result<Boolean> result) {
                                    if (result.getData()) {
                                        return;
                                    }
                                    requestSilently(getProvider().getUser(), true, true, listener);
                                }
                            });
                        }
                    }

                    @Override
                    public void onActivityPaused(@NonNull Activity activity) {
                        super.onActivityPaused(activity);
                        lastActivityName = activity.getClass().getName();
                    }

                    @Override
                    public void onActivityDestroyed(@NonNull Activity activity) {
                        super.onActivityDestroyed(activity);
                        String currentActivity = activity.getClass().getName();
                        String metialActivity = getProvider().getActivity().getClass().getName();
                        // Unregisters when an activity of the game activity's class is destroyed
                        // and nulls the field so registerLifecycleCallbacks can add a fresh
                        // adapter.
                        if (currentActivity.equals(metialActivity)) {
                            activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
                            lifecycleCallbacks = null;
                        }
                    }
                });
    }

    private void onHeartbeatResult(Result<AccountResult> result) {
        AccountResult data = result.getData();
        if (data != null && !TextUtils.isEmpty(data.token)) {
            // token 为空时先上报本地记录的时长
            int times = AntiPrefs.getCount(getUidString());
            if (TextUtils.isEmpty(token) && times > 0) {
                sendHeartbeat(times);
            }
            this.token = data.token;
        }
        // A new positive interval hides the host first; the log line prints the previous interval
        // because it runs before the assignment.
        if (data != null && data.interval > 0 && data.interval != heartbeatInterval) {
            Logger.info("interval update =%s", heartbeatInterval);
            host.onHide();
            heartbeatInterval = data.interval;
        }

        switch (result.getCode()) {
            // 100 completes and marks the user as adult; 200 only completes.
            case 100:
                complete();
                getProvider().getAntiAddiction().onAdult();
                break;
            case 200:
                complete();
                break;
            case 201:
                if (data == null) {
                    complete();
                    return;
                }
                applyResult(data);
                break;
            case 202:
                if (data == null) {
                    complete();
                    break;
                }
                AntiPopup popup = data.popup;
                // A blocking popup ends handling at once: warning and applyResult are skipped,
                // handled is set and the flow completes.
                if (popup != null && popup.blocking) {
                    host.onResume();
                    host.onShowDetail(data.popup, data.extras);
                    handled = true;
                    complete();
                    break;
                }
                // 只提示一次
                if (!alerted) {
                    // The flag is set even when no warning or action is present, so a later 202
                    // carrying a warning still shows nothing.
                    AntiPopup warned = data.warning;
                    if (warned != null && data.warningAction != null) {
                        host.showWarning(warned, data.extras, data.warningAction, data.warningExtra);
                    }
                    alerted = true;
                }
                applyResult(data);
                break;
            case 203:
                if (data == null) {
                    complete();
                    return;
                }
                applyResult(data);
                host.onRestricted();
                break;
            case 401:
                // 参数缺失
                new MessageDialog(getProvider().getActivity(), new AbsDialog.DialogBuilder()
                        .setTitleRes(ResourceHelper.getStringId("m4399_ope_warning"))
                        .setPositiveButtonRes(ResourceHelper.getStringId("m4399_ope_quit_game"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                SdkInfo.quitGame(getProvider().getActivity());
                            }
                        }), ResourceHelper.getStringId("m4399_ope_anti_params_error"))
                        .show();
                getProvider().getAntiAddiction().onQuit();
                break;

            // Clearing the token makes the next token-flagged request send an empty token.
            case 402:
                token = "";
                break;
        }
        // Reached for every code except the early returns for 201 and 203 with no data, which
        // leave the stored count as it was.
        AntiPrefs.putCount(getUidString(), 0);
    }

    /**
     * When signRequired is set, a response without a sign is reported as a sign error; otherwise
     * it is handled like a verified one.
     */
    private void handleEmptySign(@NonNull JSONObject jsonData, boolean autoComplete, boolean autoCompleteBak, Result<HttpResponse> result) {
        if (getProvider().getConfig().heartbeat.signRequired) {
            errorCode = "fcm.error.sign";
            signDetail = "sign is empty";
            reportError(autoComplete, autoCompleteBak, ResourceHelper.getStringId("m4399_ope_anti_result_failure"));
        } else {
            handleResponse(result.isSuccess(), autoCompleteBak, jsonData);
        }
    }

    private void maybeShowPopup(boolean alert, boolean autoComplete) {
        RemoteConfig.AntiConfig anti = getProvider().getConfig().anti;
        // With anti-addiction disabled in remote config, a failure ends the login instead of
        // showing a dialog.
        if (!anti.enabled) {
            // logout user
            LoginCodes.finishLogin();
            return;
        }

        // failCount is capped at maxFailures. With a cap of 3, the first two non-alert failures
        // stay silent and the third shows the dialog. Failures after that keep the count at 3, so
        // each one shows the dialog again until handleResultCode resets it on a success code.
        if (failCount < getProvider().getConfig().anti.maxFailures) {
            failCount++;
        }

        if (!(alert || failCount == anti.maxFailures)) {
            return;
        }

        // Null buttons give a dialog with no button text. Two or more use the first two buttons,
        // one uses only the first, and an empty array shows nothing.
        if (anti.buttons == null) {
            showDialog(alert, autoComplete, null, null, null, null);
            return;
        }

        if (anti.buttons.length > 1) {
            RemoteConfig.AntiConfig.Button ans1 = anti.buttons[0];
            RemoteConfig.AntiConfig.Button ans2 = anti.buttons[1];

            String ansText1, ansText2, ansAction1, ansAction2;

            if (ans1 != null) {
                ansText1 = ans1.text;
                ansAction1 = ans1.action;
            } else {
                ansText1 = null;
                ansAction1 = null;
            }
            if (ans2 != null) {
                ansText2 = ans2.text;
                ansAction2 = ans2.action;
            } else {
                ansText2 = null;
                ansAction2 = null;
            }
            showDialog(alert, autoComplete, ansText1, ansText2, ansAction1, ansAction2);
        } else if (anti.buttons.length > 0) {
            RemoteConfig.AntiConfig.Button ans = anti.buttons[0];
            String ansText;
            String ansAction;

            if (ans != null) {
                ansText = ans.text;
                ansAction = ans.action;
            } else {
                ansText = null;
                ansAction = null;
            }
            showDialog(alert, autoComplete, ansText, null, ansAction, null);
        }
    }

    private void showDialog(final boolean alert, final boolean autoComplete, String ansText1,
                            String ansText2, final String ansAction1, final String ansAction2) {
        RemoteConfig.AntiConfig anti = getProvider().getConfig().anti;

        // Clears retry state in RetryHelper before a new dialog can offer a retry.
        RetryHelper.reset();

        DialogInterface.OnClickListener listener1 = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onDialogAction(alert, autoComplete, ansAction1, dialog);
            }
        };
        DialogInterface.OnClickListener listener2 = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onDialogAction(alert, autoComplete, ansAction2, dialog);
            }
        };

        // Positive and negative buttons map to the first and second configured actions; both go
        // through onDialogAction.
        dialog = new DelayedDialog(
                getProvider().getActivity(),
                new AbsDialog.DialogBuilder()
                        .setTitle(anti.title)
                        .setPositiveButton(ansText1, listener1)
                        .setNegativeButton(ansText2, listener2),
                anti.message);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                dialogShowing = true;
            }
        });
        dialog.show();
        ErrorReportBuilder builder = new ErrorReportBuilder();
        // The report uses "fcm.error.login" when alert is set and the stored code otherwise. The
        // offline-retry limit nulls errorCode, so it sends nothing.
        if (errorCode != null) {
            builder.withAction(alert ? "fcm.error.login" : errorCode);
            if (errorCode.equals("fcm.error.sign")) {
                builder.put("signDescription", signDetail);
            }
            builder.send();
        }
    }

    private void onDialogAction(final boolean alert, final boolean autoComplete, String action,
                                DialogInterface dialog) {
        // The dialog stays open for retry and for unknown actions; only "exit_popup" dismisses it,
        // after DelayedDialog's delay.
        switch (action) {
            case "retry":
                RetryHelper.prepare(new Callback<Void>() {
                    @Override
                    public void onFinished(Result<Void> result) {
                        if (result.isSuccess()) {
                            // Retries with the saved user, token flag and callback, passing alert
                            // in the guide position.
                            requestHeartbeat(user, withToken, autoComplete, alert, callback);
                        }
                    }
                });

                break;
            case "exit_popup":
                dialog.dismiss();
                break;
            case "kill_process":
                getProvider().getAntiAddiction().onQuit();
                SdkInfo.quitGame(getProvider().getActivity());
                break;
            default:
                break;
        }

    }

    private void handleResponse(final boolean alert, final boolean autoComplete, JSONObject jsonData) {
        final AccountResult data = new AccountResult();

        // A missing code defaults to 3, which handleResultCode treats as a failure, and a missing
        // message defaults to "success".
        final JSONObject json = jsonData.optJSONObject("result");
        final String message = jsonData.optString("message", "success");
        final int code = jsonData.optInt("code", 3);

        // Without a "result" object nothing is parsed. Adults get code 200 with an empty
        // AccountResult and others get the response code as a failure, and handleResultCode is not
        // called on this path.
        if (json == null) {
            AdultVerifier.checkAdult(new Callback<Boolean>() {
                @Override
                public void onFinished(Result<Boolean> result) {
                    boolean isAdult = result.getData();
                    Result r = isAdult
                            ? new Result<>(200, true, message, data)
                            : new Result<>(code, false, message);
                    if (callback != null) {
                        callback.onFinished(r);
                    }
                }
            });
        } else {
            data.parse(json);

            // create result
            Result<AccountResult> hbResult = new Result<>(
                    new Result<AccountResult>(code, alert, message),
                    data);

            // The caller sees the result before onHeartbeatResult acts on it; handleResultCode
            // then runs with alert false, so non-success codes are counted toward maxFailures.
            if (callback != null) {
                callback.onFinished(hbResult);
            }

            onHeartbeatResult(hbResult);

            handleResultCode(false, autoComplete, code);
        }
    }

    /**
     * Reports a duration saved in AntiPrefs as its own heartbeat and zeroes the stored count
     * whether the request succeeds or fails.
     */
    private void sendHeartbeat(int duration) {
        OperateConfig operateConfig = OperateCore.getInstance().getConfig();
        if (operateConfig == null)
            return;
        HttpRequest.get()
                .url("https://apps.game-platform.example/online/heartbeat")
                .addParam("token", token)
                .addParam("gid", operateConfig.getGameKey())
                .addParam("uid", user.uid)
                .addParam("duration", duration + "")
                .addParam("version", "2")
                .addParam("sdk_version", DeviceManager.getSdkVersion())
                .addParam("ptid", getProvider().getConfig().heartbeat.ptid)
                .addParam("access_token", user.accessToken)
                .sendAs(AccountResult.class, new Callback<AccountResult>() {
                    @Override
                    public void onFinished(Result<AccountResult> result) {
                        AntiPrefs.putCount(getUidString(), 0);
                    }
                });
    }

    private boolean retryOnError(boolean autoComplete) {
        // Retries happen only while offline, with maxRetries above 0 and a non-adult user. With
        // maxRetries 2, the first two offline responses schedule retries after retryDelay seconds
        // and the third reports the error.
        if (Device.isOffline() &&
                getProvider().getConfig().heartbeat.maxRetries > 0
                && !AdultVerifier.isAdult()) {
            if (++heartbeatRetries > getProvider().getConfig().heartbeat.maxRetries) {
                errorCode = null;
                // errorCode is nulled so the failure dialog sends no error report; alert true
                // makes maybeShowPopup show the dialog at once.
                reportError(true, autoComplete, ResourceHelper.getStringId("m4399_ope_request_error"));
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        requestHeartbeat(user, withToken, autoComplete, false, callback);
                    }
                }, getProvider().getConfig().heartbeat.retryDelay * 1000L);
            }
            // True tells the response handler to stop; a retry or an error is already under way.
            return true;
        } else {
            heartbeatRetries = 0;
        }
        return false;
    }

    /**
     * Clears per-session state, so the next response may warn again and show announcements
     * directly.
     */
    void reset() {
        token = "";
        lastUid = -1;
        handled = false;
        pendingResult = null;
        alerted = false;
    }

    boolean checkUidChanged() {
        String uid = getProvider().getUser().uid;
        Logger.info("olduid=%s,newUID=%s", lastUid, uid);

        if (TextUtils.isEmpty(uid)) {
            return false;
        }
        // A non-numeric uid makes Long.parseLong throw NumberFormatException.
        long l = Long.parseLong(uid);

        // A new uid drops the old token, so the next request starts a fresh session.
        if (lastUid != l) {
            lastUid = l;
            token = "";
            return true;
        }
        return false;
    }

    private void complete() {
        host.finish();
    }

    /**
     * Clears handled and shows the announcement deferred by applyResult, at most once.
     */
    void finishPending(final Map<String, Object> args) {
        handled = false;

        if (pendingResult != null) {
            host.onShowResult(pendingResult, args);
        }
        pendingResult = null;
    }

    private void applyResult(@NonNull AccountResult result) {
        // 有其他弹窗时，公告留待 finishPending 再显示
        if ((result.popup != null
                || result.verify != null
                || result.binding != null
                || result.notice != null
                || result.guide != null) && result.announcement != null && token.isEmpty()) {
            pendingResult = result.announcement;
            if (result.popup != null) {
                handled = true;
                host.onShowDetail(result.popup, result.extras);
            } else if (result.verify != null) {
                handled = true;
                host.onShowPage(result.verify, result.extras, AccountResult.Type.VERIFY, 0);
            } else if (result.binding != null) {
                handled = true;
                host.onShowPage(result.binding, result.extras, AccountResult.Type.BINDING, 0);
            } else if (result.guide != null) {
                handled = true;
                host.onShowPage(result.guide, result.extras, AccountResult.Type.GUIDE, 0);
            } else {
                host.onShowNotice(result.notice, result.extras);
            }

            // The flow completes here unless a notice is on screen.
            if (result.notice == null) {
                complete();
            }
            return;
        }

        // In this path every present popup and page is shown, each one setting handled.
        if (result.popup != null) {
            handled = true;
            host.onShowDetail(result.popup, result.extras);
        }
        if (result.verify != null) {
            handled = true;
            host.onShowPage(result.verify, result.extras, AccountResult.Type.VERIFY, 0);
        }
        if (result.binding != null) {
            handled = true;
            host.onShowPage(result.binding, result.extras, AccountResult.Type.BINDING, 0);
        }
        if (result.guide != null) {
            handled = true;
            host.onShowPage(result.guide, result.extras, AccountResult.Type.GUIDE, 0);
        }
        if (result.tip != null) {
            host.onShowTip(result.tip, result.extras);
        }
        if (result.notice == null) {
            complete();
        } else {
            host.onShowNotice(result.notice, result.extras);
        }

        // handled is never cleared here, so a flag left over from an earlier response also defers
        // this announcement.
        if (handled) {
            pendingResult = result.announcement;
        } else if (result.announcement != null) {
            host.onShowResult(result.announcement, result.extras);
        }
    }


    private DeviceManager getProvider() {
        return DeviceManager.getInstance();
    }

    /**
     * Adults get a success with an empty AccountResult and no dialog handling. Others get a code-3
     * failure built from the string resource id, which handleResultCode turns into a failure count
     * or dialog.
     */
    private void reportError(boolean alert, boolean autoComplete, int error) {
        AdultVerifier.checkAdult(new Callback<Boolean>() {
            @Override
            public void onFinished(Result<Boolean> result) {
                boolean isAdult = result.getData();
                if (isAdult) {
                    if (callback != null) {
                        callback.onFinished(new Result<>(Result.SUCCESS, new AccountResult()));
                    }
                } else {
                    Result r = new Result<>(3, false, error);
                    if (callback != null) {
                        callback.onFinished(r);
                    }
                    handleResultCode(alert, autoComplete, r.getCode());
                }
            }
        });


    }

    private void handleResultCode(boolean alert, boolean autoComplete, int code) {
        // Any open failure dialog is dismissed after its delay before the new code is handled.
        if (dialog != null) {
            dialog.dismiss();
            dialogShowing = false;
        }
        switch (code) {
            // Codes 100 to 203 count as success and reset the failure counter; any other code goes
            // to maybeShowPopup.
            case 100:
            case 200:
            case 201:
            case 202:
            case 203:
                failCount = 0;
                break;
            default:
                maybeShowPopup(alert, autoComplete);
        }
    }

    String getUidString() {
        return String.valueOf(lastUid);
    }

    /**
     * Uses the held token, does not auto-complete, shows no guide, and replaces the stored
     * callback with null, so later results reach no caller.
     */
    void refresh() {
        requestHeartbeat(getProvider().getUser(), true, false, false, null);
    }

    /**
     * A login request sends no token, auto-completes and may show the guide.
     */
    void login(UserModel user, Callback<AccountResult> listener) {
        requestHeartbeat(user, false, true, true, listener);
    }

    /**
     * The second argument is forwarded as the token flag and the fourth as the guide flag;
     * auto-complete is fixed to false.
     */
    void requestSilently(UserModel user, boolean autoComplete, boolean withGuidePopup, Callback<AccountResult> listener) {
        requestHeartbeat(user, autoComplete, false, withGuidePopup, listener);
    }

    /**
     * 延迟 800 ms 再 dismiss.
     */
    private static class DelayedDialog extends MessageDialog {

        /**
         * Delays every dismissal, including the one from handleResultCode, by 800 ms.
         */
        DelayedDialog(final Activity activity, AbsDialog.DialogBuilder builder, CharSequence message) {
            super(activity, builder, message);
        }

        @Override
        public void dismiss() {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    DelayedDialog.super.dismiss();
                }
            }, 800);
        }
    }
}
