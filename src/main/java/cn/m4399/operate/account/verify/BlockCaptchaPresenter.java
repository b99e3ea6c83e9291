/*
 * Drives the slide captcha: loadCaptcha fetches and keeps the puzzle data, then checkSlide sends
 * the encrypted slider offset with that puzzle's id and reports the outcome. Results go to a
 * BlockCaptchaListener, which the dialog implements. loadCaptcha must succeed before checkSlide,
 * because the check reads captchaId from the stored data. Server code 100 marks success for both
 * requests.
 */
package cn.m4399.operate.account.verify;

import android.util.Base64;

import cn.m4399.operate.ApiResponse;
import cn.m4399.operate.Callback;
import cn.m4399.operate.support.network.HttpRequest;
import model.Result;

import java.security.MessageDigest;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

class BlockCaptchaPresenter {

    private final BlockCaptchaListener listener;
    /**
     * Set only by a successful load, and a later load replaces it. The check callback reads the id
     * from whatever is stored when its response arrives.
     */
    private BlockCaptchaData captchaData;

    BlockCaptchaPresenter(BlockCaptchaListener listener) {
        this.listener = listener;
    }

    /**
     * Encrypts with AES-128 in CBC mode: the key is the 16-byte MD5 of a fixed string, the IV is
     * fixed, and PKCS5 padding rounds the input up to whole 16-byte blocks. So {"x":120}, which is
     * 9 bytes, becomes 16 bytes and then 24 Base64 characters.
     */
    private String encryptPosition(String position) {
        byte[] data = position.getBytes();
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update("YOUR_CAPTCHA_AES_KEY".getBytes("utf-8"));
            byte[] key = digest.digest();
            SecretKeySpec aesKey = new SecretKeySpec(key, "AES");
            IvParameterSpec iv = new IvParameterSpec("79c83220d9974edf".getBytes());
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, aesKey, iv);
            data = cipher.doFinal(position.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Base64.encodeToString(data, Base64.DEFAULT);
    }

    void checkSlide(int x) {
        // Locale.US keeps the digits ASCII whatever the device locale is.
        String position = String.format(Locale.US,
                "{\"x\":%d}", x);
        // Base64.DEFAULT breaks long output with line feeds, so they are stripped to keep the
        // value a single query parameter.
        String data = encryptPosition(position).replace("\n", "");
        HttpRequest.get()
                .url("https://m.gameapi.example/captcha/jigsaw-check.html")
                .addParam("refer", "sdk")
                .addParam("captchaId", captchaData.captchaId)
                .addParam("v", data)
                .sendAs(ApiResponse.class, new Callback<ApiResponse>() {
                    @Override
                    public void onResult(Result<ApiResponse> result) {
                        if (result.getCode() == 100) {
                            JSONObject data = result.getData().getJson();
                            VerifyParams params = new VerifyParams()
                                    .addParam("v_token", data.optString("token"))
                                    .addParam("captcha_id", captchaData.captchaId)
                                    .addParam("type", "0");
                            listener.onVerifyPassed(params);
                        } else {
                            listener.onVerifyError(result.getMessage());
                        }
                    }
                });
    }

    void loadCaptcha(String url) {
        HttpRequest.get()
                .url(url)
                .sendAs(BlockCaptchaData.class, new Callback<BlockCaptchaData>() {
                    @Override
                    public void onResult(Result<BlockCaptchaData> result) {
                        if (result.isSuccess()) {
                            captchaData = result.getData();
                            listener.onCaptchaLoaded(captchaData);
                        } else {
                            listener.onLoadError(result.getMessage());
                        }
                    }
                });
    }

    public interface BlockCaptchaListener {
        void onCaptchaLoaded(BlockCaptchaData data);

        void onLoadError(String message);

        void onVerifyPassed(VerifyParams params);

        void onVerifyError(String message);
    }
}
