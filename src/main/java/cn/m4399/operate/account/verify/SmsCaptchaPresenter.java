/*
 * Handles the image captcha and SMS send requests for phone verification. loadCaptcha posts the
 * device params for a session and keeps the returned captcha id. sendSmsCode later posts that id
 * with the typed code and the encoded phone. Outcomes go to an SmsCaptchaListener, with 200 as the
 * success code for both requests.
 */
package cn.m4399.operate.account.verify;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import cn.m4399.operate.ApiResponse;
import cn.m4399.operate.Callback;
import cn.m4399.operate.PayApi;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.support.network.HttpRequest;
import model.Result;

import org.json.JSONObject;

class SmsCaptchaPresenter {
    private final SmsCaptchaListener listener;
    /**
     * Set by each successful loadCaptcha and read by sendSmsCode, so a load should come first.
     */
    private String captchaId;

    SmsCaptchaPresenter(SmsCaptchaListener listener) {
        this.listener = listener;
    }

    void loadCaptcha(String sessionId) {
        HttpRequest.post()
                .url("https://m.gameapi.example/openapiv2/oauth-captcha.html")
                .addBodyParams(DeviceManager.getInstance().getParams(sessionId))
                .sendAs(ApiResponse.class, new Callback<ApiResponse>() {
                    @Override
                    public void onResult(Result<ApiResponse> result) {
                        // Unlike the slide and click presenters, success here is code 200.
                        if (result.getCode() == 200) {
                            JSONObject data = result.getData().getJson();
                            captchaId = data.optString("captcha_id");
                            byte[] bytes = Base64.decode(data.optString("image"), Base64.DEFAULT);
                            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                            listener.onCaptchaImage(bitmap);
                        } else {
                            listener.onCaptchaError(result.getMessage());
                        }
                    }
                });

    }

    void sendSmsCode(String code, String phone, String sessionId) {
        if (code == null || code.isEmpty()) {
            // A null code is sent as an empty captcha_code.
            code = "";
        }
        // The phone is passed through PayApi.appendBase64 with a fixed string argument before it
        // is sent.
        HttpRequest.post()
                .url("https://m.gameapi.example/openapiv2/oauth-smPhoneSms.html")
                .addBodyParams(DeviceManager.getInstance().getParams(sessionId)
                        .addParam("captcha_id", captchaId)
                        .addParam("captcha_code", code)
                        .addParam("phone", PayApi.appendBase64("TiXOU", phone)))
                .sendAs(ApiResponse.class, new Callback<ApiResponse>() {
                    @Override
                    public void onResult(Result<ApiResponse> result) {
                        int code = result.getCode();
                        if (code == 200) {
                            listener.onSmsSent();
                        } else if (code == 10211) {
                            listener.onPhoneError(ResourceHelper.getString(
                                    ResourceHelper.stringId("m4399_ope_verify_sms_phone_number_err_text")
                            ));
                        } else {
                            listener.onSmsError(result.getMessage());
                        }
                    }
                });
    }

    public interface SmsCaptchaListener {
        void onSmsSent();

        void onPhoneError(String msg);

        void onCaptchaError(String msg);

        void onSmsError(String msg);

        void onCaptchaImage(Bitmap bitmap);
    }
}
