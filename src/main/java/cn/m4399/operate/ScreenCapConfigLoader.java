/*
 * Fetches the screen capture tips and share time, then keeps them in a static cache for the
 * process. The first call posts the device params with key sdk_msg_screencap; once a response has
 * succeeded, later calls answer from the cache without a request. A failure is not cached and is
 * reported as a plain FAILURE, so the next call requests again.
 */
package cn.m4399.operate;

import org.json.JSONObject;

import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.support.network.HttpRequest;

import model.Result;

public class ScreenCapConfigLoader {
    private static ScreenCapConfig cache;

    public static void fetchScreenCapConfig(final Callback<ScreenCapConfig> callback) {
        if (cache == null) {
            HttpRequest.post().url("https://api.example/openapiv2/label-index.html")
                    .addBodyParams(DeviceManager.getInstance().getParamsMap().with("key", "sdk_msg_screencap"))
                    .sendAs(ScreenCapConfig.class, new Callback<ScreenCapConfig>() {
                        @Override
                        public void onResult(Result<ScreenCapConfig> response) {
                            if (response.isSuccess()) {
                                callback.onResult(response);
                                // The caller gets the response before the cache is filled.
                                cache = response.getData();
                            } else {
                                callback.onResult(new Result<ScreenCapConfig>(Result.FAILURE));
                            }
                        }
                    });
        } else {
            callback.onResult(new Result<ScreenCapConfig>(Result.SUCCESS, cache));
        }
    }

    public static class ScreenCapConfig implements ResponseParser {
        public String editTips;
        public String shareTips;
        public int shareTime;

        @Override
        public boolean isSuccess(int code, JSONObject result) {
            return new CodeCheckMatcher().expect(200, "code")
                    .require("result")
                    .matches(result);
        }

        @Override
        public void parse(JSONObject result) {
            editTips = result.optString("video_edit_tips");
            shareTips = result.optString("video_share_tips");
            // A missing video_share_time becomes 0, and missing tip fields become empty strings,
            // through the opt defaults.
            shareTime = result.optInt("video_share_time");
        }
    }
}
