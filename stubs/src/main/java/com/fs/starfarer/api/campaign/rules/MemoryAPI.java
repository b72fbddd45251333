// Stand-in for Starsector's MemoryAPI: keys and values an entity remembers.
package com.fs.starfarer.api.campaign.rules;

public interface MemoryAPI {
    boolean contains(String key);
    Object get(String key);
    void set(String key, Object value);
    void unset(String key);
    boolean getBoolean(String key);
    int getInt(String key);
    float getFloat(String key);
    String getString(String key);
}
