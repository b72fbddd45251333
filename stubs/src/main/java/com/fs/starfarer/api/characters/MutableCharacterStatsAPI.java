// Stand-in for Starsector's MutableCharacterStatsAPI: a person's level and skills.
package com.fs.starfarer.api.characters;

import com.fs.starfarer.api.combat.DynamicStatsAPI;

import java.util.List;

public interface MutableCharacterStatsAPI {
    /** A skill the person has, at its level. */
    interface SkillLevelAPI {
        SkillSpecAPI getSkill();
        float getLevel();
    }

    int getLevel();
    void setLevel(int level);
    float getSkillLevel(String skillId);
    void setSkillLevel(String skillId, float level);
    boolean hasSkill(String skillId);
    List<SkillLevelAPI> getSkillsCopy();
    DynamicStatsAPI getDynamic();
}
