// Stand-in for Starsector's FleetMemberAPI: a ship in a fleet.
package com.fs.starfarer.api.fleet;

import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipHullSpecAPI;
import com.fs.starfarer.api.combat.ShipVariantAPI;

public interface FleetMemberAPI {
    String getId();
    String getHullId();
    PersonAPI getCaptain();
    ShipVariantAPI getVariant();
    MutableShipStatsAPI getStats();
    FleetDataAPI getFleetData();
    boolean isMothballed();
    ShipHullSpecAPI getHullSpec();
    String getShipName();
    float getDeploymentPointsCost();
    RepairTrackerAPI getRepairTracker();
    void setCaptain(PersonAPI captain);
    void setShipName(String name);
    void setVariant(ShipVariantAPI variant, boolean withRefit, boolean withStatsUpdate);
}
