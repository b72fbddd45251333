// Stand-in for Starsector's ShipHullSpecAPI: a hull as the data files define it.
package com.fs.starfarer.api.combat;

import com.fs.starfarer.api.loading.WeaponSlotAPI;

import java.util.List;
import java.util.Set;

public interface ShipHullSpecAPI {
    String getHullId();
    String getBaseHullId();
    String getHullName();
    ShipAPI.HullSize getHullSize();
    Set<String> getTags();
    String getManufacturer();
    String getDParentHullId();
    String getShipSystemId();
    void setShipSystemId(String systemId);
    List<WeaponSlotAPI> getAllWeaponSlotsCopy();
    ShieldAPI.ShieldType getShieldType();
    String getDesignation();
    String getHullNameWithDashClass();
    float getSuppliesToRecover();
    String getSpriteName();
}
