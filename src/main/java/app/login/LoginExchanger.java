package app.login;

import cn.m4399.operate.Analytics;
import cn.m4399.operate.Callback;
import cn.m4399.operate.LoginCallback;
import cn.m4399.operate.QuickLoginResult;
import cn.m4399.operate.Logger;
import cn.m4399.operate.AccountChooser;
import cn.m4399.operate.StatsEvent;

import cn.m4399.operate.support.network.HttpRequest;

import java.util.Map;

import model.Result;

/**
 * Login data exchanger.
 */
public class LoginExchanger {
    /**
     * The credentials are used to build the trace request and are attached to failure reports.
     */
    private final String appId;
    private final String appKey;
    private final String appSecret;
    /**
     * Set through setToken before an exchange. It is read when the trace request is built and
     * again in failure reports.
     */
    private String token;

    public LoginExchanger(String appId, String appKey, String appSecret) {
        this.appId = appId;
        this.appKey = appKey;
        this.appSecret = appSecret;
    }

    /**
     * Built before the HTTP call. It is reported only when the exchange returns code 100.
     */
    private StatsEvent buildLoginRequest() {
        return new StatsEvent().addFilter(appId, token)
                .setAction("login").start();
    }

    /**
     * Ends the login first, so the caller hears of the failure, then sends a stats event tagged
     * with id.
     */
    private void notifyExchangeFailure(LoginCallback listener,
                                       Result<UserInfo> response, String id) {
        // Something went wrong
        LoginSdk.finishLogin(listener, response.getCode(), response.getMessage());

        // Report the failure
        Analytics.report(new StatsEvent().setAction(id)
                .setResult(response)
                .setSdk(appId, appKey, appSecret, token).build());
    }

    /**
     * Exchange the request params for login info.
     *
     * @param channelName Url of the exchange api.
     * @param args        Request body params.
     * @param callback    Invoked when got login info.
     */
    public void exchangeMultiLogin(final String channelName,
                                   Map<String, String> args, LoginCallback callback) {

        // This variant takes only code 100 as a login. A successful 100001 (several accounts)
        // still ends as a failure, because there is nothing to negotiate with.
        final StatsEvent request = buildLoginRequest();
        HttpRequest.post().url(channelName).addBodyParams(args)
                .sendAs(UserInfo.class, new Callback<UserInfo>() {

                    @Override
                    public void onFinished(Result<UserInfo> response) {
                        Logger.debugLongFormatted("****** 4.1 Login-Exchange token: %s",
                                response);
                        Logger.info("====== 4.1 Login-Exchange token: %s", response.isSuccess());

                        if (!response.isSuccess()) {
                            notifyExchangeFailure(callback, response, "multi_login");
                            return;
                        }
                        UserInfo user = response.getData();
                        if (response.getCode() == 100) {
                            request.report();
                            // Success calls the callback directly rather than finishLogin. The
                            // stored listener and the config loader state stay as they are.
                            callback.onLoginResult(0L, response.getMessage(),
                                    QuickLoginResult.from(user));
                            return;
                        }
                        // Something went wrong
                        notifyExchangeFailure(callback, response, "multi_login");
                    }
                });
    }

    /**
     * Exchange the request params for login info, negotiating when several accounts are found.
     *
     * @param channelName Url of the exchange api.
     * @param args        Request body params.
     * @param callback    Invoked when got login info.
     * @param negotiation Invoked when negotiate with user to login.
     */
    public void exchangeLogin(final String channelName,
                              Map<String, String> args,
                              LoginCallback callback,
                              final AccountChooser negotiation) {
        // Unlike exchangeMultiLogin, a 100001 response hands the phone and accounts to
        // negotiation. The login callback is not called in that case.
        final StatsEvent request = buildLoginRequest();
        HttpRequest.post().url(channelName).addBodyParams(args)
                .sendAs(UserInfo.class, new Callback<UserInfo>() {

                    @Override
                    public void onFinished(Result<UserInfo> response) {
                        Logger.debugLongFormatted("****** 4.0 Login-Exchange token: %s",
                                response);
                        Logger.info("====== 4.0 Login-Exchange token: %s", response.isSuccess());

                        if (!response.isSuccess()) {
                            notifyExchangeFailure(callback, response, "login");
                            return;
                        }

                        UserInfo user = response.getData();
                        if (response.getCode() == 100) {
                            request.report();
                            callback.onLoginResult(0L, response.getMessage(),
                                    QuickLoginResult.from(user));
                        } else {
                            // Code 100001: let the user pick one of the accounts.
                            negotiation.onChoose(user.phone, user.accountList);
                        }
                    }
                });
    }

    /**
     * Set the token used in login requests.
     *
     * @param token Login token
     */
    public void setToken(String token) {
        this.token = token;
    }
}
