/*
 * Full-screen phone-binding page without a login check; the page reports its status through the
 * "bindPhoneCallback" interface into resultCode.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import cn.m4399.operate.ResourceHelper;

import dialog.SupportFragment;

import app.ui.AbsDialog;

public class BindPhoneFullScreenDialog extends SupportFragment {
    public int resultCode = -2;

    public BindPhoneFullScreenDialog(@NonNull Activity context, String url) {
        super(context, url, 2, new AbsDialog.DialogBuilder()
                .setCancelable(true)
                .setWidthRes(-1)
                .setLayout(ResourceHelper.resourceId("m4399_ope_support_fragment_html"))
                .setThemeRes(android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        );
    }

    @Override
    protected void bindBody() {
        super.bindBody();
        webView.addJsInterface(this, "bindPhoneCallback");
    }

    @Keep
    @JavascriptInterface
    public void onResult(int status, String desc) {
        // Records the status and closes; result only records it, so resultCode stays -2 when the
        // page reports nothing.
        resultCode = status;
        dismiss();
    }

    @Keep
    @JavascriptInterface
    public void result(int status, String desc) {
        resultCode = status;
    }
}
