// Stand-in for the game's memory: the keys and values an entity remembers.
package com.fs.starfarer.campaign;

import com.fs.starfarer.api.campaign.rules.MemoryAPI;

import java.util.LinkedHashMap;
import java.util.Map;

public class Memory implements MemoryAPI {
    public final Map<String, Object> data = new LinkedHashMap<>();

    public boolean contains(String key) { return data.containsKey(key); }
    public Object get(String key) { return data.get(key); }
    public void set(String key, Object value) { data.put(key, value); }
    public void unset(String key) { data.remove(key); }
    public boolean getBoolean(String key) { return Boolean.TRUE.equals(data.get(key)) || "true".equals(data.get(key)); }

    public int getInt(String key) { return (int) getFloat(key); }

    public float getFloat(String key) {
        Object v = data.get(key);
        if (v instanceof Number) return ((Number) v).floatValue();
        return v == null ? 0f : Float.parseFloat(v.toString());
    }

    public String getString(String key) {
        Object v = data.get(key);
        return v == null ? null : v.toString();
    }
}
