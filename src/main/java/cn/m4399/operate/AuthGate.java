package cn.m4399.operate;

import model.Result;

import android.app.Activity;

import androidx.annotation.NonNull;

import cn.m4399.operate.provider.DeviceManager;

/**
 * Runs the activation check before continuing, when it is enabled.
 */
public class AuthGate {
    /**
     * If enabled and the activity is valid, starts the activation check;
     * otherwise reports the result to the callback directly.
     *
     * @param callback Step state callback.
     */
    public static void checkAndRun(@NonNull Activity activity, @NonNull Callback<Void> callback) {
        // When activation is disabled, the callback gets success at once. An invalid activity gets
        // failure without a check.
        if (isAuthEnabled()) {
            if (ActivityUtils.isAlive(activity)) {
                ActivationStarter.start(activity, callback);
            } else {
                Logger.error("activity not valid");
                callback.onResponse(Result.FAILURE);
            }
        } else {
            callback.onResponse(Result.SUCCESS);
        }
    }

    public static boolean isAuthEnabled() {
        return DeviceManager.getInstance().getConfig().eaConfig.enabled;
    }
}
