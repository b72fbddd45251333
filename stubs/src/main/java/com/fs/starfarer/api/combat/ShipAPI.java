// Stand-in for Starsector's ShipAPI: a ship in battle.
package com.fs.starfarer.api.combat;

import com.fs.starfarer.api.characters.PersonAPI;
import org.lwjgl.util.vector.Vector2f;
import java.awt.Color;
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
    ShipAPI getShipTarget();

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

    void setShield(ShieldAPI.ShieldType type, float shieldUpkeep, float shieldEfficiency, float arc);
    float getMassWithModules();
    void setJitter(Object source, Color color, float intensity, int copies, float range);
    void setJitter(Object source, Color color, float intensity, int copies, float minRange, float range);
    void setJitterUnder(Object source, Color color, float intensity, int copies, float minRange, float range);
    ShipwideAIFlags getAIFlags();
    void resetDefaultAI();
    void beginLandingAnimation(ShipAPI target);
    void setPhased(boolean phased);
    void setControlsLocked(boolean controlsLocked);
    void setDefenseDisabled(boolean defenseDisabled);
    void blockCommandForOneFrame(ShipCommand command);
    void setHoldFire(boolean holdFire);
    void setHoldFireOneFrame(boolean holdFire);
    float getCRAtDeployment();
    float getMaxFlux();
    float getMaxSpeedWithoutBoost();
    ShipSystemAPI getPhaseCloak();
    Vector2f getShieldCenterEvenIfNoShield();
    float getShieldRadiusEvenIfNoShield();
    boolean isStationModule();
    void setAlphaMult(float alphaMult);
    void splitShip();
    void syncWeaponDecalsWithArmorDamage();
    PersonAPI getOriginalCaptain();
    void cloneVariant();
    void setName(String name);
    List<WeaponAPI> getUsableWeapons();
    boolean isPhased();
    float getMaxSpeed();
    void setExtraAlphaMult2(float alphaMult);
    void setApplyExtraAlphaToEngines(boolean apply);
    float getFluxLevel();
    boolean isAlly();
    void setAlly(boolean ally);
    void setDrone(boolean drone);
    void setHullSize(HullSize size);
    void setLayer(CombatEngineLayers layer);
    boolean isStation();
    boolean isShipWithModules();
    float getFluxBasedEnergyWeaponDamageMultiplier();
    BoundsAPI getExactBounds();
    void useSystem();
    /** where the player's mouse points */
    Vector2f getMouseTarget();
    void setExtraAlphaMult(float alphaMult);
    void setOverloadColor(Color color);
    void resetOverloadColor();
    void addTag(String tag);
    boolean hasTag(String tag);
    java.util.Set<String> getTags();
    WeaponGroupAPI getSelectedGroupAPI();
    void setJitterUnder(Object source, Color color, float intensity, int copies, float range);
}
