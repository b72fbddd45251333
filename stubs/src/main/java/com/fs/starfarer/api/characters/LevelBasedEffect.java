// Stand-in for Starsector's LevelBasedEffect: a skill effect and its description.
package com.fs.starfarer.api.characters;

public interface LevelBasedEffect {
    enum ScopeDescription { PILOTED_SHIP }

    String getEffectDescription(float level);
    String getEffectPerLevelDescription();
    ScopeDescription getScopeDescription();
}
