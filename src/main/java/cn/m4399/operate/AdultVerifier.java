package cn.m4399.operate;

import model.Result;

import java.util.HashMap;

import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.support.network.HttpRequest;

/**
 * User tags, such as adult.
 */
public class AdultVerifier {

    /**
     * This flag is static and shared; the last successful response wins.
     */
    private static boolean adultFlag;

    public static void checkAdult(final Callback<Boolean> callback) {
        HashMap<String, String> params = DeviceManager.getInstance().getParamsMap();
        params.put("state", DeviceManager.getInstance().getUser().state);
        HttpRequest.post().url("https://m.api.example/openapiv2/oauth-isAdult.html").addBodyParams(params).sendAs(ApiResponse.class, new Callback<ApiResponse>() {
            @Override
            public void onResult(Result<ApiResponse> response) {
                // Only code 200 sets true; any other successful code sets false. On failure the
                // previous value, initially false, is kept and the callback receives the failure code.
                if (response.isSuccess()) {
                    adultFlag = response.getCode() == 200;
                } else {
                    callback.onResult(new Result<Boolean>(response, adultFlag));
                    return;
                }
                callback.onResult(new Result<Boolean>(Result.SUCCESS, adultFlag));
            }
        });
    }

    public static boolean isAdult() {
        return adultFlag;
    }
}
