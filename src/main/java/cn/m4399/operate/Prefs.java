/*
 * Reads and writes typed values in one fixed preferences file, opened on each call from
 * ViewInflater's context. While that context is null, every getter returns its default and every
 * setter does nothing. A value written then is dropped rather than kept for later.
 */
package cn.m4399.operate;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's own preferences: values written here are read back here, across activities and
 * restarts. (PrefsUtil only reads the app's default preferences.)
 */
public class Prefs {

    private static final String NAME = "m4399_operate_prefs";

    /**
     * Opens the preferences file of the given name in the SDK's context.
     */
    public static SharedPreferences openPrefs(String name) {
        // Unlike prefs(), this does not check the context, so it throws NullPointerException when
        // called before the context exists.
        return ViewInflater.getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static SharedPreferences prefs() {
        return ViewInflater.getContext() == null ? null : openPrefs(NAME);
    }

    public static String getString(String key, String defVal) {
        SharedPreferences prefs = prefs();
        // A value stored under the same key with another type makes SharedPreferences throw
        // ClassCastException instead of returning the default.
        return prefs == null ? defVal : prefs.getString(key, defVal);
    }

    public static boolean getBoolean(String key, boolean defVal) {
        SharedPreferences prefs = prefs();
        return prefs == null ? defVal : prefs.getBoolean(key, defVal);
    }

    public static int getInt(String key, int defVal) {
        SharedPreferences prefs = prefs();
        return prefs == null ? defVal : prefs.getInt(key, defVal);
    }

    public static float getFloat(String key, float defVal) {
        SharedPreferences prefs = prefs();
        return prefs == null ? defVal : prefs.getFloat(key, defVal);
    }

    public static void putString(String key, String value) {
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            // apply updates memory at once and writes the file in the background, so a getter
            // called right after sees the new value.
            prefs.edit().putString(key, value).apply();
        }
    }

    public static void putBoolean(String key, boolean value) {
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            prefs.edit().putBoolean(key, value).apply();
        }
    }

    public static void putInt(String key, int value) {
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            prefs.edit().putInt(key, value).apply();
        }
    }

    public static void putFloat(String key, float value) {
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            prefs.edit().putFloat(key, value).apply();
        }
    }

    public static void remove(String key) {
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            // After removal, the getters return their defaults for this key.
            prefs.edit().remove(key).apply();
        }
    }
}
