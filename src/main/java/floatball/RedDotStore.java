package floatball;

import cn.m4399.operate.Prefs;

/**
 * The ids of the messages the user has read, so their red dot stays off.
 */
public class RedDotStore {
    private static final String KEY_READ = "key_red_dot_read";

    public boolean isRead(String id) {
        return ("," + Prefs.getString(KEY_READ, "") + ",").contains("," + id + ",");
    }
}
