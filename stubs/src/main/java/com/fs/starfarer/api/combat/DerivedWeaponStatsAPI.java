// Stand-in for Starsector's DerivedWeaponStatsAPI: a weapon's figures worked out from its spec.
package com.fs.starfarer.api.combat;

public interface DerivedWeaponStatsAPI {
    float getDps();
    float getFluxPerSecond();
}
