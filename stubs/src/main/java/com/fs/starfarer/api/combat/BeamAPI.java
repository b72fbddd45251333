// Stand-in for Starsector's BeamAPI: a beam fired by a weapon.
package com.fs.starfarer.api.combat;

public interface BeamAPI {
    ShipAPI getSource();
    WeaponAPI getWeapon();
}
