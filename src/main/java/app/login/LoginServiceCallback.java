/*
 * Finishes one login attempt after provider selection. A nonzero code or a missing provider goes
 * straight to the caller's callback. Otherwise the callback becomes the SDK's listener, and the
 * chosen provider's login starts with the attempt's arguments and loaded config.
 */
package app.login;

import cn.m4399.operate.LoginProvider;

import model.Result;

class LoginServiceCallback implements ServiceSelector.SelectionCallback {
    final LoginAttempt attempt;
    final Result<ClientConfig> result;

    @Override
    public void onSelected(long code, String message,
                           LoginProvider service) {
        if (code != 0 || service == null) {
            attempt.callback.onLoginResult(code, message, null);
            return;
        }

        // Set before the provider's login starts, so account choices and finishLogin can reach
        // this callback.
        attempt.loginSdk.listener = attempt.callback;
        service.login(attempt.activity, this.result.getData(),
                attempt.options, attempt.callback, attempt.negotiation);
    }

    LoginServiceCallback(LoginAttempt loginAttempt, Result<ClientConfig> result) {
        this.attempt = loginAttempt;
        this.result = result;
    }
}
