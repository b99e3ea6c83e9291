/*
 * Collects a phone number of exactly 11 characters and a numeric code of up to six digits, and
 * hands sending and checking to a SmsVerifier created in bindBody. It reacts to callbacks from
 * that verifier and from the captcha dialog. A sent code starts a 60-second countdown that swaps
 * the send button for a timer text, and a captcha request opens SmsCaptchaDialog for the entered
 * phone. Success reports the params through the callback and closes the dialog, whose dismiss
 * listener stops the timer, closes the child dialogs and detaches the watchers. bindBody must run
 * before any click or callback, because the views and smsVerifier are only assigned there.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.ui.MessageDialog;
import app.ui.ProgressDialog;
import cn.m4399.operate.Callback;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.SimpleTextWatcher;
import cn.m4399.operate.UiHelper;
import model.Result;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 手机短信验证对话框。
 */
class SmsVerifyDialog extends BaseVerifyDialog implements View.OnClickListener, SmsCaptchaDialog.SmsVerifyListener, SmsVerifier.VerifyCallback {
    private final String account;
    /**
     * Counts down 60 seconds in one-second ticks. Each tick shows the whole seconds left,
     * truncated, so 59,600 ms remaining displays 59.
     */
    private final CountDownTimer countDownTimer = new CountDownTimer(60 * 1000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            String text = ResourceHelper.format(
                    ResourceHelper.getString("m4399_ope_verify_sms_down_timer_text"),
                    millisUntilFinished / 1000);
            timerText.setText(text);
        }

        @Override
        public void onFinish() {
            // When the countdown ends, the timer text is hidden and the send button comes back so
            // another code can be requested.
            timerText.setVisibility(View.GONE);
            mSendCodeBtn.setVisibility(View.VISIBLE);
        }
    };
    private final ProgressDialog loadingDialog;
    private final SmsCaptchaDialog captchaDialog;
    /**
     * These views stay null until bindBody looks them up.
     */
    private EditText et_sms_phone_number, et_sms_code;
    private Button mSendCodeBtn;
    private TextView timerText;
    private Button mSubmitBtn;

    /**
     * Submit is enabled only while the phone has exactly 11 characters and the code is non-empty.
     * Both watchers check both fields, so the button state is right whichever field is edited
     * last.
     */
    private final TextWatcher phoneWatcher = new SimpleTextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {
            mSubmitBtn.setEnabled(s.toString().length() == 11 && !et_sms_code.getText().toString().isEmpty());
        }
    };
    private final TextWatcher codeWatcher = new SimpleTextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {
            mSubmitBtn.setEnabled(!s.toString().isEmpty() && et_sms_phone_number.getText().toString().length() == 11);
        }
    };

    /**
     * Assigned in bindBody rather than in the constructor, so the click handlers depend on
     * bindBody having run.
     */
    private SmsVerifier smsVerifier;

    public SmsVerifyDialog(@NonNull Activity context, String account, Callback<VerifyParams> callback) {
        super(context,
                new DialogBuilder().setLayout(ResourceHelper.getLayout("m4399_ope_verify_sms_fragment")),
                callback);
        // Lets showErrorDialog find the activity to finish through getOwnerActivity.
        setOwnerActivity(context);

        loadingDialog = new ProgressDialog(context, ResourceHelper.getString("m4399_ope_loading"));
        captchaDialog = new SmsCaptchaDialog(context, account);
        this.account = account;
    }

    // 提交验证码
    private void submitSmsCode() {
        String code = et_sms_code.getText().toString();
        String phone = et_sms_phone_number.getText().toString();
        // The phone is checked before the code, so when both are invalid only the phone toast
        // appears.
        if (phone.length() != 11) {
            UiHelper.showToastText(ResourceHelper.getString("m4399_ope_verify_sms_phone_number_err_text"));
            return;
        }
        if (code.isEmpty()) {
            UiHelper.showToastText(ResourceHelper.getString("m4399_ope_verify_sms_code_err_text"));
            return;
        }
        smsVerifier.verifySmsCode(code, phone);
    }

    private void showCaptchaDialog() {
        String phone = et_sms_phone_number.getText().toString();
        if (phone.length() != 11) {
            UiHelper.showToastText(ResourceHelper.getString("m4399_ope_verify_sms_phone_number_err_text"));
            return;
        }
        captchaDialog.show();
        // The captcha dialog receives the same 11-character phone that was just validated.
        captchaDialog.setPhone(phone);
    }

    @Override
    public void hideLoading() {
        // The guard makes this harmless to call repeatedly, including from the dismiss listener
        // after a success has already closed the loading dialog.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void showLoading() {
        if (loadingDialog != null && !loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    @Override
    public void onVerifySuccess(VerifyParams params) {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        // The toast text comes from the "message" entry of the params. After the callback receives
        // a SUCCESS Result, dismiss fires the cleanup listener.
        UiHelper.showToastText(params.get("message"));
        callback.onResult(new Result<>(Result.SUCCESS, params));
        dismiss();
    }

    @Override
    public void onSmsSent() {
        timerText.setVisibility(View.VISIBLE);
        mSendCodeBtn.setVisibility(View.INVISIBLE);
        // Cancelling first means a resend while the timer is running restarts it from 60 instead
        // of overlapping it.
        countDownTimer.cancel();
        countDownTimer.start();
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onCaptchaRequired() {
        showCaptchaDialog();
    }

    @Override
    public void showError(String tip) {
        UiHelper.showToastText(tip);
    }

    @Override
    protected void bindBody() {
        super.bindBody();

        et_sms_phone_number = findViewById(ResourceHelper.getId("m4399_sms_verify_phone_number"));
        et_sms_phone_number.setImeActionLabel(ResourceHelper.getText(ResourceHelper.getString("m4399_action_confirm")),
                EditorInfo.IME_ACTION_DONE);
        et_sms_code = findViewById(ResourceHelper.getId("m4399_sms_verify_sms_code"));

        mSendCodeBtn = findViewById(ResourceHelper.getId("m4399_sms_verify_code_btn"));
        mSubmitBtn = findViewById(ResourceHelper.getId("m4399_ope_sms_verify_confirm_btn"));
        timerText = findViewById(ResourceHelper.getId("m4399_sms_verify_down_timer_text"));

        smsVerifier = new SmsVerifier(this);

        // Fetches the tips text asynchronously and puts the returned data into the tips view when
        // it arrives.
        LabelIndexApi.fetchTips("sdk_captcha_sms", new Callback<String>() {
            @Override
            public void onResult(Result<String> result) {
                setText(ResourceHelper.getId("m4399_ope_verify_sms_tips"), result.getData());
            }
        });
        // 输入框限制11个字和6个字
        InputFilter[] phoneFilters = {new InputFilter.LengthFilter(11)};
        et_sms_phone_number.setFilters(phoneFilters);
        // Restricts input to a numeric keyboard. The length filters cap the phone at 11 characters
        // and the code at 6.
        et_sms_phone_number.setInputType(InputType.TYPE_CLASS_NUMBER);
        et_sms_phone_number.addTextChangedListener(phoneWatcher);
        InputFilter[] codeFilters = {new InputFilter.LengthFilter(6)};
        et_sms_code.setFilters(codeFilters);
        et_sms_code.setInputType(InputType.TYPE_CLASS_NUMBER);
        et_sms_code.addTextChangedListener(codeWatcher);

        et_sms_code.setImeActionLabel(ResourceHelper.getText(ResourceHelper.getString("m4399_action_done")),
                EditorInfo.IME_ACTION_DONE);

        mSendCodeBtn.setOnClickListener(this);
        captchaDialog.setListener(this);
        mSubmitBtn.setOnClickListener(this);
        // Dismissal cleans up the timer, the captcha dialog, both watchers and the loading dialog,
        // so none of them outlive this dialog.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                countDownTimer.cancel();
                captchaDialog.dismiss();
                et_sms_code.removeTextChangedListener(codeWatcher);
                et_sms_phone_number.removeTextChangedListener(phoneWatcher);
                hideLoading();
            }
        });
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // Ids are resolved at runtime through ResourceHelper, so they are compared with if-chains
        // rather than switch constants. Tapping send passes the current phone text and the account
        // to the verifier.
        if (viewId == ResourceHelper.getId("m4399_sms_verify_code_btn")) {
            smsVerifier.sendSmsCode(et_sms_phone_number.getText().toString(), account);

        } else if (viewId == ResourceHelper.getId("m4399_ope_sms_verify_confirm_btn")) {
            submitSmsCode();
        }

    }

    @Override
    public void showErrorDialog(JSONObject json) {
        // A null json shows nothing.
        if (json != null) {
            String buttonText = "";
            JSONArray options = json.optJSONArray("buttons");
            // The button label is the "name" of the first entry in "buttons". It is an empty
            // string when the array, its first entry or the name is missing.
            if (options != null && options.optJSONObject(0) != null) {
                buttonText = options.optJSONObject(0).optString("name", "");
            }
            new MessageDialog(getOwnerActivity(), new DialogBuilder()
                    .setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The only button closes the message and also finishes the owner
                            // activity, not just this dialog.
                            getOwnerActivity().finish();
                        }
                    }), json.optString("content")).show();
        }
    }
}
