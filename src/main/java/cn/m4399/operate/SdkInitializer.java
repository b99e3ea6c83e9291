/*
 * Stores the config in OperateCore, then initialises OperateCore and tells the listener when it is
 * done.
 */
package cn.m4399.operate;

import android.app.Activity;

/**
 * 初始化 SDK.
 */
public class SdkInitializer {

    public static void init(Activity activity, OperateConfig config, InitListener listener) {

        // The config must be set before init runs.
        OperateCore.getInstance().setConfig(config);
        OperateCore.getInstance().init(activity, new InitCallback() {
            @Override
            public void onResult(boolean ok, UserInfo user) {
                // Called whether or not init succeeded; ok and user are ignored.
                listener.onInitFinished();
            }
        });
    }
}
