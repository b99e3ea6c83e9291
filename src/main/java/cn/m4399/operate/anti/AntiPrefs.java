/*
 * Keeps per-uid integer counts in a private SharedPreferences file named sdk_anti_module.
 * AntiAddiction keys them by uid string, reads them as unreported duration, and zeroes them after
 * each heartbeat result. While ViewInflater has no context, every method does nothing and getCount
 * returns 0.
 */
package cn.m4399.operate.anti;

import android.content.Context;
import android.content.SharedPreferences;

import cn.m4399.operate.ViewInflater;

final class AntiPrefs {
    static int getCount(String id) {
        SharedPreferences preferences = getPrefs();
        if (null == preferences) {
            return 0;
        }
        return preferences.getInt(id, 0);
    }

    /**
     * Removes the counts of all uids at once.
     */
    static void clear() {
        SharedPreferences preferences = getPrefs();
        if (null == preferences) {
            return;
        }
        preferences.edit().clear().apply();
    }

    /**
     * A missing key counts as 0; a stored 5 with count 3 writes 8.
     */
    static void addCount(String id, int count) {
        SharedPreferences preferences = getPrefs();
        if (null == preferences) {
            return;
        }
        int prevCount = preferences.getInt(id, 0);
        prevCount += count;
        preferences.edit().putInt(id, prevCount).apply();
    }

    private static SharedPreferences getPrefs() {
        Context context = ViewInflater.getContext();
        if (null == context) {
            return null;
        }
        return context.getSharedPreferences("sdk_anti_module", Context.MODE_PRIVATE);
    }

    /**
     * Overwrites the value, unlike addCount; AntiAddiction passes 0 to discard a duration once it
     * has been reported.
     */
    static void putCount(String id, int count) {
        SharedPreferences preferences = getPrefs();
        if (null == preferences) {
            return;
        }
        preferences.edit().putInt(id, count).apply();
    }
}
