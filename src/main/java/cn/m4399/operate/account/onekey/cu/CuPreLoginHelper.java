/*
 * Runs and caches the operator pre-login. preLogin calls the SDK's OAuth manager, stores the reply
 * as preLoginStatus and reports stats. When needPhoneCheck is set, it chains a server phone check
 * that fills the newer flag or replaces the status on failure. Listeners get only the status text;
 * callers read the stored fields afterwards. setup must run first, since it stores appId and
 * needPhoneCheck. fetchPreLogin reuses a status that is still valid, and reset swaps in a default
 * status that is never valid, so the next fetch starts a new pre-login.
 */
package cn.m4399.operate.account.onekey.cu;

import app.login.ClientConfig;
import app.login.ConfigUrls;
import app.login.LoginSdk;
import app.login.Operator;

import cn.com.chinatelecom.account.sdk.ResultListener;
import cn.m4399.operate.Callback;
import cn.m4399.operate.Logger;
import cn.m4399.operate.PreLoginResult;
import cn.m4399.operate.StatsEvent;
import cn.m4399.operate.SdkInfo;
import cn.m4399.operate.StatusCallback;
import cn.m4399.operate.Analytics;

import cn.m4399.operate.ViewInflater;
import cn.m4399.operate.support.network.HttpRequest;

import model.Result;

import com.sdk.base.api.CallBack;
import com.sdk.mobile.manager.login.cucc.UiOauthManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Manages the pre-login flow.
 */
class CuPreLoginHelper {
    private String appId;
    private boolean needPhoneCheck;
    /**
     * Null until the first SDK reply. It is then replaced by each pre-login reply, by a failed
     * phone check and by reset.
     */
    private CuPreLoginStatus preLoginStatus;

    /**
     * To pre-login cu.
     *
     * @param listener The result callback
     */
    private void preLogin(final ResultListener listener) {
        // Timed event that is reported only when the pre-login (and the phone check, if needed)
        // succeeds; failures send separate error events instead.
        final StatsEvent builder = new StatsEvent()
                .addFilter("unicom", appId)
                .setAction("pre_login")
                .start();
        // Read before the asynchronous call so that both error reports carry the SIM operator.
        final String simMNC = Operator.getSimOperator();
        UiOauthManager.getInstance(ViewInflater.getContext()).login(10000, new CallBack<Object>() {
            @Override
            public void onSuccess(int code, String msg, int status, Object response, String seq) {
                // fromResponse parses the masked number, the access code and the expiry; the
                // status is valid only with code 0 and an expiry still in the future.
                preLoginStatus = CuPreLoginStatus.fromResponse(code, msg, status, seq, response);

                if (preLoginStatus.isValid()) {
                    builder.report();
                    // With the phone check on, the listener is called only after the check
                    // completes, so the status it gets includes newer.
                    if (needPhoneCheck) {
                        checkPhone(simMNC, listener);
                    } else {
                        listener.onResult(preLoginStatus.toString());
                    }
                } else {
                    Analytics.report(new StatsEvent()
                            .setAction("pre_login")
                            .addParam("p3rdErr", preLoginStatus.toJson())
                            .setSdk("unicom", "4.0.4.2", simMNC, appId)
                            .build());
                    listener.onResult(preLoginStatus.toString());
                }
            }

            @Override
            public void onFailed(int code, int status, String msg, String seq) {
                preLoginStatus = new CuPreLoginStatus(code, msg, status, seq);
                Analytics.report(new StatsEvent()
                        .setAction("pre_login")
                        .addParam("p3rdErr", preLoginStatus.toJson())
                        .setSdk("unicom", "4.0.4.2", simMNC, appId)
                        .build());

                listener.onResult(preLoginStatus.toString());
            }
        });
    }

    /**
     * Builds the same signed fields as CuAccountLogin.addSignedParams, with three differences: it
     * adds action=check, uses the pre-login access code as the token, and leaves the user name
     * empty. It posts them to the same passport URL that login uses.
     */
    private void checkPhone(final String simMNC, final ResultListener listener) {
        Map<String, String> params = new HashMap<>();
        params.put("action", "check");
        String token = preLoginStatus.accessCode;
        params.put("accessToken", token);
        String clientId = LoginSdk.getInstance().getClientId();
        params.put("clientId", clientId);
        String packageName = SdkInfo.getPackageName();
        params.put("packageName", packageName);
        String service = Operator.getCurrentProviderName();
        params.put("service", service);
        params.put("username", "");
        // Sign over the access code, client, package, service and an empty user name.
        String sign = ConfigUrls.sign(token, clientId, packageName, service, "");
        params.put("sign", sign);

        final StatsEvent builder = new StatsEvent()
                .addFilter("unicom", appId)
                .setAction("check_phone")
                .start();

        HttpRequest.post().url(ClientConfig.getUnicomPassportUrl())
                .addBodyParams(params).sendAs(CuCheckPhoneResult.class,
                new Callback<CuCheckPhoneResult>() {
                    @Override
                    public void onResult(Result<CuCheckPhoneResult> rsp) {
                        // Success keeps the current status, still valid, and only copies newer
                        // into it.
                        if (rsp.isSuccess()) {
                            builder.report();
                            CuCheckPhoneResult data = rsp.getData();
                            preLoginStatus.newer = data.newer;
                        } else {
                            Analytics.report(new StatsEvent()
                                    .setAction("check_phone")
                                    .setResult(rsp)
                                    .setSdk("unicom", "4.0.4.2", simMNC, appId)
                                    .build());
                            // A failed check replaces the status with one built from the HTTP
                            // result. Its expireTime is 0, so isValid is false even if the code is
                            // 0, and fetchPreLogin will run the SDK again.
                            preLoginStatus = new CuPreLoginStatus(rsp);
                        }

                        listener.onResult(preLoginStatus.toString());
                    }
                });
    }

    /**
     * Fetches the pre-login state, reusing the current one while it is valid.
     *
     * @param callback The pre-login result.
     */
    void fetchPreLogin(final Callback<CuPreLoginStatus> callback) {
        // A valid cached status skips the SDK, and the callback gets a plain success (code 0) rather than
        // the stored code.
        if (isPreLoginValid()) {
            Logger.debug("====== 2.1.0 CU SDK use current preLogin state");
            callback.onResult(new Result<CuPreLoginStatus>(0, true, "success"));
            return;
        }

        // After a fresh run, the result is built from the stored code, validity and message; both
        // paths pass no status object as data.
        preLogin(new ResultListener() {
            @Override
            public void onResult(String result) {
                Logger.info("====== 2.1.1 CU SDK preLogin: %s", isPreLoginValid());
                Logger.debugLongFormatted("****** 2.1.1 CU SDK preLogin: %s", result);

                callback.onResult(new Result<>(preLoginStatus.code,
                        preLoginStatus.isValid(), preLoginStatus.msg));
            }
        });
    }

    /**
     * Stores the configuration and starts the pre-login.
     */
    void setup(String appId, boolean check, final StatusCallback callback) {
        // Must run before any fetchPreLogin, because preLogin and checkPhone use appId and
        // needPhoneCheck for stats and the check decision.
        this.appId = appId;
        needPhoneCheck = check;
        preLogin(new ResultListener() {
            @Override
            public void onResult(String result) {
                Logger.info("====== 1.2 Pre-Login CU SDK: %s", isPreLoginValid());
                Logger.debugLongFormatted("****** 1.2 Pre-Login CU SDK: %s", result);

                // Passes the stored code as it is; code 0 here does not mean the status is still
                // unexpired.
                callback.onResult(preLoginStatus.code, preLoginStatus.msg);
            }
        });
    }

    /**
     * With no status yet, a fixed fallback result is returned. After reset the first branch is
     * used instead, giving code 80104 and a null masked number.
     */
    PreLoginResult getPreLoginResult() {
        return preLoginStatus != null ?
                new PreLoginResult(preLoginStatus.code, "CU", 1,
                        preLoginStatus.fakeMobile, preLoginStatus.newer) :
                new PreLoginResult(80104L, 3, 3, "");
    }

    private boolean isPreLoginValid() {
        return preLoginStatus != null && preLoginStatus.isValid();
    }

    String getAccessCode() {
        // Empty only before the first reply; after reset the field itself is null, so null is
        // returned.
        return preLoginStatus != null ? preLoginStatus.accessCode : "";
    }

    String getFakeMobile() {
        return preLoginStatus != null ? preLoginStatus.fakeMobile : "";
    }

    /**
     * The default status has code 80104, so isPreLoginValid is false and the next fetchPreLogin
     * goes back to the SDK.
     */
    void reset() {
        preLoginStatus = new CuPreLoginStatus();
    }
}
