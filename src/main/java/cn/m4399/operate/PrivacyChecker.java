/*
 * Gate run before a protected action. checkPrivacy moves to the activity's UI thread and reports
 * Result.PRIVACY_DENIED to the callback when the remote config does not enable privacy. Otherwise
 * it hands the activity and callback to AuthGate.checkAndRun. One shared instance is created on
 * the first getInstance call through a holder class.
 */
package cn.m4399.operate;

import android.app.Activity;

import androidx.annotation.NonNull;

import java.util.concurrent.atomic.AtomicBoolean;

import cn.m4399.operate.provider.RemoteConfig;
import cn.m4399.operate.provider.DeviceManager;
import model.Result;

/**
 * 管理隐私协议的合规闭包。
 */
public class PrivacyChecker {

    private static final AtomicBoolean privacyChecked = new AtomicBoolean(false);
    private static final AtomicBoolean privacyShown = new AtomicBoolean(false);

    /**
     * 根据最新的配置判断当前的合规状态。
     */
    private boolean isPrivacyAccepted() {
        // A missing config or privacy section counts as not accepted.
        RemoteConfig config = DeviceManager.getInstance().getConfig();
        if (config != null && config.privacy != null) {
            return config.privacy.enabled;
        }
        return false;
    }

    @NonNull
    public static PrivacyChecker getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void checkPrivacy(@NonNull final Activity activity, @NonNull final Callback<Void> origin) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isPrivacyAccepted()) {
                    origin.onResult(Result.PRIVACY_DENIED);
                } else {
                    AuthGate.checkAndRun(activity, origin);
                }
            }
        });
    }

    // 静态内部类持有单例
    static class InstanceHolder {
        private static final PrivacyChecker INSTANCE = new PrivacyChecker();
    }
}
