/*
 * Requests the VIP notice with the device params and the user state, then shows it in a
 * VipNoticeDialog. The dialog is placed on activityRef's activity when that activity is alive, and
 * otherwise on DeviceManager's activity. When the request fails, the VIP coupons are shown
 * instead, but only while showOnError is true. timeoutTask clears showOnError and requests again,
 * so a retry it triggers never falls back to coupons. A successful response removes any pending
 * timeoutTask from the main-thread handler.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import coupon.CouponDialog;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.support.network.HttpRequest;

import model.Result;

public class VipNoticeManager {
    /**
     * activityRef is static, so all instances share it.
     */
    private static WeakReference<Activity> activityRef;
    private final Handler handler = new Handler(Looper.getMainLooper());
    public boolean showOnError = true;

    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            showOnError = false;
            requestNotice();
        }
    };

    public void requestNotice() {
        HashMap<String, String> map = DeviceManager.getInstance().getParamsMap();
        map.put("state", DeviceManager.getInstance().getUser().state);

        HttpRequest.post()
                .url("https://api.example/openapiv2/boxVip-notice.html")
                .addBodyParams(map)
                .sendAs(VipNotice.class, new Callback<VipNotice>() {
                    @Override
                    public void onResult(Result<VipNotice> response) {
                        if (response.isSuccess()) {
                            handler.removeCallbacks(timeoutTask);
                            // The held activity is used only if it is still alive; otherwise the
                            // dialog falls back to DeviceManager's activity.
                            if (activityRef != null && ActivityUtils.isAlive(activityRef.get())) {
                                new VipNoticeDialog(activityRef.get(), response.getData(), showOnError).show();
                            } else {
                                new VipNoticeDialog(DeviceManager.getInstance().getActivity(), response.getData(), showOnError).show();
                                if (activityRef != null) {
                                    // After the fallback the stale reference is cleared, so later
                                    // notices go straight to DeviceManager's activity.
                                    activityRef.clear();
                                }
                            }
                        } else if (showOnError) {
                            // This branch is reached only on failure while showOnError is still
                            // true.
                            CouponDialog.showVipCoupons();
                        }
                    }
                });
    }

    static class VipNotice implements ResponseParser {
        String title;
        String tips;
        String buttonName;
        String buttonUrl;
        JSONArray content;

        @Override
        public boolean isSuccess(int code, JSONObject result) {
            return new CodeCheckMatcher().expect(200, "code").require("result").matches(result);
        }

        @Override
        public void parse(JSONObject result) {
            this.title = result.optString("title");
            this.tips = result.optString("tips");
            // content is null when the response has no content array.
            this.content = result.optJSONArray("content");
            // The button object is optional; without it, buttonName and buttonUrl stay null.
            JSONObject buttonObj = result.optJSONObject("button");
            if (buttonObj != null) {
                this.buttonName = buttonObj.optString("name");
                this.buttonUrl = buttonObj.optString("url");
            }
        }
    }
}
