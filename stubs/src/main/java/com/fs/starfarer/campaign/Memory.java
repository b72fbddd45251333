// Stand-in for the game's memory: the keys and values an entity remembers.
package com.fs.starfarer.campaign;

import com.fs.starfarer.api.campaign.rules.MemoryAPI;

import java.util.LinkedHashMap;
import java.util.Map;

public class Memory implements MemoryAPI {
    public final Map<String, Object> data = new LinkedHashMap<>();

    public boolean contains(String key) { return data.containsKey(key); }
    public Object get(String key) { return data.get(key); }
}
