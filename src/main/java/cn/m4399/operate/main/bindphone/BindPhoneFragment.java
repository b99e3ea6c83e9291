/*
 * Hosts a web page for binding a phone and reports its outcome, when the fragment is destroyed, to
 * the bind-phone callback held by DeviceManager. The page calls result or onResult through the
 * registered bridge to store a code and message. onDestroy maps that code and restores the session
 * state that onViewCreated overrode.
 */
package cn.m4399.operate.main.bindphone;

import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.m4399.operate.FlowController;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.provider.DeviceManager;

import dialog.TranslucentFragment;

public class BindPhoneFragment extends TranslucentFragment {
    /**
     * -2 marks that the page never reported a result, so onDestroy reports a cancel.
     */
    private int finishCode = -2;
    private String finishMsg = ResourceHelper.getString(
            ResourceHelper.getStringId("m4399_ope_bind_phone_cancel_bind"));

    @Override
    public void onDestroy() {
        FlowController fc = DeviceManager.getInstance().getBindPhoneCallback();
        // -2 becomes 1 with the cancel message, page codes 1 and 2 both become 0, and any other
        // code passes through unchanged.
        if (finishCode == -2) {
            fc.onResult(1, finishMsg);
        } else if (finishCode == 1
                || finishCode == 2) {
            fc.onResult(0, finishMsg);
        } else {
            fc.onResult(finishCode, finishMsg);
        }

        // Restore to normal
        setState(OperateCore.getInstance().getSession().getState());
        super.onDestroy();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        jsBridge.register(this, "bindPhoneCallback");
        setState(1);
        super.onViewCreated(view, savedInstanceState);
    }

    @Keep
    @JavascriptInterface
    public void result(int code, String msg) {
        finishCode = code;
        finishMsg = msg;
    }

    @Keep
    @JavascriptInterface
    public void onResult(int code, String msg) {
        finishCode = code;
        finishMsg = msg;
        // Unlike result, this also closes the host, so onDestroy delivers the values just stored.
        finishActivity();
    }
}
