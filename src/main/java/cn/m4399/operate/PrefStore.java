package cn.m4399.operate;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A named preferences file of the SDK. putString hands back the edit; the caller applies it.
 */
public class PrefStore {
    private final SharedPreferences prefs;

    private PrefStore(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public static PrefStore open(String name) {
        return new PrefStore(ViewInflater.getContext().getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public SharedPreferences.Editor putString(String key, String value) {
        return prefs.edit().putString(key, value);
    }
}
