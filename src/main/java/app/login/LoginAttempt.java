/*
 * Carries the arguments of one login call through the asynchronous config load. LoginSdk.login
 * passes it to the config loader as the callback. A failed load ends the login with the loader's
 * code and message. A successful load asks the service selector for a provider and passes a
 * LoginServiceCallback, which reads these fields to start the provider's login.
 */
package app.login;

import android.app.Activity;

import cn.m4399.operate.Callback;
import cn.m4399.operate.LoginCallback;
import cn.m4399.operate.AuthPageConfig;
import cn.m4399.operate.AccountChooser;

import model.Result;

class LoginAttempt implements Callback<ClientConfig> {
    final LoginSdk loginSdk;
    final LoginCallback callback;
    final Activity activity;
    final AuthPageConfig options;
    final AccountChooser negotiation;

    @Override
    public void onFinished(Result<ClientConfig> result) {
        if (!result.isSuccess()) {
            LoginSdk.finishLogin(this.callback, result.getCode(), result.getMessage());
        } else {
            loginSdk.serviceSelector
                    .selectService(result.getData(),
                            new LoginServiceCallback(this, result));
        }
    }

    LoginAttempt(LoginSdk loginSdk, LoginCallback callback,
                 Activity activity, AuthPageConfig options,
                 AccountChooser negotiation) {
        this.loginSdk = loginSdk;
        this.callback = callback;
        this.activity = activity;
        this.options = options;
        this.negotiation = negotiation;
    }
}
