/*
 * Drives the click captcha: loadCaptcha fetches the image and prompt text and keeps the captcha
 * id, and checkPoints sends the tapped points with that id. Both report through a
 * ClickCaptchaListener, with server code 100 as success. A failed load goes to onVerifyError, and
 * a failed check goes to onLoadError, which the dialog handles by retrying.
 */
package cn.m4399.operate.account.verify;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Pair;

import cn.m4399.operate.ApiResponse;
import cn.m4399.operate.Callback;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.support.network.HttpRequest;
import model.Result;

import java.util.List;

import org.json.JSONObject;

class ClickCaptchaPresenter {
    private final ClickCaptchaListener listener;
    /**
     * Replaced by each successful load. checkPoints sends whatever value is held at the time.
     */
    private String captchaId;

    ClickCaptchaPresenter(ClickCaptchaListener listener) {
        this.listener = listener;
    }

    /**
     * Builds the answer JSON inside a fixed 544x306 frame. Every point gets a trailing comma and
     * the last one is cut off, so [(10,20),(30,40)] gives
     * {"w":544,"h":306,"c":[{"x":10,"y":20},{"x":30,"y":40}]}.
     */
    private String encodePoints(List<Pair<Integer, Integer>> points) {
        StringBuilder builder = new StringBuilder();
        builder.append("{\"w\":544,\"h\":306,\"c\":[");
        for (Pair<Integer, Integer> point : points) {
            builder.append("{\"x\":");
            builder.append(point.first);
            builder.append(",\"y\":");
            builder.append(point.second);
            builder.append("},");
        }
        int index = builder.lastIndexOf(",");
        builder.replace(index, index + 1, "");
        return builder.append("]}").toString();
    }

    void loadCaptcha(String url) {
        HttpRequest.get()
                .url(url)
                .sendAs(ApiResponse.class, new Callback<ApiResponse>() {
                    @Override
                    public void onResult(Result<ApiResponse> result) {
                        if (result.getCode() == 100) {
                            JSONObject data = result.getData().getJson();
                            // The image arrives Base64 encoded and is decoded to a bitmap inside
                            // this callback.
                            byte[] bytes = Base64.decode(data.optString("img"), Base64.DEFAULT);
                            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                            captchaId = data.optString("captchaId");
                            // The prompt from the server is inserted into a local format string
                            // before the listener shows it.
                            String text = ResourceHelper.formatString(
                                    ResourceHelper.stringId("m4399_ope_verify_click_captcha_text"),
                                    data.optString("text")
                            );
                            listener.onCaptchaLoaded(bitmap, text);
                        } else {
                            listener.onVerifyError(result.getMessage());
                        }
                    }
                });
    }

    /**
     * Points are sent as plain JSON in the v parameter, unlike the slide check, which encrypts its
     * offset.
     */
    void checkPoints(List<Pair<Integer, Integer>> points) {
        HttpRequest.get()
                .url("https://m.gameapi.example/captcha/click-check.html")
                .addParam("refer", "sdk")
                .addParam("captchaId", captchaId)
                .addParam("v", encodePoints(points))
                .sendAs(ApiResponse.class, new Callback<ApiResponse>() {
                    @Override
                    public void onResult(Result<ApiResponse> result) {
                        if (result.getCode() == 100) {
                            JSONObject data = result.getData().getJson();
                            // The token and the same captcha id go back to the caller as type 0
                            // VerifyParams.
                            VerifyParams params = new VerifyParams()
                                    .addParam("v_token", data.optString("token"))
                                    .addParam("captcha_id", captchaId)
                                    .addParam("type", "0");
                            listener.onVerifyPassed(params);
                        } else {
                            listener.onLoadError(result.getMessage());
                        }
                    }
                });
    }

    public interface ClickCaptchaListener {
        void onCaptchaLoaded(Bitmap bitmap, String text);

        void onLoadError(String message);

        void onVerifyPassed(VerifyParams params);

        void onVerifyError(String message);
    }
}
