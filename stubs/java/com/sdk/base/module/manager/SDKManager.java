package com.sdk.base.module.manager;

import android.content.Context;

/**
 * Stand-in for the China Unicom one-key login SDK (a sign-in service, not served): its start with
 * the app's key and public key, and the number cache switch.
 */
public class SDKManager {
    private static boolean useCache = true;
    private static Context context;
    private static String appKey;

    public static void setUseCache(boolean use) {
        useCache = use;
    }

    public static void init(Context ctx, String key, String publicKey) {
        context = ctx.getApplicationContext();
        appKey = key;
    }

    public static Context getContext() {
        return context;
    }

    public static boolean isReady() {
        return context != null && appKey != null && !appKey.isEmpty();
    }
}
