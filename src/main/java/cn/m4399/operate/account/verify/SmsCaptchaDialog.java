/*
 * Image-captcha dialog shown before an SMS code is sent. The user types the captcha text, and the
 * dialog hands it, the phone and the session id to SmsCaptchaPresenter. The presenter answers
 * through the SmsCaptchaListener methods, which switch the captcha area between loading, image and
 * failed states, and the confirm area between button and spinner. onClick reads phone and listener
 * when confirm or cancel is tapped, so setPhone and setListener must be called before then.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.ui.AbsDialog;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.UiHelper;

/**
 * 发送短信前的图形验证码对话框。
 */
public class SmsCaptchaDialog extends AbsDialog implements View.OnClickListener,
        SmsCaptchaPresenter.SmsCaptchaListener {
    /**
     * The same session id goes to every captcha load and to the SMS send, for the dialog's whole
     * life.
     */
    private final String sessionId;
    private Button confirmButton;
    private ImageView captchaImageView;
    private TextView captchaLoadingView;
    private EditText codeEditor;
    private String phone;
    private SmsVerifyListener listener;
    private SmsCaptchaPresenter presenter;
    private View confirmLoadingView;

    public SmsCaptchaDialog(Activity activity, String sessionId) {
        super(activity, new DialogBuilder()
                .setThemeRes(ResourceHelper.styleId("m4399.Theme.Dialog.Base"))
                .setLayout(ResourceHelper.layoutId("m4399_ope_verify_sms_dialog")));
        this.sessionId = sessionId;
    }

    @Override
    protected void bindBody() {
        codeEditor = (EditText) findViewById(
                ResourceHelper.viewId("m4399_ope_sms_verify_dialog_editor")
        );
        codeEditor.setImeActionLabel(
                ResourceHelper.getString(ResourceHelper.stringId("m4399_action_confirm")),
                EditorInfo.IME_ACTION_DONE
        );
        captchaImageView = (ImageView) findViewById(
                ResourceHelper.viewId("m4399_ope_sms_verify_pic_view")
        );
        captchaLoadingView = (TextView) findViewById(
                ResourceHelper.viewId("m4399_ope_sms_verify_loading_view")
        );
        confirmButton = (Button) findViewById(
                ResourceHelper.viewId("m4399_ope_sms_verify_dialog_confirm_btn")
        );
        confirmLoadingView = findViewById(
                ResourceHelper.viewId("m4399_ope_sms_verify_dialog_confirm_loading")
        );
        // The presenter is created only here. show and onClick use it together with the views
        // found above, so both depend on bindBody having run.
        presenter = new SmsCaptchaPresenter(this);
        setOnClick(ResourceHelper.viewId("m4399_ope_sms_verify_dialog_cancel_btn"), this);
        confirmButton.setOnClickListener(this);
        // Tapping the image or the status text reloads the captcha. The text is disabled while
        // loading, so it reacts only in the failed state.
        captchaImageView.setOnClickListener(this);
        captchaLoadingView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ResourceHelper.viewId("m4399_ope_sms_verify_dialog_confirm_btn")) {
            // The button is swapped for the spinner until the presenter calls onSmsSent,
            // onSmsError or onPhoneError, and each of these brings the button back.
            showConfirmLoading();
            presenter.sendSmsCode(codeEditor.getText().toString(), phone, sessionId);
        } else if (id == ResourceHelper.viewId("m4399_ope_sms_verify_dialog_cancel_btn")) {
            this.dismiss();
            if (listener != null) {
                listener.onCancel();
            }
        } else if (id == ResourceHelper.viewId("m4399_ope_sms_verify_pic_view")
                || id == ResourceHelper.viewId("m4399_ope_sms_verify_loading_view")) {
            requestCaptcha();
        }
    }

    @Override
    public void show() {
        super.show();
        // Each show starts with an empty field and a fresh captcha request, including when the
        // dialog is shown again after being dismissed.
        codeEditor.setText("");
        requestCaptcha();
    }

    @Override
    protected void bindContent() {
    }

    private void showConfirmButton() {
        confirmLoadingView.setVisibility(View.GONE);
        confirmButton.setVisibility(View.VISIBLE);
    }

    private void requestCaptcha() {
        // The loading state is set after the request starts, and the presenter's answer replaces
        // it with the image or the failed text.
        presenter.loadCaptcha(this.sessionId);
        showCaptchaLoading();
    }

    @Override
    public void onPhoneError(String errMsg) {
        UiHelper.showToastText(errMsg);
        showConfirmButton();
        // A phone error closes the dialog without calling the listener, unlike cancel and success.
        SmsCaptchaDialog.this.dismiss();
    }

    @Override
    public void onCaptchaError(String errMsg) {
        showLoadFailed();
    }

    private void showConfirmLoading() {
        confirmLoadingView.setVisibility(View.VISIBLE);
        confirmButton.setVisibility(View.GONE);
    }

    @Override
    public void onCaptchaImage(Bitmap bitmap) {
        showCaptchaImage();
        captchaImageView.setImageBitmap(bitmap);
    }

    private void showLoadFailed() {
        captchaImageView.setVisibility(View.GONE);
        captchaLoadingView.setVisibility(View.VISIBLE);
        captchaLoadingView.setEnabled(true);
        captchaLoadingView.setText(
                ResourceHelper.stringId("m4399_ope_verify_loading_fail_text")
        );
    }

    private void showCaptchaLoading() {
        captchaImageView.setVisibility(View.GONE);
        captchaLoadingView.setVisibility(View.VISIBLE);
        captchaLoadingView.setEnabled(false);
        captchaLoadingView.setText(
                ResourceHelper.getString(ResourceHelper.stringId("m4399_ope_loading"))
        );
    }

    private void showCaptchaImage() {
        captchaImageView.setVisibility(View.VISIBLE);
        captchaLoadingView.setVisibility(View.GONE);
    }

    @Override
    public void onSmsError(String errMsg) {
        showConfirmButton();
        // A failed send fetches a new captcha and clears the typed code, so the retry uses a new
        // image. The toast is skipped when the message is empty.
        requestCaptcha();
        codeEditor.setText("");
        if (!errMsg.isEmpty()) {
            UiHelper.showToastText(errMsg);
        }
    }

    @Override
    public void onSmsSent() {
        showConfirmButton();
        if (listener != null) {
            listener.onSmsSent();
        }
        // The listener is told before the dialog closes.
        this.dismiss();
    }

    public void setListener(SmsVerifyListener listener) {
        this.listener = listener;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * onSmsSent follows a successful send, and onCancel is called only from the cancel button.
     */
    public interface SmsVerifyListener {
        void onSmsSent();

        void onCancel();
    }
}
