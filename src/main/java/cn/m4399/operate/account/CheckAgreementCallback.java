/*
 * Receives the login-label answer for a checked login. A parsed agreement is shown in
 * AgreementDialog with a CheckConfirmCallback that reads this object's fields. A failed parse with
 * code 200 goes straight to LoginManager.switchUser, and any other failure reports code 24 with
 * the server message to the login callback.
 */
package cn.m4399.operate.account;

import android.app.Activity;

import cn.m4399.operate.Callback;

import model.Result;

class CheckAgreementCallback implements Callback<AgreementInfo> {
    final Activity activity;
    final int requestCode;
    final Callback callback;
    /**
     * Passed on to switchUser unchanged; this class never calls it itself.
     */
    final Callback dismissCallback;

    CheckAgreementCallback(Activity activity, int requestCode, Callback callback,
            Callback dismissCallback) {
        this.activity = activity;
        this.requestCode = requestCode;
        this.callback = callback;
        this.dismissCallback = dismissCallback;
    }

    @Override
    public void onResult(Result<AgreementInfo> result) {
        if (result.isSuccess()) {
            new AgreementDialog(activity, result.getData(), new CheckConfirmCallback(this))
                    .show();
        } else {
            if (result.getCode() == 200) {
                LoginManager.getInstance()
                        .switchUser(activity, requestCode, callback, dismissCallback);
            } else {
                callback.onResult(new Result<>(
                        24,
                        false,
                        result.getMessage()));
            }
        }
    }
}
