package cn.m4399.operate;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * Facts about the device: system version, model, user agent and network type.
 */
public class Device {

    public static final int sdkInt = Build.VERSION.SDK_INT;
    public static final String osVersion = Build.VERSION.RELEASE;
    public static final String model = Build.MODEL;
    /** The system's default HTTP user agent. */
    public static final String ua = System.getProperty("http.agent", "");

    private static final String NONE = "none";
    private static final String WIFI = "wifi";

    /**
     * The active network's type: "wifi", a mobile generation ("2g", "3g", "4g", "5g", "mobile"),
     * "other", or "none" when there is no connection.
     */
    public static String getNetworkType() {
        Context context = ViewInflater.getContext();
        ConnectivityManager cm = context == null ? null
                : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NONE;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                return mobileGeneration(info.getSubtype());
            default:
                return "other";
        }
    }

    private static String mobileGeneration(int subtype) {
        switch (subtype) {
            case 1: case 2: case 4: case 7: case 11: // GPRS, EDGE, CDMA, 1xRTT, IDEN
                return "2g";
            case 3: case 5: case 6: case 8: case 9: case 10: case 12: case 14: case 15: // UMTS .. HSPAP
                return "3g";
            case 13: // LTE
                return "4g";
            case 20: // NR
                return "5g";
            default:
                return "mobile";
        }
    }

    public static boolean isWifi(String networkType) {
        return WIFI.equals(networkType);
    }

    public static boolean isMobileNetwork(String networkType) {
        return networkType != null && !WIFI.equals(networkType) && !NONE.equals(networkType)
                && !"other".equals(networkType);
    }

    public static boolean isOffline() {
        return NONE.equals(getNetworkType());
    }

    public static boolean isMiui() {
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
