/*
 * Holds settings in a map by key; put calls chain, and reads fall back when a key is missing.
 */
package cn.m4399.operate;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings of the network layer, by key.
 */
public class ConfigStore {
    private final Map<String, Object> values = new HashMap<>();

    public ConfigStore put(String key, Object value) {
        values.put(key, value);
        return this;
    }

    public boolean getBoolean(String key, boolean def) {
        Object value = values.get(key);
        // A value of another type, such as the String "true", is not a Boolean, so def is
        // returned.
        return value instanceof Boolean ? (Boolean) value : def;
    }

    public String getString(String key) {
        Object value = values.get(key);
        return value == null ? "" : String.valueOf(value);
    }
}
