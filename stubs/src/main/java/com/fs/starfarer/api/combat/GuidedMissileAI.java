// Stand-in for Starsector's GuidedMissileAI: a missile AI that homes on a target.
package com.fs.starfarer.api.combat;

public interface GuidedMissileAI {
    CombatEntityAPI getTarget();
}
