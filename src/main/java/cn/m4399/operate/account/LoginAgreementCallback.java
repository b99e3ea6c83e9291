/*
 * Handles the login-label answer for a normal login. A parsed agreement opens AgreementDialog with
 * a LoginConfirmCallback, and a failed parse with code 200 skips the dialog and calls
 * LoginManager.login. Any other failure reports code 24 with the server's message.
 */
package cn.m4399.operate.account;

import android.app.Activity;

import cn.m4399.operate.Callback;

import model.Result;

class LoginAgreementCallback implements Callback<AgreementInfo> {
    final Activity activity;
    final int requestCode;
    /**
     * Raw Callback; AccountFlow.login supplies a Callback<UserModel>, and code-24 failures are
     * delivered to it.
     */
    final Callback callback;

    LoginAgreementCallback(Activity activity, int requestCode, Callback callback) {
        this.activity = activity;
        this.requestCode = requestCode;
        this.callback = callback;
    }

    @Override
    public void onResult(Result<AgreementInfo> result) {
        if (result.isSuccess()) {
            new AgreementDialog(activity, result.getData(), new LoginConfirmCallback(this))
                    .show();
        } else {
            if (result.getCode() == 200) {
                LoginManager.getInstance().login(activity, requestCode, callback);
            } else {
                callback.onResult(new Result<>(
                        24,
                        false,
                        result.getMessage()));
            }
        }
    }
}
