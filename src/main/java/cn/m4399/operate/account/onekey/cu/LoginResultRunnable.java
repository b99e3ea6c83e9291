/*
 * Handles a login page result on the UI thread. On success it stores the returned access code as
 * the account's accessToken, and builds extra parameters: a confirm action when needConfirm is
 * set, plus the page config's extras. It signs these with an empty user name and hands them to
 * loginFlow.exchangeLogin with the caller's callbacks. On failure it ends the login with the
 * page's code and message. In both cases it then resets the pre-login and clears the account's
 * loginCallback, so the next login starts a new pre-login and page.
 */
package cn.m4399.operate.account.onekey.cu;

import app.login.LoginSdk;

import model.RequestParams;
import model.Result;

class LoginResultRunnable implements Runnable {
    final CuLoginCallback callback;
    final Result<String> result;

    @Override
    public void run() {
        if (result.isSuccess()) {
            // Must happen before addSignedParams, which reads accessToken when it signs.
            callback.account.accessToken = result.getData();
            RequestParams extra = new RequestParams();
            if (callback.account.needConfirm) {
                extra.add("action", "confirm_login");
            }
            extra.putAll(callback.account.uiConfig.getExtraParams());

            // Posts to the apiUrl captured when this login's pre-login succeeded.
            callback.account.loginFlow.exchangeLogin(callback.account.apiUrl,
                    callback.account.addSignedParams("", extra),
                    callback.loginCallback,
                    callback.listener);
        } else {
            LoginSdk.finishLogin(callback.loginCallback, result.getCode(), result.getMsg());
        }

        // Reset the pre-login state once it has been used.
        callback.account.preLoginHelper.reset();
        // If CuLoginActivity is opened again without startLoginActivity, it reads this null and
        // only shows a toast on its result.
        callback.account.loginCallback = null;
    }

    LoginResultRunnable(CuLoginCallback callback, Result<String> result) {
        this.callback = callback;
        this.result = result;
    }
}
