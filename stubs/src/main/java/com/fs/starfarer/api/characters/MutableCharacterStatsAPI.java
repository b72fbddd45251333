// Stand-in for Starsector's MutableCharacterStatsAPI: a person's level and skills.
package com.fs.starfarer.api.characters;

public interface MutableCharacterStatsAPI {
    int getLevel();
    void setLevel(int level);
    float getSkillLevel(String skillId);
    void setSkillLevel(String skillId, float level);
    boolean hasSkill(String skillId);
}
