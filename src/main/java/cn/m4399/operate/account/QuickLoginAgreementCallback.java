/*
 * Handles the login-label answer for quick login. A parsed agreement opens AgreementDialog with a
 * QuickLoginConfirmCallback, a failed parse with code 200 goes directly to
 * LoginManager.switchAccount, and any other failure is reported as code 24 carrying the server
 * message.
 */
package cn.m4399.operate.account;

import android.app.Activity;

import cn.m4399.operate.Callback;

import model.Result;

class QuickLoginAgreementCallback implements Callback<AgreementInfo> {
    final Activity activity;
    final int requestCode;
    final Callback callback;

    QuickLoginAgreementCallback(Activity activity, int requestCode, Callback callback) {
        this.activity = activity;
        this.requestCode = requestCode;
        this.callback = callback;
    }

    @Override
    public void onResult(Result<AgreementInfo> result) {
        if (result.isSuccess()) {
            new AgreementDialog(activity, result.getData(), new QuickLoginConfirmCallback(this))
                    .show();
        } else {
            if (result.getCode() == 200) {
                // This branch is the only difference from LoginAgreementCallback: it calls
                // switchAccount instead of login.
                LoginManager.getInstance().switchAccount(activity, requestCode, callback);
            } else {
                callback.onResult(new Result<>(
                        24,
                        false,
                        result.getMessage()));
            }
        }
    }
}
