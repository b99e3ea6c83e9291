/*
 * Checks SDK setup arguments in order and logs the first failure under the library name. A valid
 * init stores config and listener in OperateCore and runs SdkInitFlow on the activity's UI thread.
 * openAccountCenter needs a live current activity and a finished init.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import cn.m4399.operate.account.AccountFlow;
import cn.m4399.operate.provider.DeviceManager;

/**
 * Argument and state checks before SDK initialization and opening the account center.
 */
public class StartupChecks {

    /**
     * Initialize SDK.
     *
     * @param activity The Activity to init
     * @param config   The configuration
     */
    public static void startInit(final Activity activity, final OperateConfig config,
                                 final OperateCore.OnInitGlobalListener listener) {
        // Short-circuit order: the first failing check logs its message and the rest are skipped.
        // On failure the listener is never called.
        if (checkActivity(activity)
                && checkNotNull(config, "OpeConfig config")
                && checkNotEmpty(config.getGameKey(), "String OpeConfig.mGameKey")
                && checkNotNull(listener, "OperateCenter.OnInitGlobalListener listener")) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Config and listener are stored before initSdk runs, within the same
                    // UI-thread task.
                    OperateCore.getInstance().setConfig(config);
                    OperateCore.getInstance().setGlobalListener(listener);
                    SdkInitFlow.initSdk(activity, config);
                }
            });
        }
    }

    /**
     * Tell if the SDK is initialized
     *
     * @return If the SDK is initialized
     */
    public static boolean isInited() {
        // Logs an error on every call made before initialization.
        boolean isInited = SdkInitFlow.isInitialized();
        if (!isInited) {
            Log.e(DeviceManager.LIB_NAME, DeviceManager.LIB_NAME + " not inited");
        }
        return isInited;
    }

    private static boolean checkActivity(Activity activity) {
        boolean valid = ActivityUtils.isAlive(activity);
        if (!valid) {
            Log.e(DeviceManager.LIB_NAME, "Activity cannot be null or isFinishing");
        }
        return valid;
    }

    private static boolean checkNotNull(Object target, String name) {
        boolean valid = target != null;
        if (!valid) {
            Log.e(DeviceManager.LIB_NAME, name + " cannot be null");
        }
        return valid;
    }

    private static boolean checkNotEmpty(String target, String name) {
        boolean valid = !TextUtils.isEmpty(target);
        if (!valid) {
            Log.e(DeviceManager.LIB_NAME, name + " cannot be empty");
        }
        return valid;
    }

    /**
     * Opens the account center through {@link AccountFlow} on the UI thread.
     */
    public static void openAccountCenter() {
        final Activity activity = DeviceManager.getInstance().getActivity();
        // The activity is checked first, so a dead activity logs only the activity message and
        // skips the init check.
        if (checkActivity(activity) && isInited()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // On the UI thread, only the AccountFlow loading flag is cleared.
                    AccountFlow.setLoading(false);
                }
            });
        }
    }
}
