/*
 * Shows a phone-binding web page in a dialog and checks the login with an OAuth request. Through
 * the "bindPhoneCallback" interface the page's status is recorded in resultCode for the caller to
 * read.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import cn.m4399.operate.Callback;
import cn.m4399.operate.OauthRequester;
import cn.m4399.operate.UiHelper;
import cn.m4399.operate.account.AccountFlow;
import cn.m4399.operate.account.OauthModel;
import cn.m4399.operate.provider.DeviceManager;

import app.dialog2.ViceDialog;
import app.ui.AbsDialog;

import model.Result;

public class BindPhoneDialog extends ViceDialog {
    /**
     * Stays -2 until the page calls onResult or result.
     */
    public int resultCode = -2;

    public BindPhoneDialog(
            @NonNull Activity context,
            String title, String url, boolean cancelable) {
        super(context, url, new AbsDialog.DialogBuilder().setTitle(title), cancelable);
    }

    @Override
    protected void bindBody() {
        super.bindBody();
        // A missing or logged-out model closes the dialog; codes 606 to 609 get an error dialog,
        // any other code a toast. A logged-in result leaves the page open.
        OauthRequester.requestOauth(new Callback<OauthModel>() {
            @Override
            public void onCallback(Result<OauthModel> res) {
                OauthModel oauth = res.getData();
                if (oauth == null || !oauth.isLoggedIn()) {
                    dismiss();
                    if (res.getCode() == 606
                            || res.getCode() == 607
                            || res.getCode() == 608
                            || res.getCode() == 609) {
                        AccountFlow.showErrorMessage(DeviceManager
                                .getInstance()
                                .getActivity(), res.getCode(), res.getMessage());
                    } else {
                        UiHelper.showToastText(res.getMessage());
                    }
                }
            }
        });
        webView.addJsInterface(this, "bindPhoneCallback");
    }

    @Keep
    @JavascriptInterface
    public void onResult(int status, String desc) {
        // onResult records the status and closes the dialog, while result only records it and
        // keeps the page showing.
        resultCode = status;
        dismiss();
    }

    @Keep
    @JavascriptInterface
    public void result(int status, String desc) {
        resultCode = status;
    }
}
