// Stand-in for Starsector's OnFireEffectPlugin: a weapon's script, run on each shot.
package com.fs.starfarer.api.combat;

public interface OnFireEffectPlugin {
    void onFire(DamagingProjectileAPI projectile, WeaponAPI weapon, CombatEngineAPI engine);
}
