package cn.m4399.operate;

import android.os.SystemClock;

/**
 * A value loaded on first use and loaded again once it is older than its time to live.
 *
 * @param <T> The type of the value.
 */
public abstract class CachedValue<T> {
    private final long ttlMs;
    private T value;
    private long loadedAt;

    public CachedValue(long ttlMs) {
        this.ttlMs = ttlMs;
    }

    protected abstract T load();

    public synchronized T get() {
        long now = SystemClock.elapsedRealtime();
        if (value == null || now - loadedAt >= ttlMs) {
            value = load();
            loadedAt = now;
        }
        return value;
    }
}
