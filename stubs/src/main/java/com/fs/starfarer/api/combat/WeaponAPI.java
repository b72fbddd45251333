// Stand-in for Starsector's WeaponAPI: a weapon fitted to a ship.
package com.fs.starfarer.api.combat;

import com.fs.starfarer.api.loading.WeaponSlotAPI;
import com.fs.starfarer.api.loading.WeaponSpecAPI;

import java.util.List;

public interface WeaponAPI {
    enum WeaponType { BALLISTIC, ENERGY, MISSILE, LAUNCH_BAY, UNIVERSAL, HYBRID, SYNERGY, COMPOSITE, BUILT_IN, DECORATIVE, SYSTEM, STATION_MODULE }
    enum WeaponSize { SMALL, MEDIUM, LARGE }

    String getId();
    WeaponSpecAPI getSpec();
    WeaponSlotAPI getSlot();
    WeaponType getType();
    WeaponSize getSize();
    ShipAPI getShip();
    List<MissileRenderDataAPI> getMissileRenderData();
    void ensureClonedSpec();
}
