/*
 * Runs the carrier pre-login and caches its parsed status. init must come first, because it stores
 * the key and secret that preLogin sends. preLogin answers from the cache while the status is
 * valid; otherwise it asks the login helper, replaces the status, reports statistics and calls
 * back. reset drops the cache, and getState snapshots it.
 */
package cn.m4399.operate;

import org.json.JSONObject;

import app.login.ClientConfig;
import app.login.Operator;
import model.Result;

/**
 * The China Mobile pre-login: runs it through the SDK helper and keeps its state while valid.
 */
class AuthFlow {
    private String appId;
    private String appKey;
    private PreLoginStatus status = new PreLoginStatus();

    void init(ClientConfig config, final StatusCallback callback) {
        appId = config.getCmKey();
        appKey = config.getCmSecret();
        preLogin(new Callback<PreLoginStatus>() {
            @Override
            public void onResult(Result<PreLoginStatus> result) {
                Logger.info("====== 1.2 Pre-Login Cm SDK: %s", result.isSuccess());
                callback.onResult(result.getCode(), result.getMessage());
            }
        });
    }

    /**
     * Calls back with the current state while it is valid, else runs a new pre-login.
     */
    void preLogin(final Callback<PreLoginStatus> callback) {
        // A valid cached status is returned with code 0 and makes no new request.
        if (status.isValid()) {
            callback.onResult(new Result<>(0, true, "", status));
            return;
        }
        // The trace is built before the request and reported only when the answer is valid.
        final StatsEvent trace = new StatsEvent().addFilter("cmcc", appId).setAction("pre_login").start();
        // The SIM operator is read before the request so that a failure report can carry it.
        final String sim = Operator.getSimOperator();
        CmUnionLogin.createLoginHelper().getPhoneInfo(appId, appKey, new ResultCallback() {
            @Override
            public void onResult(int code, JSONObject data) {
                // The parsed answer replaces the status even when it is invalid, so the next call
                // tries again.
                status = PreLoginStatus.parse(data);
                Logger.debugLongFormatted("****** 2.1.1 Cm SDK preLogin: %s", status);
                if (status.isValid()) {
                    trace.report();
                } else {
                    // A failed pre-login is reported with the raw answer data instead of the
                    // trace.
                    Analytics.report(new StatsEvent().setAction("pre_login")
                            .addParam("p3rdErr", String.valueOf(data))
                            .setSdk("cmcc", "5.9.3", sim, appId).build());
                }
                // The code and message given back come from the parsed status, not from the
                // helper's own code.
                callback.onResult(new Result<>(status.resultCode, status.isValid(), status.resultDesc, status));
            }
        });
    }

    void reset() {
        status = new PreLoginStatus();
    }

    PreLoginResult getState() {
        // The 3 and the empty string are passed as they stand.
        return new PreLoginResult(status.resultCode, status.expiredAt, 3, "");
    }
}
