/*
 * Drives the quick-login path through the OperateFacade SDK. checkQuickLoginSupport asks the
 * server for a feature switch before initialising the SDK, while fetchLoginInfo loads the login
 * labels before initialising it. startQuickLogin launches the auth page with the privacy text and
 * two extra buttons. A successful quick login saves "quick" as the login type and exchanges the
 * token through DeviceManager.login. A result that needs verification shows a verify dialog and
 * retries refreshLogin with the captcha, repeating until a result needs no further verification or
 * verification fails. Every outcome is passed to LoginManager.handleLoginResponse.
 */
package cn.m4399.operate.account;

import model.Result;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import app.login.LoginSdk;
import cn.m4399.operate.ApiResponse;
import cn.m4399.operate.Callback;
import cn.m4399.operate.ErrorReportBuilder;
import cn.m4399.operate.LoginCallback;
import cn.m4399.operate.Logger;
import cn.m4399.operate.OperateFacade;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.PrivacyProtocols;
import cn.m4399.operate.QuickLoginLabels;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.StatusCallback;
import cn.m4399.operate.ViewInflater;
import cn.m4399.operate.AuthConfig;
import cn.m4399.operate.AuthPageConfig;
import cn.m4399.operate.QuickAccount;
import cn.m4399.operate.QuickLoginResult;
import cn.m4399.operate.AccountChooser;
import cn.m4399.operate.InitOptions;
import cn.m4399.operate.account.verify.VerifyDialogs;
import cn.m4399.operate.account.verify.VerifyParams;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.support.network.HttpRequest;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import model.RequestParams;

class QuickLoginFlow {

    // Builds the auth page config with the privacy protocols and the extra login buttons.
    private AuthPageConfig buildPrivacyView(
            View.OnClickListener leftListener,
            View.OnClickListener rightListener) {
        final QuickLoginLabels loginDataStore = LoginSdk.getInstance().getDataStore();
        JSONArray privacies = loginDataStore.getPrivacies();
        int pSize = privacies.length();
        // The text starts with the basic privacy line. Argument 1 is filled by the operator
        // privacy in items[0], and server entry i uses placeholder i+2 to match items[i+1]. For
        // example, two entries produce the basic text, then "and", then 《%2$s》、《%3$s》.
        StringBuilder f = new StringBuilder(
                ResourceHelper.normalize(ResourceHelper.getString("m4399_login_account_privacy_basic")));
        PrivacyProtocols.Privacy[] items = new PrivacyProtocols.Privacy[pSize + 1];
        items[0] = new PrivacyProtocols.OperatorPrivacy(
                ResourceHelper.getColorId("m4399_ope_color_666666"));
        // The connecting "and" is only added when the server sent at least one privacy entry.
        if (pSize > 0) {
            f.append(ResourceHelper.normalize(ResourceHelper.getString("m4399_ope_quick_auth_and")));
        }
        for (int i = 0; i < pSize; i++) {
            JSONObject ji = privacies.optJSONObject(i);
            // An entry that is not a JSON object is skipped, and no placeholder is written for it.
            if (ji == null) {
                continue;
            }
            if (i == 0) {
                f.append("《%").append(i + 2).append("$s》");
            } else {
                f.append("、《%").append(i + 2).append("$s》");
            }
            items[i + 1] = new PrivacyProtocols.LinkPrivacy(
                    ji.optString("name"),
                    ResourceHelper.getColor(ResourceHelper.getColorId("m4399_ope_color_666666")),
                    ji.optString("url"));
        }
        // The agreement box starts in the state stored by the data store. The two listeners are
        // attached to the left and right extra-login button ids.
        return new AuthPageConfig()
                .setChecked(loginDataStore.isAgreementChecked())
                .setPrivacy(new PrivacyProtocols(f.toString(), items))
                .setButtons(
                new AuthPageConfig.Button(
                        ResourceHelper.getId("m4399_ope_extra_login_left"),
                        leftListener), new AuthPageConfig.Button(
                                ResourceHelper.getId("m4399_ope_extra_login_right"),
                                rightListener));
    }

    /**
     * Sends the refresh token together with the captcha from verification. A successful response
     * goes to handleRefreshResult, which may show another verify dialog and call back into this
     * method.
     */
    private void refreshLogin(final Activity activity, final String refreshToken,
                              final String username,
                              VerifyParams verifyParams) {
        RequestParams<String, String> params = DeviceManager.getInstance().getParams(username)
                .with("captcha", verifyParams.getCaptcha())
                .with("refresh_token", refreshToken);
        Callback<OauthModel> callback = new Callback<OauthModel>() {
            @Override
            public void onResult(Result<OauthModel> r) {
                if (r.isSuccess()) {
                    handleRefreshResult(activity, r, refreshToken, username);
                } else {
                    notifyFailure(activity, r);
                }
            }
        };
        HttpRequest.post()
                .url("https://m.gamehub-api.example/openapiv2/oauth-getinfobyrefresh.html")
                .addBodyParams(params)
                .sendAs(OauthModel.class, callback);
    }

    /**
     * Reports the failure under the refresh-token action and then forwards the same failed result,
     * so the login manager always hears about it.
     */
    private void notifyFailure(Activity activity, Result<OauthModel> r) {
        new ErrorReportBuilder()
                .withAction("login.auth.refresh_token")
                .withActivity(activity)
                .withStatusCode(r.getCode())
                .withErrorResponse(r.getMessage())
                .send();
        getLoginManager().handleLoginResponse(r);
    }

    private void handleRefreshResult(final Activity activity,
                                     Result<OauthModel> result, final String refreshToken,
                                     final String username) {
        OauthModel oauth = result.getData();
        // A response that needs no verification is final and goes straight to the login manager.
        if (!oauth.needsVerify()) {
            getLoginManager().handleLoginResponse(result);
            return;
        }
        new VerifyDialogs().showVerifyDialog(
                activity, oauth.verifyModel, username,
                new Callback<VerifyParams>() {
                    @Override
                    public void onResult(Result<VerifyParams> r) {
                        // A solved captcha retries with the same refresh token and username. A
                        // failed or abandoned verification disables quick login before forwarding
                        // the failure.
                        if (r.isSuccess()) {
                            refreshLogin(activity, refreshToken, username, r.getData());
                        } else {
                            getLoginManager().disableQuickLogin();
                            getLoginManager().handleLoginResponse(
                                    new Result<>(r));
                        }
                    }
                });
    }

    /**
     * Runs in two stages: first startWithOptions, then bindCallback inside its callback. The init
     * code is only logged, and only the bindCallback code decides the result. For example, code 0
     * gives Result(0, true, desc), and any other code gives a failed result carrying that code.
     */
    private void initQuickLogin(final Callback<Void> callback) {
        OperateFacade.startWithOptions(
                new InitOptions().setDebug(false).setContext(ViewInflater.getContext()),
                new AuthConfig().setAppId(DeviceManager.getInstance()
                        .getConfig().quickLogin.appId),
                new StatusCallback() {
                    @Override
                    public void onResult(long code, String desc) {
                        Logger.debugLongFormatted("QuickLogin init: %s, %s", code, desc);
                        OperateFacade.bindCallback(new StatusCallback() {
                            @Override
                            public void onResult(long code, String desc) {
                                Logger.debugLong("QuickLogin canSupport?:" + code);
                                callback.onResult(
                                        new Result<>(
                                                (int) code, code == 0L,
                                                desc));
                            }
                        });
                    }
                });
    }

    void startQuickLogin(
            final Activity activity, View.OnClickListener leftListener,
            View.OnClickListener rightListener) {
        OperateFacade.launchWithCallbacks(
                activity,
                new LoginCallback() {
                    @Override
                    public void onLoginResult(long code, String msg, QuickLoginResult result) {
                        // The login type is saved before the token exchange starts, so the "quick"
                        // source is stored even if that exchange later fails.
                        if (code == 0L) {
                            Prefs.putString("key_login_type", "quick");
                            loginWithToken(activity, result.getToken(), result.getUid());
                        } else {
                            // Code 102 also turns quick login off before the failure is forwarded.
                            if (code == 102) {
                                getLoginManager().disableQuickLogin();
                            }
                            // Example: SDK code 80200 becomes status 1, while any other failure,
                            // 102 included, becomes status 22.
                            int status = code == 80200L ? 1 : 22;
                            getLoginManager().handleLoginResponse(
                                    new Result<>(status, false, msg));
                        }
                    }
                }, new AccountChooser() {
                    @Override
                    public void onChoose(String crtAccount, List<QuickAccount> quickLoginItems) {
                        // The chooser dialog uses the current account as its title. Only closing
                        // it reports status 18 with the cancelled message; picking an account
                        // dismisses it without firing this listener.
                        Dialog dialog = new QuickLoginDialog(activity,
                                crtAccount, quickLoginItems);
                        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                getLoginManager().handleLoginResponse(new Result<>(
                                        18, false,
                                        ResourceHelper.getString("m4399_ope_account_login_user_cancelled")));
                            }
                        });
                        dialog.show();
                    }
                }, buildPrivacyView(leftListener, rightListener));
    }

    /**
     * Quick login is treated as supported only when the request succeeds and func_switch equals 1,
     * and only then is the SDK initialised. Example: a code 200 response with func_switch 0 yields
     * status 188 with the server message; any other failure yields Result.FAILURE.
     */
    void checkQuickLoginSupport(final Callback<Void> callback) {
        HashMap<String, String> params = DeviceManager.getInstance().getParamsMap();
        params.put("state", DeviceManager.getInstance().getUser().state);
        params.put("key", "sdk_third_login_swith");
        Callback<ApiResponse> cb = new Callback<ApiResponse>() {
            @Override
            public void onResult(Result<ApiResponse> r) {
                boolean result = r.isSuccess() && r.getData().getJson().optInt("func_switch") == 1;
                if (result) {
                    initQuickLogin(callback);
                } else if (r.getCode() == 200) {
                    // The request is ok, but the quick-login has been disabled.
                    callback.onResult(new Result<>(
                            188, false, r.getMessage()));
                } else {
                    callback.onResult(Result.FAILURE);
                }
            }
        };

        HttpRequest.post().url("https://m.gamehub-api.example/openapiv2/label-index.html")
                .addBodyParams(params)
                .sendAs(ApiResponse.class, cb);
    }

    /**
     * The singleton is looked up on every call instead of being cached in a field.
     */
    private LoginManager getLoginManager() {
        return LoginManager.getInstance();
    }

    private void loginWithToken(
            final Activity activity, String username, String token) {
        // A result that needs verification goes through the same verify-and-refresh path as a
        // refresh-token login.
        Callback<OauthModel> callback = new Callback<OauthModel>() {
            @Override
            public void onResult(Result<OauthModel> r) {
                if (r.isSuccess()) {
                    handleRefreshResult(activity, r, username, token);
                } else {
                    notifyFailure(activity, r);
                }
            }
        };
        DeviceManager.getInstance().login(username, token, "", callback);
    }

    /**
     * The labels are fetched first, with action passed through to fetchLabels, and the SDK is only
     * initialised after a successful fetch. A failed fetch goes straight to the caller, and no
     * init is attempted.
     */
    void fetchLoginInfo(final Callback<QuickLoginLabels.QuickLoginConfig> callback, int action) {
        LoginSdk.getInstance().getDataStore().fetchLabels(new Callback<QuickLoginLabels.QuickLoginConfig>() {
            @Override
            public void onResult(Result<QuickLoginLabels.QuickLoginConfig> result) {
                if (result.isSuccess()) {
                    initQuickLogin(new Callback<Void>() {
                        @Override
                        public void onResult(Result<Void> response) {
                            // The combined result is built from the init response and the fetched
                            // labels config.
                            callback.onResult(new Result<>(response, result.getData()));
                        }
                    });
                } else {
                    callback.onResult(result);
                }
            }
        }, action);
    }
}
