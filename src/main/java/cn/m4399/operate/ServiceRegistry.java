/*
 * Keeps process-wide callbacks keyed by tag and request configs keyed by token in two concurrent
 * maps, so different threads can register, look up and remove entries.
 */
package cn.m4399.operate;

import java.util.concurrent.ConcurrentHashMap;

public class ServiceRegistry {
    // <Tag, Callback>
    private static ConcurrentHashMap<String, ResultCallback> callbacks =
            new ConcurrentHashMap<>(16);

    // <Token, Config>
    private static ConcurrentHashMap<String, RequestConfig> results =
            new ConcurrentHashMap<>();

    public static RequestConfig getResult(String tag) {
        // A null tag gets a new RequestConfig(0) without a lookup, since ConcurrentHashMap rejects
        // null keys; an unknown tag gives null.
        return tag != null ? results.get(tag) : new RequestConfig(0);
    }

    public static void putCallback(String tag, ResultCallback callback) {
        // A null tag or callback throws NullPointerException; a repeated tag replaces the earlier
        // callback.
        callbacks.put(tag, callback);
    }

    public static void putResult(String token, RequestConfig config) {
        // A null token or config is ignored, not stored.
        if (token != null && config != null) {
            results.put(token, config);
        }
    }

    public static boolean isCallbacksEmpty() {
        return callbacks.isEmpty();
    }

    public static boolean hasNoCallback(String tag) {
        return !callbacks.containsKey(tag);
    }

    public static void removeCallback(String tag) {
        callbacks.remove(tag);
    }

    public static ResultCallback getCallback(String tag) {
        return callbacks.get(tag);
    }
}
