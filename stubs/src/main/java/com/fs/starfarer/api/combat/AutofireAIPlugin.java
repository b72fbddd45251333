// Stand-in for Starsector's AutofireAIPlugin: decides when an AI ship's weapon fires.
package com.fs.starfarer.api.combat;

import org.lwjgl.util.vector.Vector2f;

public interface AutofireAIPlugin {
    void advance(float amount);
    boolean shouldFire();
    void forceOff();
    Vector2f getTarget();
    ShipAPI getTargetShip();
    WeaponAPI getWeapon();
    MissileAPI getTargetMissile();
}
