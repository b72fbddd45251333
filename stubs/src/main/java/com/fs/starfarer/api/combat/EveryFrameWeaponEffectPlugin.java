// Stand-in for Starsector's EveryFrameWeaponEffectPlugin: a weapon's script, run every frame.
package com.fs.starfarer.api.combat;

public interface EveryFrameWeaponEffectPlugin {
    void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon);
}
