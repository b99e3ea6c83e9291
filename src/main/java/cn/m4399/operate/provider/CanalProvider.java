/*
 * Holds the channel name from the app's meta-data, read by init() and empty until then, or when
 * the entry or the package info is missing.
 */
package cn.m4399.operate.provider;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import cn.m4399.operate.ViewInflater;

/**
 * The build's distribution channel, read from the application's meta-data "m4399_canal"; empty
 * when the build names none.
 */
class CanalProvider {
    private String canal = "";

    void init() {
        Context context = ViewInflater.getContext();
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                // String.valueOf turns a missing entry into the text "null", which is reset to
                // empty next; a numeric entry such as 1001 becomes "1001".
                canal = String.valueOf(info.metaData.get("m4399_canal"));
                if ("null".equals(canal)) {
                    canal = "";
                }
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
    }

    String getCanal() {
        return canal;
    }
}
