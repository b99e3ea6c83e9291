/*
 * Runs a carrier pre-login through CtAuth and keeps the parsed result in status, so later login
 * steps can reuse it. preLogin sends the request. In its callback it replaces status, reports a
 * stats event on success or a failure event holding the raw result, and then passes the raw string
 * on. ensurePreLogin skips the request while the cached status is still valid. resetStatus drops
 * the cached status before it requests again. appId stays null in reports until preLoginWithAppId
 * sets it.
 */
package cn.m4399.operate;

import cn.com.chinatelecom.account.api.CtSetting;
import cn.com.chinatelecom.account.sdk.CtAuth;
import cn.com.chinatelecom.account.sdk.ResultListener;
import app.login.Operator;
import model.Result;

/**
 * <p>
 * Description: This class is responsible for pre-login, which helps to
 * speed up login.
 */

class PreLoginManager {

    private String appId;
    // the status of current pre-login.
    private CtPreLoginStatus status = new CtPreLoginStatus();
    private final CtSetting ctSetting = new CtSetting(5000, 5000, 10000);

    /**
     * Get current pre-login result.
     *
     * @return The result of pre-login.
     */
    public PreLoginResult getPreLoginResult() {
        if (status != null) {
            return new PreLoginResult(status.resultCode, status.expiredAt, 2, "");
        }
        // Fallback for a null status. It uses code 80104, the same value PreLoginStatus uses as
        // its unset result code.
        return new PreLoginResult(80104L, 3, 3, "");
    }

    /**
     * 2.1.0 Start quick pre-login.
     *
     * @param listener The listener for capture pre-login result.
     */
    void preLogin(ResultListener listener) {
        final StatsEvent trace = new StatsEvent()
                .addFilter("tianyi", appId)
                .setAction("pre_login")
                .start();
        String simOperator = Operator.getSimOperator();
        CtAuth.getInstance().requestPreLogin(ctSetting, new ResultListener() {
            @Override
            public void onResult(String resultString) {
                // status is overwritten before any listener runs, so the listeners below read the
                // new result through status and isPreLoginValid.
                status = CtPreLoginStatus.parse(resultString);
                if (status.isValid()) {
                    trace.report();
                } else {
                    // Report failure.
                    Analytics.report(new StatsEvent()
                            .setAction("pre_login")
                            .addParam("p3rdErr", resultString)
                            .setSdk("tianyi", "4.0.0",
                                    simOperator, appId)
                            .build());
                }
                listener.onResult(resultString);
            }
        });
    }

    /**
     * 2.1.1 Check pre-login status, start if invalid.
     *
     * @param callback Notify pre-login result.
     */
    void ensurePreLogin(final Callback<CtPreLoginStatus> callback) {
        // A cached status that is still valid completes at once with a success result and sends no
        // new request.
        if (isPreLoginValid()) {
            Logger.debug("====== 2.1.0 Ct SDK use current preLogin state");
            callback.onComplete(new Result<CtPreLoginStatus>(0, true, "success"));
        } else {
            preLogin(new ResultListener() {
                @Override
                public void onResult(String resultString) {
                    Logger.info("====== 2.1.1 Ct SDK preLogin: %s", isPreLoginValid());
                    Logger.debugLongFormatted("****** 2.1.1 Ct SDK preLogin: %s", resultString);
                    // Gives back the new status's code and its validity. Validity also checks
                    // expiry again at this moment.
                    callback.onComplete(new Result<CtPreLoginStatus>(status.resultCode,
                            isPreLoginValid(), status.getOperatorType()));
                }
            });
        }
    }

    /**
     * 1.2 Start pre-login, needs appId now.
     *
     * @param callback Callback is called after pre-login ended.
     */
    void preLoginWithAppId(String appId, StatusCallback callback) {
        // Must be stored before preLogin, because the failure report built in preLogin's callback
        // reads appId.
        this.appId = appId;
        preLogin(new ResultListener() {
            @Override
            public void onResult(String resultString) {
                Logger.info("====== 1.2 Pre-Login Ct SDK: %s", isPreLoginValid());
                Logger.debugLongFormatted("****** 1.2 Pre-Login Ct SDK: %s", resultString);
                callback.onResult(status.resultCode, status.getOperatorType());
            }
        });
    }

    /**
     * 3.4 Reset pre-login status and start pre-login again.
     */
    void resetStatus(){
        // Clearing status first makes getPreLoginResult and ensurePreLogin see an unset status
        // until the new request returns; this callback only logs.
        status = new CtPreLoginStatus();
        preLogin(new ResultListener() {
            @Override
            public void onResult(String resultString) {
                Logger.info("====== 3.4: reset Ct SDK pre-login status: %s", status.isValid());
                Logger.debugLongFormatted("====== 3.4: reset Ct SDK pre-login status: %s", status);
            }
        });
    }

    private boolean isPreLoginValid() {
        return status.isValid();
    }
}
