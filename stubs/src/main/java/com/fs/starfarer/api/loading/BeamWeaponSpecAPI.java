// Stand-in for Starsector's BeamWeaponSpecAPI: a beam weapon's spec.
package com.fs.starfarer.api.loading;

public interface BeamWeaponSpecAPI extends WeaponSpecAPI {
    float getBeamChargeupTime();
}
