// Stand-in for Starsector's MemoryAPI: keys and values an entity remembers.
package com.fs.starfarer.api.campaign.rules;

public interface MemoryAPI {
    boolean contains(String key);
    Object get(String key);
}
