/*
 * Web-based phone binding dialog used by the phone step. The page calls bindPhoneCallback.onResult
 * through a JavaScript interface, and the result is stored in resultCode and resultMessage. On
 * dismiss, PhoneDismissListener hands them to the flow callback. Closing without a page result
 * reports the default 55 with an empty message.
 */
package cn.m4399.operate.main.authenticate;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import androidx.annotation.Keep;

import app.ui.AbsDialog;
import cn.m4399.operate.FlowController;
import cn.m4399.operate.Logger;
import cn.m4399.operate.provider.DeviceManager;

import dialog.SupportFragment;

class PhoneAuthDialog extends SupportFragment {

    final FlowController callback;
    final AuthStep.StPhone phoneStep;
    int resultCode = 55;
    String resultMessage = "";

    PhoneAuthDialog(AuthStep.StPhone step,
                    Activity ctx,
                    String url,
                    int type,
                    AbsDialog.DialogBuilder builder,
                    FlowController callback) {
        super(ctx, url, type, builder);
        this.phoneStep = step;
        this.callback = callback;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Clears the step's guard so the phone step can start again.
        phoneStep.inProgress = false;
    }

    @Override
    protected void bindBody() {
        super.bindBody();
        webView.addJsInterface(new JsInterface(), "bindPhoneCallback");
        setOnDismissListener(new PhoneDismissListener(this));
    }

    @Keep
    class JsInterface {
        @JavascriptInterface
        public void onResult(int code, String reason) {
            Logger.debugLongFormatted("///=== Authentication after phone: %d, %s", code, reason);
            // Page code 1 leaves the dialog open. Code 2 marks the phone as bound and reports 50,
            // -2 reports 55, and any other code keeps the previous resultCode; every code except 1
            // dismisses with the page's reason.
            if (code != 1) {
                if (code == 2) { // 绑定手机成功
                    resultCode = 50;
                    DeviceManager.getInstance().getUser().phoneBound = 2;
                } else if (code == -2) {
                    resultCode = 55;
                }

                resultMessage = reason;
                dismiss();
            }
        }
    }
}
