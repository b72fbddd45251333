// Stand-in for Starsector's ShipAPI: a ship in battle.
package com.fs.starfarer.api.combat;

import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.graphics.SpriteAPI;
import com.fs.starfarer.api.loading.WeaponSlotAPI;

import java.util.List;

public interface ShipAPI extends CombatEntityAPI {

    enum HullSize { DEFAULT, FIGHTER, FRIGATE, DESTROYER, CRUISER, CAPITAL_SHIP }

    String getId();
    HullSize getHullSize();
    ShipHullSpecAPI getHullSpec();
    ShipVariantAPI getVariant();
    MutableShipStatsAPI getMutableStats();
    PersonAPI getCaptain();

    boolean isAlive();
    boolean isHulk();
    float getHullLevel();
    float getCurrentCR();
    void setCurrentCR(float cr);

    ArmorGridAPI getArmorGrid();
    void syncWithArmorGridState();
    FluxTrackerAPI getFluxTracker();
    ShipSystemAPI getSystem();
    void setShipSystemDisabled(boolean disabled);
    ShipAIPlugin getShipAI();
    void setShipAI(ShipAIPlugin ai);

    List<WeaponAPI> getAllWeapons();
    SpriteAPI getSpriteAPI();
    SpriteAPI getSmallTurretCover();
    SpriteAPI getSmallHardpointCover();
    SpriteAPI getMediumTurretCover();
    SpriteAPI getMediumHardpointCover();
    SpriteAPI getLargeTurretCover();
    SpriteAPI getLargeHardpointCover();

    void addListener(Object listener);
    void removeListener(Object listener);
    boolean hasListenerOfClass(Class<?> c);
    <T> List<T> getListeners(Class<T> c);
    void removeListenerOfClass(Class<?> c);

    FleetMemberAPI getFleetMember();
    void setCaptain(PersonAPI captain);
    boolean isFighter();
    boolean isDrone();
    List<ShipAPI> getChildModulesCopy();
    void setParentStation(ShipAPI station);
    ShipAPI getParentStation();
    WeaponSlotAPI getStationSlot();
    void ensureClonedStationSlotSpec();
    int getOriginalOwner();
    String getFleetMemberId();
    boolean isShuttlePod();
    String getName();
    float getTimeDeployedForCRReduction();
    void setTimeDeployed(float timeDeployed);
    ShipEngineControllerAPI getEngineController();
    List<WeaponGroupAPI> getWeaponGroupsCopy();
    WeaponGroupAPI getWeaponGroupFor(WeaponAPI weapon);
    void removeWeaponFromGroups(WeaponAPI weapon);
    void giveCommand(ShipCommand command, Object param, int groupNumber);
    List<FighterLaunchBayAPI> getLaunchBaysCopy();
    FighterWingAPI getWing();
}
