/*
 * Runs the two server steps of SMS verification and reports each outcome to a VerifyCallback that
 * the dialog implements. sendSmsCode asks the server to send a code and then either signals that a
 * captcha is needed or surfaces an error. verifySmsCode submits the code the user typed and, on
 * code 200, returns VerifyParams describing the passed check.
 */
package cn.m4399.operate.account.verify;

import cn.m4399.operate.PayApi;
import cn.m4399.operate.Callback;
import cn.m4399.operate.ApiResponse;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.UiHelper;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.support.network.HttpRequest;
import model.RequestParams;
import model.Result;

import org.json.JSONObject;

/**
 * 短信验证。
 */
class SmsVerifier {
    /**
     * Receives every outcome of both requests.
     */
    private final VerifyCallback callback;

    SmsVerifier(VerifyCallback callback) {
        this.callback = callback;
    }

    /**
     * The phone is sent through PayApi.appendBase64 with a fixed key. A 200 reply asks the
     * dialog for a captcha. On a network error only a toast is shown. Any other reply passes the
     * server's "config" object, which may be null, to showErrorDialog.
     */
    void sendSmsCode(final String phone, String account) {
        final String api = "https://m.sdk-api.example/openapiv2/oauth-captcha.html";
        HttpRequest.post()
                .url(api)
                .addBodyParams(DeviceManager.getInstance().getParams(account)
                        .with("phone", PayApi.appendBase64("TiXOU", phone)))
                .sendAs(ApiResponse.class, new Callback<ApiResponse>() {
                    @Override
                    public void onResult(Result<ApiResponse> result) {
                        if (result.getCode() == 200) {
                            callback.onCaptchaRequired();
                        } else {
                            if (result.isNetworkError()) {
                                UiHelper.showToastText(ResourceHelper.getString("m4399_network_error_no_connection"));
                            } else {
                                callback.showErrorDialog(result.getData().getJson().optJSONObject("config"));
                            }
                        }
                    }
                });
    }

    void verifySmsCode(final String code, final String phone) {
        // Loading is shown before the request and hidden after either branch of the response
        // handler, so each call pairs one showLoading with one hideLoading once a reply arrives.
        callback.showLoading();

        final String api = "https://m.sdk-api.example/openapiv2/oauth-doPhoneValidate.html";
        // Unlike sendSmsCode, these parameters come from getParamsMap and carry no account. The
        // phone is encoded with the same key used when the code was sent.
        final RequestParams params = DeviceManager.getInstance().getParamsMap()
                .with("phone", PayApi.appendBase64("TiXOU", phone))
                .with("sms_code", code);
        HttpRequest.post()
                .url(api)
                .addBodyParams(params)
                .sendAs(ApiResponse.class, new Callback<ApiResponse>() {
                    @Override
                    public void onResult(Result<ApiResponse> result) {
                        if (result.getCode() == 200) {
                            // The result holds the phone as the user entered it, not the encoded
                            // form. The type is fixed to "1" and the server's message is passed
                            // along.
                            callback.onVerifySuccess(new VerifyParams()
                                    .addParam("phone", phone)
                                    .addParam("sms_code", code)
                                    .addParam("type", "1")
                                    .addParam("message", result.getMessage()));
                        } else {
                            // Every non-200 reply, network errors included, is shown as plain
                            // error text instead of the config-driven dialog that sendSmsCode
                            // uses.
                            callback.showError(result.getMessage());
                        }
                        callback.hideLoading();
                    }
                });
    }

    /**
     * The verification UI implements this interface, and its methods are called from the HTTP
     * response callbacks above.
     */
    public interface VerifyCallback {
        void showLoading();

        void hideLoading();

        void showErrorDialog(JSONObject config);

        void showError(String tip);

        void onCaptchaRequired();

        void onVerifySuccess(VerifyParams params);
    }
}
