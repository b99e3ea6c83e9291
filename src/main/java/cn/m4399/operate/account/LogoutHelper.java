/*
 * Ends user sessions. It tells the server about a logout without waiting for a reply, clears
 * coupon delays and record settings, and informs the platform. logout and logoutAll are full exits
 * that also log the account flow out. clearUser is the shared cleanup that login code also calls
 * when replacing or rejecting a user, and it blanks the stored cloud extension.
 */
package cn.m4399.operate.account;

import android.app.Activity;

import cn.m4399.operate.OperateCore;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.SdkInitFlow;
import cn.m4399.operate.UserInfo;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.network.HttpRequest;
import cn.m4399.operate.video.record.container.RecordSettings;

import java.util.Map;

class LogoutHelper {

    /**
     * Clears the current user including record settings, logs the account flow out, then tells the
     * platform about a logout that is not a switch.
     */
    static void logout() {
        // Step 1: operation on SDK
        clearUser(DeviceManager.getInstance().getUser(), true);
        AccountFlow.logout();
        // Step 2: notify this event to the platform.
        OperateCore.getInstance().getPlatform().notifyLogout(false);
    }

    private static void reportLogout(UserModel user) {
        final Map<String, String> kv = DeviceManager.getInstance().getParams(user.uid);
        kv.put("state", user.state);
        HttpRequest.post()
                .url("https://m.4399api.com/openapiv2/oauth-out.html")
                .addBodyParams(kv)
                .sendIgnoreResult();
    }

    /**
     * The server is told only for a valid user. clearRecord decides whether record settings are
     * cleared too, while the cloud extension saved at game-box login is always blanked.
     */
    static void clearUser(UserModel user, boolean clearRecord) {
        if (user.isValid()) {
            reportLogout(user);
        }
        if (DeviceManager.getInstance().getCouponDelays() != null) {
            DeviceManager.getInstance().getCouponDelays().clear();
        }

        if (clearRecord) {
            RecordSettings.clear();
        }
        Prefs.putString("key_cloud_ext", "");
    }

    /**
     * For a valid user, coupon delays are cleared and the server is told first. Then, for any
     * user, the account flow is logged out, records are cleared, init is reset to not logged in,
     * anti-addiction is reset, the platform is told with isSwitch, and the intercept popup is
     * shown.
     */
    static void logoutAll(boolean isSwitch) {
        final UserModel user = DeviceManager.getInstance().getUser();
        if (user.isValid()) {
            if (DeviceManager.getInstance().getCouponDelays() != null) {
                DeviceManager.getInstance().getCouponDelays().clear();
            }

            final Map<String, String> params = DeviceManager.getInstance().getParamsMap();
            params.put("state", user.state);
            HttpRequest.post()
                    .url("https://m.4399api.com/openapiv2/oauth-out.html")
                    .addBodyParams(params)
                    .sendIgnoreResult();
        }
        AccountFlow.logout();

        RecordSettings.clear();
        SdkInitFlow.finishInit(false, new UserInfo());
        DeviceManager.getInstance().getAntiAddiction().reset();

        OperateCore.getInstance().getPlatform().notifyLogout(isSwitch);

        Activity activity = DeviceManager.getInstance().getActivity();
        LoginInterceptPopup.showInterceptPopup(activity);
    }
}
