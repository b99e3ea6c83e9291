package cn.m4399.operate;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import cn.m4399.operate.provider.DeviceManager;

/**
 * Picks the activation check the remote config describes: the key entry (CdkeyActivator) when
 * the config carries the key dialog's texts, else the server-driven check
 * (ActivationDialogController).
 */
public class ActivationStarter {
    public static void start(@NonNull Activity activity, @NonNull Callback<Void> callback) {
        ActivationLauncher launcher = TextUtils.isEmpty(DeviceManager.getInstance().getConfig().eaConfig.cdkText)
                ? new ActivationDialogController(activity, callback)
                : new CdkeyActivator(activity, callback);
        launcher.start();
    }
}
