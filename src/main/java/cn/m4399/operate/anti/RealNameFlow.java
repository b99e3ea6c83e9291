/*
 * Fetches server-defined window content and drives the real-name dialog. showRealNameDialog
 * requests the auth window, parses the reply's JSON into a RealNameTipPage and shows a
 * RealNameAuthDialog whose close button dismisses it. requestConfirmWindow serves IdCardVerifier's
 * under-age confirm step. Both requests post the common device parameters plus the user state and
 * a key that selects which window comes back.
 */
package cn.m4399.operate.anti;

import android.app.Activity;
import android.view.View;

import cn.m4399.operate.ApiResponse;
import cn.m4399.operate.RealNameTipPage;
import cn.m4399.operate.Callback;
import cn.m4399.operate.UiHelper;
import cn.m4399.operate.UnderAgeTipInfo;
import model.Result;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.support.network.HttpRequest;

import java.util.HashMap;

public class RealNameFlow {
    private static void requestAuthWindow(final Callback<ApiResponse> callback) {
        HashMap<String, String> queries = DeviceManager.getInstance().getParamsMap();
        queries.put("state", DeviceManager.getInstance().getUser().state);
        queries.put("key", "sdk_smrz_window_v2");

        HttpRequest.post().url("https://m.gameapi.example/openapiv2/label-index.html")
                .addBodyParams(queries)
                .sendAs(ApiResponse.class, new Callback<ApiResponse>() {
                    @Override
                    public void onResult(Result<ApiResponse> data) {
                        // Only code 200 reaches the callback; any other reply shows its message as
                        // a toast, and the caller hears nothing.
                        if (data.getCode() == 200) {
                            callback.onResult(data);
                        } else {
                            UiHelper.showToastText(data.getMessage());
                        }
                    }
                });
    }

    static void requestConfirmWindow(final Callback<UnderAgeTipInfo> callback) {
        HashMap<String, String> queries = DeviceManager.getInstance().getParamsMap();
        queries.put("state", DeviceManager.getInstance().getUser().state);
        queries.put("key", "sdk_smrz_window_ok");

        HttpRequest.post().url("https://m.gameapi.example/openapiv2/label-index.html")
                .addBodyParams(queries)
                .sendAs(UnderAgeTipInfo.class, new Callback<UnderAgeTipInfo>() {
                    @Override
                    public void onResult(Result<UnderAgeTipInfo> data) {
                        // Every reply, failed or not, is forwarded, because the caller falls back
                        // to submitting directly when the confirm window fails.
                        callback.onResult(data);
                    }
                });
    }

    public static void showRealNameDialog(final Activity activity) {
        requestAuthWindow(new Callback<ApiResponse>() {
            @Override
            public void onResult(Result<ApiResponse> data) {
                // The reply must also count as successful here. No account listener is set on this
                // path, so the switch-account row gets none.
                if (data.isSuccess()) {
                    RealNameTipPage authModel = new RealNameTipPage();
                    authModel.parse(data.getData().getJson());
                    final RealNameAuthDialog dialog = new RealNameAuthDialog(activity, authModel);
                    dialog.setCloseListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
            }
        });
    }
}
