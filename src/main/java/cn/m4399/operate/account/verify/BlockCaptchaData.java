/*
 * Parses a jigsaw captcha response into a cropped background bitmap, a slider bitmap and the
 * captcha id. The presenter's request fills this object from the JSON and judges success by the
 * code field in that JSON.
 */
package cn.m4399.operate.account.verify;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import cn.m4399.operate.ResponseParser;

import org.json.JSONObject;

class BlockCaptchaData implements ResponseParser {
    Bitmap backgroundBitmap;
    Bitmap sliderBitmap;
    String captchaId;

    @Override
    public void parse(JSONObject data) {
        byte[] bgBytes = Base64.decode(data.optString("img"), Base64.DEFAULT);
        Bitmap bgBitmap = BitmapFactory.decodeByteArray(bgBytes, 0, bgBytes.length);
        // Keeps only the top third of the decoded image, using integer division, so a 300x451
        // image gives a 300x150 background.
        backgroundBitmap = Bitmap.createBitmap(bgBitmap, 0, 0, bgBitmap.getWidth(), bgBitmap.getHeight() / 3);

        byte[] sliderBytes = Base64.decode(data.optString("img2"), Base64.DEFAULT);
        sliderBitmap = BitmapFactory.decodeByteArray(sliderBytes, 0, sliderBytes.length);

        captchaId = data.optString("captchaId");
    }

    @Override
    public boolean isSuccess(int ignored, JSONObject data) {
        return data.optInt("code") == 100;
    }
}
