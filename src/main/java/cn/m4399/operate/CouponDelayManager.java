package cn.m4399.operate;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The coupons' delays per user (DeviceManager.getCouponDelays), made anew at each init.
 */
public class CouponDelayManager {
    private static final String KEY_DELAYS = "key_coupon_delays";
    /**
     * Keyed "uid-key", so the delays of every user who synced are kept side by side.
     */
    private JSONObject delays;

    public CouponDelayManager() {
    }

    /**
     * The delays in use, read from the saved ones on first use.
     */
    public JSONObject getDelays() {
        if (delays == null) {
            try {
                delays = new JSONObject(Prefs.getString(KEY_DELAYS, "{}"));
            } catch (JSONException e) {
                delays = new JSONObject();
            }
        }
        return delays;
    }

    /**
     * Saves the delays, so they outlive a restart.
     */
    public void syncDelays() {
        Prefs.putString(KEY_DELAYS, getDelays().toString());
    }

    /**
     * The coupon states the user center renders: the synced delays.
     */
    public JSONObject getCouponStates() {
        return getDelays();
    }

    /**
     * Drops what was not synced; the saved delays are read again on next use.
     */
    public void clear() {
        delays = null;
    }
}
