/*
 * Drives login through the game-box app. It launches that app's OAuth screen for a result, reads
 * the returned refresh token and account extras, and trades them for a session through
 * DeviceManager.login. When the server asks for verification, a captcha dialog is shown and the
 * user info is fetched again with the captcha, looping back through verifyBoundUser until no
 * verification is asked or a step fails. A cancel, and each outcome of the refresh and verify
 * steps, hands its Result to LoginManager.handleLoginResponse and then finishes the host activity.
 * startOauthIntent and onActivityResult must share request code 520 for a result to be accepted.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.Callback;
import cn.m4399.operate.ErrorReportBuilder;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.SdkKeyBuilder;
import cn.m4399.operate.UiHelper;
import cn.m4399.operate.Logger;
import cn.m4399.operate.ViewInflater;
import cn.m4399.operate.account.verify.VerifyDialogs;
import cn.m4399.operate.account.verify.VerifyParams;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.support.network.HttpRequest;
import cn.m4399.operate.ApkUtils;
import model.RequestParams;
import model.Result;
import cn.m4399.operate.SdkInfo;

class GameBoxLoginHelper {

    /**
     * Sends the game box an intent for the given action, carrying the client, game, device, key,
     * channel and current uid so it can authorize for this game. The answer comes back to the host
     * fragment under request code 520, which onActivityResult checks.
     */
    void startOauthIntent(Fragment host, String action) {
        Intent intent = new Intent(action);
        // Setting the package makes the intent explicit, so only the game-box app can receive it.
        // If that app is absent, starting throws and the catch below handles it.
        intent.setPackage("com.m4399.gamecenter");

        final DeviceManager manager = DeviceManager.getInstance();
        intent.putExtra("client_id", manager.getConfig().oauth.clientId);
        intent.putExtra("game_id", manager.getConfig().game.gameId);
        intent.putExtra("device_id", manager.getSdkUdid());
        intent.putExtra("game_key", OperateCore.getInstance().getSdkConfig().getGameKey());
        intent.putExtra("channel", manager.getCanal());
        intent.putExtra("uid", manager.getUser().uid);

        // trace information
        SdkKeyBuilder keyBuilder = new SdkKeyBuilder();
        // The trace extra marks this launch as coming from login, using the "from login" string
        // resource as the key's suffix.
        String traceInfo = keyBuilder
                .appendSuffix(ResourceHelper.getString(ResourceHelper.getStringRes("m4399_ope_game_box_from_login")))
                .build();
        intent.putExtra("intent_external_trace", traceInfo);

        // start activity
        final Activity activity = host.getActivity();
        Logger.debugLongFormatted("Use GameBox Intent, action=[%s], extra=[%s]",
                intent.getAction(), intent.getExtras());
        // Launching needs a live activity, both for startActivityForResult and for the transition
        // override. Otherwise the attempt is only logged and no result will arrive.
        if (ActivityUtils.isAlive(activity)) {
            try {
                host.startActivityForResult(intent, 520);
                final ViewInflater.AnimConfig anim = ViewInflater.getAnimConfig();
                // The custom transition is set right after the start call so that it applies to
                // this launch.
                activity.overridePendingTransition(anim.enterAnim, anim.exitAnim);
            } catch (Exception e) {
                // eg: ActivityNotFoundException
                UiHelper.showToast(ResourceHelper.getStringRes("m4399_ope_game_box_start_error"));
                e.printStackTrace();

                // The report carries the intent and the activity's class name so a failed launch
                // can be traced. The user has already seen a toast, and no login result is
                // delivered from here.
                new ErrorReportBuilder().withAction("operate.gamebox.launch_app")
                        .withIntent(intent)
                        .withError(e)
                        .withEntry(activity.getClass().getSimpleName())
                        .send();
            }
        } else {
            Logger.debugLong("Use GameBox Intent, startGameBoxOauth activity invalid");
        }
    }

    /**
     * Only request code 520 is handled. RESULT_OK with data stores the returned udid and refreshes
     * login. A cancel becomes code 18 with a "user cancelled" message, which LoginManager passes
     * through unchanged. Any other outcome, including RESULT_OK with null data, is only reported
     * with stage "parse", and the activity is left open.
     */
    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Logger.debugLongFormatted("After GameBox Oauth: requestCode: %s, resultCode: %s, Intent: %s",
                requestCode, resultCode, data == null ? "empty intent" : String.valueOf(data.getExtras()));
        if (requestCode != 520) {
            return;
        }

        if (resultCode == Activity.RESULT_OK && data != null) {
            final String udid = data.getStringExtra("udid");
            DeviceManager.getInstance().setUdid(udid);

            // refresh login using the refresh token
            handleOauthIntent(activity, data);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // the user cancelled.
            finishWithResult(activity, new Result<>(18, false,
                    ResourceHelper.getStringRes("m4399_ope_account_login_user_cancelled")));
        } else {
            new ErrorReportBuilder().withAction("login.auth.refresh_token")
                    .withIntent(data)
                    .withStatusCode(resultCode)
                    .put("game_box_version", SdkInfo.getBoxVersionName())
                    .put("stage", "parse")
                    .send();
        }
    }

    /**
     * Pulls the refresh token, uid and cloud extension out of the result, using an empty string
     * for a missing uid or cloud_ext. The account type and cloud extension are saved to Prefs
     * before the refresh, so LoginManager.isQuickLoginEnabled sees the new type and
     * LogoutHelper.clearUser can later blank the cloud extension.
     */
    private void handleOauthIntent(Activity activity, Intent data) {
        final String refreshToken = data.getStringExtra("refresh_token");
        String uid;
        if (data.hasExtra("uid")) {
            // If reading uid as a string throws, it is read as a long instead, defaulting to 0.
            // For example, a long extra 12345 becomes "12345".
            try {
                uid = data.getStringExtra("uid");
            } catch (Exception e) {
                // uid may be sent as a long.
                uid = String.valueOf(data.getLongExtra("uid", 0));
            }
        } else {
            uid = "";
        }
        final String cloudExt;
        if (data.hasExtra("cloud_ext")) {
            cloudExt = data.getStringExtra("cloud_ext");
        } else {
            cloudExt = "";
        }

        Prefs.putString("key_login_type", data.getStringExtra("account_type"));
        Prefs.putString("key_cloud_ext", cloudExt);

        refreshLogin(activity, refreshToken, uid, cloudExt);
    }

    /**
     * Refresh login using the refresh token
     *
     * @param activity Current {@link Activity}
     * @param uid User's uid
     * @param refreshToken Token used to refresh SessionId
     * @param extra Extra information
     */
    private void refreshLogin(final Activity activity, final String refreshToken, final String uid,
                              String extra) {
        // A successful refresh goes on to the verification check. A failure is reported with stage
        // "refresh" and delivered as the login result.
        DeviceManager.getInstance().login(refreshToken, uid, extra,
                new Callback<OauthModel>() {
                    @Override
                    public void onResult(Result<OauthModel> refreshResult) {
                        if (refreshResult.isSuccess()) {
                            verifyBoundUser(activity, refreshResult, refreshToken, uid);
                        } else {
                            reportRefreshFailure(activity, refreshResult);
                        }
                    }
                });
    }

    /**
     * Fetch the user info by refresh token.
     *
     * @param uid user's uid
     * @param verifyParams verify information including captcha
     * @param refreshToken Token used to refresh SessionId
     */
    private void fetchUserInfo(final Activity activity,
                               final String refreshToken,
                               final String uid,
                               final VerifyParams verifyParams) {
        // The request is the uid's standard params plus the captcha and the refresh token. Its
        // OauthModel answer re-enters verifyBoundUser, so a server that still asks for
        // verification shows the dialog again.
        final RequestParams<String, String> params = DeviceManager.getInstance().getParams(uid)
                .add("captcha", verifyParams.getCaptcha())
                .add("refresh_token", refreshToken);
        HttpRequest.post().url("https://m.4399api.com/openapiv2/oauth-getinfobyrefresh.html")
                .addBodyParams(params)
                .sendAs(OauthModel.class, new Callback<OauthModel>() {
                    @Override
                    public void onResult(Result<OauthModel> bindResult) {
                        if (bindResult.isSuccess()) {
                            verifyBoundUser(activity, bindResult, refreshToken, uid);
                        } else {
                            reportRefreshFailure(activity, bindResult);
                        }
                    }
                });
    }

    private void verifyBoundUser(final Activity activity,
                                 Result<OauthModel> boundResult,
                                 final String refreshToken,
                                 final String uid) {
        // Both callers pass only results that reported success.
        OauthModel oauth = boundResult.getData();
        // When verification is needed, a dialog collects the captcha. A success fetches the user
        // info again with it, while a failed dialog result is converted into the login result and
        // the flow ends.
        if (oauth.needsVerify()) {
            new VerifyDialogs().showVerifyDialog(activity,
                    oauth.verifyModel,
                    uid,
                    new Callback<VerifyParams>() {
                        @Override
                        public void onResult(Result<VerifyParams> verifyResult) {
                            if (verifyResult.isSuccess()) {
                                fetchUserInfo(activity, refreshToken, uid, verifyResult.getData());
                            } else {
                                finishWithResult(activity, new Result<>(verifyResult));
                            }
                        }
                    });
        } else {
            finishWithResult(activity, boundResult);
        }
    }

    /**
     * The result is handed to LoginManager before the host activity finishes, so the login
     * callback runs while this screen is still open.
     */
    private void finishWithResult(Activity activity, Result<OauthModel> result) {
        LoginManager.getInstance().handleLoginResponse(result);
        activity.finish();
    }

    /**
     * Reports the failed step with the server code, message and game-box version, then delivers
     * the same result and closes the activity the same way finishWithResult does.
     */
    private void reportRefreshFailure(Activity activity, Result<OauthModel> result) {
        new ErrorReportBuilder().withAction("login.auth.refresh_token")
                .withActivity(activity)
                .withStatusCode(result.getCode())
                .withErrorResponse(result.getMessage())
                .put("game_box_version", SdkInfo.getBoxVersionName())
                .put("stage", "refresh")
                .send();

        LoginManager.getInstance().handleLoginResponse(result);
        activity.finish();
    }
}
