/*
 * Shows a dialog with a styled title and body and, when both a confirm label and a bind URL are
 * given, a button that opens a full-screen bind-phone page at that URL. When that page closes with
 * result code 1 or 2, the caller's callback receives Result.SUCCESS and this dialog dismisses.
 * While it is bound, the dialog observes DeviceManager and closes itself on any UserModel change.
 * The observer is added at the end of bindBody and removed in dismiss, so it is registered only
 * while the dialog is up.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;

import app.ui.AbsDialog;
import cn.m4399.operate.Callback;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.extension.person.BindPhoneFullScreenDialog;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.UserModel;
import model.Result;

import java.util.Observable;
import java.util.Observer;

/**
 * 优惠券认证弹窗类。
 */
public class CouponVerifyDialog extends AbsDialog implements Observer {

    private final String title;
    private final String content;
    private final String bindUrl;
    private final String confirmText;
    private final Callback<Void> resultCallback;
    /**
     * Chooses between VISIBLE and INVISIBLE for the close icon; INVISIBLE keeps the icon's layout
     * space.
     */
    private final boolean closeVisible;
    /**
     * Time in milliseconds of the last accepted confirm tap; it starts at 0, so the first tap
     * always passes the 2000 ms check.
     */
    private long lastClickTime;

    public CouponVerifyDialog(@NonNull final Activity activity,
                              final String title,
                              final String content,
                              final String confirmText,
                              final String bindUrl,
                              final boolean closeVisible,
                              final Callback<Void> resultCallback) {
        super(activity, new DialogBuilder()
                .setLayout(ResourceHelper.layoutId("m4399_ope_coupon_verify_dialog"))
                .setCancelable(true)
                .setWidthRes(ResourceHelper.dimen("m4399_ope_dialog_width_304")));
        // Back can still cancel the dialog through setCancelable(true) above, but a touch outside
        // cannot.
        setCanceledOnTouchOutside(false);
        // Stored so the confirm handler can pass getOwnerActivity() to the bind-phone dialog.
        setOwnerActivity(activity);
        this.title = title;
        this.content = content;
        this.confirmText = confirmText;
        this.bindUrl = bindUrl;
        this.closeVisible = closeVisible;
        this.resultCallback = resultCallback;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // 取消监听用户状态变化。
        DeviceManager.getInstance().removeObserver(this);
    }

    /**
     * Left empty; all views are wired in bindBody.
     */
    @Override
    protected void bindContent() {

    }

    @Override
    protected void bindBody() {
        final View closeIcon = findViewById(ResourceHelper.viewId("m4399_ope_id_iv_close"));
        closeIcon.setVisibility(closeVisible ? View.VISIBLE : View.INVISIBLE);
        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // 优惠券认证相关
        final AlignTextView atvTitle = (AlignTextView) findViewById(ResourceHelper.viewId("m4399_ope_id_atv_coupon_verify_title"));
        final AlignTextView atvContent = (AlignTextView) findViewById(ResourceHelper.viewId("m4399_ope_id_atv_coupon_verify_content"));
        final Button btnConfirm = (Button) findViewById(ResourceHelper.viewId("m4399_ope_id_btn_coupon_verify_confirm"));

        atvTitle.setStyledText(title, ResourceHelper.color("m4399_ope_color_333333"),
                4.5f, 16);
        atvContent.setStyledText(content, ResourceHelper.color("m4399_ope_color_666666"),
                2.0f, 14);

        // If either value is missing, the button is removed with GONE and gets no handler, so the
        // dialog then closes only through the icon, back or a user change.
        if (TextUtils.isEmpty(confirmText) || TextUtils.isEmpty(bindUrl)) {
            btnConfirm.setVisibility(View.GONE);
        } else {
            btnConfirm.setText(confirmText);
            btnConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 防抖动
                    long currentTimeMillis = System.currentTimeMillis();
                    // Example: a tap at 10000 ms sets lastClickTime; a tap at 11500 ms is dropped
                    // because 1500 < 2000, and a tap at 12000 ms opens another page.
                    if (currentTimeMillis - lastClickTime < 2000) {
                        return;
                    }
                    lastClickTime = currentTimeMillis;

                    BindPhoneFullScreenDialog bindPhoneFullScreenDialog =
                            new BindPhoneFullScreenDialog(getOwnerActivity(), bindUrl);

                    bindPhoneFullScreenDialog.setOnDismissListener(new OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            int resultCode = bindPhoneFullScreenDialog.resultCode;
                            // Any other result code leaves this dialog open and the callback
                            // unfired, so the user can tap confirm again.
                            if (resultCode == 1 || resultCode == 2) {
                                resultCallback.onFinished(Result.SUCCESS);
                                dismiss();
                            }
                        }
                    });
                    bindPhoneFullScreenDialog.show();
                }
            });
        }

        // 监听用户状态变化。
        DeviceManager.getInstance().addObserver(this);
    }

    /**
     * Called through DeviceManager's Observable after the registration made in bindBody.
     */
    @Override
    public void update(Observable o, Object arg) {
        // Arguments of other types are ignored; the isShowing check avoids a second dismiss when
        // the dialog is already closed.
        if (arg instanceof UserModel) { // 用户信息发生变化
            // 只在自身显示的时候处理
            if (isShowing()) {
                dismiss();
            }
        }
    }
}
