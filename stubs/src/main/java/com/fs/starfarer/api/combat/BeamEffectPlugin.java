// Stand-in for Starsector's BeamEffectPlugin: a beam weapon's script, run every frame while its beam is on.
package com.fs.starfarer.api.combat;

public interface BeamEffectPlugin {
    void advance(float amount, CombatEngineAPI engine, BeamAPI beam);
}
