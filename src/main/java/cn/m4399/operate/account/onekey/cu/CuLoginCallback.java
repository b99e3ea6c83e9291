/*
 * Receives the login page's result and moves its handling onto the UI thread of the activity that
 * started the login. It logs the result, then posts a LoginResultRunnable that reads the account,
 * the caller's LoginCallback and the AccountChooser held here.
 */
package cn.m4399.operate.account.onekey.cu;

import android.app.Activity;

import cn.m4399.operate.Callback;
import cn.m4399.operate.LoginCallback;
import cn.m4399.operate.AccountChooser;
import cn.m4399.operate.Logger;

import model.Result;

class CuLoginCallback implements Callback<String> {
    final CuAccountLogin account;
    final Activity activity;
    final LoginCallback loginCallback;
    final AccountChooser listener;

    @Override
    public void onResult(Result<String> rsp) {
        Logger.info("====== 3.3 Login-Cu callback: %s", rsp.isSuccess());
        Logger.debugLongFormatted("****** 3.3 Login-Cu callback: %s", rsp);

        // activity is the one passed to CuAccountLogin.login, not the login page, so the posted
        // work still runs after the page has closed.
        activity.runOnUiThread(new LoginResultRunnable(this, rsp));
    }

    CuLoginCallback(CuAccountLogin account, Activity activity,
                    LoginCallback loginCallback, AccountChooser listener) {
        this.account = account;
        this.activity = activity;
        this.loginCallback = loginCallback;
        this.listener = listener;
    }
}
