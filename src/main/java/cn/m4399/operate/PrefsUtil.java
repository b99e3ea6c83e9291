package cn.m4399.operate;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

public class PrefsUtil {

    /**
     * 读取指定键值
     *
     * @param key key
     * @param defVal 默认值
     * @return 值
     */
    public static int getInt(String key, int defVal) {
        SharedPreferences preferences = defaultPrefs();
        if (preferences != null) {
            return preferences.getInt(key, defVal);
        }
        return defVal;
    }

    /**
     * 读取指定键值
     *
     * @param key key
     * @param defVal 默认值
     * @return 值
     */
    public static String getString(String key, String defVal) {
        // An empty stored string counts as absent, so "" comes back only when defVal is "".
        SharedPreferences preferences = defaultPrefs();
        if (preferences != null) {
            String ret = preferences.getString(key, defVal);
            if (!TextUtils.isEmpty(ret)) {
                return ret;
            }
        }
        return defVal;
    }

    /**
     * 读取指定键值
     *
     * @param key key
     * @param defVal 默认值
     * @return 值
     */
    public static boolean getBoolean(String key, boolean defVal) {
        SharedPreferences preferences = defaultPrefs();
        if (preferences != null) {
            return preferences.getBoolean(key, defVal);
        }

        return defVal;
    }

    /**
     * Every read goes to the default preferences of ViewInflater's context. Each caller falls back
     * to defVal when this is null.
     */
    private static SharedPreferences defaultPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(ViewInflater.getContext());
    }
}
