/*
 * Shows an account-cancellation web page in a dialog after an OAuth login check. It exposes
 * "AppBridge" methods for reading the stored login type, logging out and closing. A missing or
 * logged-out model closes the dialog, with an error dialog for codes 606 to 609 and a toast
 * otherwise.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import cn.m4399.operate.Callback;
import cn.m4399.operate.OauthRequester;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.UiHelper;
import cn.m4399.operate.UserCenterUtils;
import cn.m4399.operate.account.AccountFlow;
import cn.m4399.operate.account.OauthModel;
import cn.m4399.operate.extension.index.DialogWindowHelper;
import cn.m4399.operate.provider.DeviceManager;

import app.dialog2.ViceDialog;
import app.ui.AbsDialog;

import model.Result;

public class CancelAccountHtmlDialog extends ViceDialog {
    public CancelAccountHtmlDialog(
            @NonNull Activity context,
            String title, String url,
            boolean cancelable) {
        super(context, url, new AbsDialog.DialogBuilder().setTitle(title), cancelable);
    }

    @Override
    protected void bindBody() {
        super.bindBody();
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
        webView.addJsInterface(this, "AppBridge");
    }

    @Keep
    @JavascriptInterface
    public String getLoginType() {
        // Falls back to "4399" when no login type is stored.
        return Prefs.getString("key_login_type", "4399");
    }

    @Keep
    @JavascriptInterface
    public void logout() {
        // JavaScript interface calls arrive on a WebView background thread, so the loading flag
        // and the close broadcast are posted to the UI thread of the owner activity.
        getOwnerActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AccountFlow.setLoading(true);
                UserCenterUtils.sendCloseBroadcast(DeviceManager
                        .getInstance()
                        .getActivity());
            }
        });
    }

    @Keep
    @JavascriptInterface
    public void finish(boolean success) {
        // A successful cancellation sends the close broadcasts through DialogWindowHelper to the
        // windows that listen for them; a failed one closes only this dialog.
        if (success) {
            DialogWindowHelper.sendCloseBroadcasts(DeviceManager
                    .getInstance()
                    .getActivity());
        } else {
            dismiss();
        }
    }
}
