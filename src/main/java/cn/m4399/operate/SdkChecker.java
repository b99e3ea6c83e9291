package cn.m4399.operate;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;

/**
 * Checks at init that the game declares what the SDK needs: its permissions and its activity.
 * Each thing missing is logged; init goes on.
 */
class SdkChecker {
    private static final String[] PERMISSIONS = {
            "android.permission.INTERNET",
            "android.permission.ACCESS_NETWORK_STATE",
    };
    private static final String ACTIVITY = "cn.m4399.operate.component.OperateActivity";

    /**
     * @return true when nothing is missing
     */
    boolean check(Activity activity, boolean debug, boolean forCloud) {
        PackageManager pm = activity.getPackageManager();
        boolean ok = true;
        for (String permission : PERMISSIONS) {
            if (pm.checkPermission(permission, activity.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
                Logger.debugLong("Acme OPERATE WARNING: permission missing in manifest: " + permission);
                ok = false;
            }
        }
        try {
            pm.getActivityInfo(new ComponentName(activity, ACTIVITY), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.debugLong("Acme OPERATE WARNING: activity missing in manifest: " + ACTIVITY);
            ok = false;
        }
        Logger.debugLongFormatted("sdk check done: ok=%s, debug=%s, cloud=%s", ok, debug, forCloud);
        return ok;
    }
}
