// Stand-in for Starsector's SkillSpecAPI: a skill as the data files define it.
package com.fs.starfarer.api.characters;

public interface SkillSpecAPI {
    String getId();
    String getName();
    String getSpriteName();
}
