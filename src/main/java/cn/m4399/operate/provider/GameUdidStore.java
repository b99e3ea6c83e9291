package cn.m4399.operate.provider;

import cn.m4399.operate.Prefs;

/**
 * The u value (sent as UDID) that a login hands over, kept in the SDK's prefs.
 */
class GameUdidStore {
    private static final String KEY = "key_game_udid";
    private String udid = "";

    void init() {
        udid = Prefs.getString(KEY, "");
    }

    String get() {
        return udid;
    }

    void set(String udid) {
        this.udid = udid == null ? "" : udid;
        Prefs.putString(KEY, this.udid);
    }
}
