// Stand-in for Starsector's PersonAPI: an officer, captain or other person.
package com.fs.starfarer.api.characters;

import com.fs.starfarer.api.campaign.rules.MemoryAPI;

public interface PersonAPI {
    String getId();
    void setId(String id);
    String getNameString();
    FullName getName();
    void setName(FullName name);
    boolean isDefault();
    MutableCharacterStatsAPI getStats();
    void setAICoreId(String aiCoreId);
    void setFaction(String factionId);
    String getPortraitSprite();
    void setPortraitSprite(String sprite);
    void setPersonality(String personality);
    PersonalityAPI getPersonalityAPI();
    String getRank();
    void setRankId(String rankId);
    void setPostId(String postId);
    boolean hasTag(String tag);
    MemoryAPI getMemoryWithoutUpdate();
}
