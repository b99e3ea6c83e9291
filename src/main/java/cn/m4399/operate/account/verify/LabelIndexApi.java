/*
 * Fetches a tips text for a label key by posting the device parameters plus the key, then passes
 * the reply's tips field to the caller.
 */
package cn.m4399.operate.account.verify;

import cn.m4399.operate.ApiResponse;
import cn.m4399.operate.Callback;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.support.network.HttpRequest;
import model.Result;

public class LabelIndexApi {
    static void fetchTips(String key, final Callback<String> callback) {
        HttpRequest.post().url("https://m.sdk-api.example/openapiv2/label-index.html")
                .addBodyParams(DeviceManager.getInstance().getParamsMap().with("key", key))
                .sendAs(ApiResponse.class, new Callback<ApiResponse>() {
                    @Override
                    public void onResult(Result<ApiResponse> result) {
                        // The callback fires only when the request succeeds with code 200, and
                        // otherwise it is not called at all. A missing tips field arrives as an
                        // empty string.
                        if (result.isSuccess() && result.getCode() == 200) {
                            callback.onResult(new Result<>(Result.SUCCESS,
                                    result.getData().getJson().optString("tips")));
                        }
                    }
                });
    }
}
