/*
 * Stand-in for Google Play services' Wearable data layer (no Play services or watch here): only the
 * members that WatchBridgePlugin calls, keeping its data items in memory in Wearable.
 */
package com.google.android.gms.wearable;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DataMap {
    private final Map<String, Object> values = new HashMap<>();

    public void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public void putLong(String key, long value) {
        values.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        return (T) values.get(key);
    }

    public Set<String> keySet() {
        return values.keySet();
    }
}
