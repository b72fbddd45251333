// Stand-in for Starsector's MutableCharacterStatsAPI: a person's level and skills.
package com.fs.starfarer.api.characters;

import com.fs.starfarer.api.combat.DynamicStatsAPI;

public interface MutableCharacterStatsAPI {
    int getLevel();
    void setLevel(int level);
    float getSkillLevel(String skillId);
    void setSkillLevel(String skillId, float level);
    boolean hasSkill(String skillId);
    DynamicStatsAPI getDynamic();
}
