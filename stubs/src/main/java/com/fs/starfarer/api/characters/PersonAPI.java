// Stand-in for Starsector's PersonAPI: an officer, captain or other person.
package com.fs.starfarer.api.characters;

public interface PersonAPI {
    String getId();
    String getNameString();
    boolean isDefault();
    MutableCharacterStatsAPI getStats();
    void setAICoreId(String aiCoreId);
    void setFaction(String factionId);
    void setPortraitSprite(String sprite);
    void setPersonality(String personality);
    void setRankId(String rankId);
    void setPostId(String postId);
    boolean hasTag(String tag);
}
