/*
 * Base for full-screen verification dialogs that report their outcome through a shared Callback of
 * VerifyParams. The constructor sets the width to -1 and a full-screen theme on the builder before
 * passing it to AbsDialog. bindBody fits the dialog to the display cutout and adds a titled
 * navigation bar whose return button cancels the verification.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.view.View;

import androidx.annotation.NonNull;

import app.ui.AbsDialog;
import app.ui.NavigationBar;
import cn.m4399.operate.Callback;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.CutoutInfo;
import model.Result;

/**
 * 安全认证
 */
abstract class BaseVerifyDialog extends AbsDialog {
    protected final Callback<VerifyParams> callback;

    public BaseVerifyDialog(@NonNull Activity context, DialogBuilder builder, Callback<VerifyParams> callback) {
        super(context, builder.setWidthRes(-1)
                .setThemeRes(android.R.style.Theme_Black_NoTitleBar_Fullscreen));
        this.callback = callback;
        setOwnerActivity(context);
    }

    @Override
    protected void bindContent() {

    }

    @Override
    protected void bindBody() {
        CutoutInfo.adjustDialog(this);
        new NavigationBar(findViewById(ResourceHelper.getId("m4399_ope_fragment_container")))
                .setTitle(ResourceHelper.getString("m4399_ope_verify_dialog_title"))
                .setReturnListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Calling AbsDialog's dismiss directly skips any dismiss override in a
                        // subclass. The callback then gets a failed result with code 3 and the
                        // cancelled text.
                        BaseVerifyDialog.super.dismiss();
                        callback.onResult(new Result<VerifyParams>(3,
                                false,
                                ResourceHelper.getString("m4399_ope_verify_cancelled")));
                    }
                });
    }
}
