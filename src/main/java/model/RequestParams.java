package model;

import java.util.HashMap;

/**
 * Request parameters: a map with chained adds, usable wherever a {@code Map} is taken.
 */
public class RequestParams<K, V> extends HashMap<K, V> {

    public RequestParams<K, V> with(K key, V value) {
        put(key, value);
        return this;
    }

    public RequestParams<K, V> add(K key, V value) {
        return with(key, value);
    }

    public RequestParams<K, V> addParam(K key, V value) {
        return with(key, value);
    }

    public V opt(K key) {
        return get(key);
    }

    public V opt(K key, V fallback) {
        return getOrDefault(key, fallback);
    }
}
