// Stand-in for the game's ship stats: every stat by name, so that the launcher can list the modified ones.
package com.fs.starfarer.fleet;

import com.fs.starfarer.api.combat.*;
import com.fs.starfarer.api.fleet.FleetMemberAPI;

import java.util.LinkedHashMap;
import java.util.Map;

public class ShipStats implements MutableShipStatsAPI {

    public final Map<String, MutableStat> stats = new LinkedHashMap<>();
    public final Map<String, StatBonus> bonuses = new LinkedHashMap<>();
    public final DynamicStats dynamic = new DynamicStats();
    public CombatEntityAPI entity;
    public FleetMemberAPI member;
    public ShipVariantAPI variant;
    public final java.util.List<Object> listeners = new java.util.ArrayList<>();

    public ShipStats(ShipVariantAPI variant) {
        this.variant = variant;
    }

    /** A stat's base comes from the hull spec where the .ship file names it. */
    private MutableStat s(String name, float base) {
        return stats.computeIfAbsent(name, k -> new MutableStat(variant == null ? base : ((com.fs.starfarer.loading.HullSpec) variant.getHullSpec()).getBaseStat(name, base)));
    }

    private StatBonus b(String name) {
        return bonuses.computeIfAbsent(name, k -> new StatBonus());
    }

    public CombatEntityAPI getEntity() { return entity; }
    public FleetMemberAPI getFleetMember() { return member; }
    public ShipVariantAPI getVariant() { return variant; }
    public DynamicStatsAPI getDynamic() { return dynamic; }
    public void addListener(Object listener) { listeners.add(listener); }
    public boolean hasListenerOfClass(Class<?> c) { return !getListeners(c).isEmpty(); }

    public <T> java.util.List<T> getListeners(Class<T> c) {
        java.util.List<T> out = new java.util.ArrayList<>();
        for (Object l : listeners) if (c.isInstance(l)) out.add(c.cast(l));
        return out;
    }

    public void removeListenerOfClass(Class<?> c) { listeners.removeIf(c::isInstance); }

    public MutableStat getAcceleration() { return s("acceleration", 0f); }
    public MutableStat getArmorDamageTakenMult() { return s("armorDamageTakenMult", 1f); }
    public MutableStat getAutofireAimAccuracy() { return s("autofireAimAccuracy", 0f); }
    public MutableStat getBallisticAmmoRegenMult() { return s("ballisticAmmoRegenMult", 1f); }
    public MutableStat getBallisticProjectileSpeedMult() { return s("ballisticProjectileSpeedMult", 1f); }
    public MutableStat getBallisticRoFMult() { return s("ballisticRoFMult", 1f); }
    public MutableStat getBallisticWeaponDamageMult() { return s("ballisticWeaponDamageMult", 1f); }
    public MutableStat getBaseCRRecoveryRatePercentPerDay() { return s("baseCRRecoveryRatePercentPerDay", 0f); }
    public MutableStat getBeamDamageTakenMult() { return s("beamDamageTakenMult", 1f); }
    public MutableStat getBeamShieldDamageTakenMult() { return s("beamShieldDamageTakenMult", 1f); }
    public MutableStat getBeamWeaponDamageMult() { return s("beamWeaponDamageMult", 1f); }
    public MutableStat getBreakProb() { return s("breakProb", 0f); }
    public MutableStat getCombatEngineRepairTimeMult() { return s("combatEngineRepairTimeMult", 1f); }
    public MutableStat getCombatWeaponRepairTimeMult() { return s("combatWeaponRepairTimeMult", 1f); }
    public MutableStat getCrewLossMult() { return s("crewLossMult", 1f); }
    public MutableStat getDamageToCapital() { return s("damageToCapital", 1f); }
    public MutableStat getDamageToCruisers() { return s("damageToCruisers", 1f); }
    public MutableStat getDamageToDestroyers() { return s("damageToDestroyers", 1f); }
    public MutableStat getDeceleration() { return s("deceleration", 0f); }
    public MutableStat getEccmChance() { return s("eccmChance", 0f); }
    public MutableStat getEmpDamageTakenMult() { return s("empDamageTakenMult", 1f); }
    public MutableStat getEnergyAmmoRegenMult() { return s("energyAmmoRegenMult", 1f); }
    public MutableStat getEnergyProjectileSpeedMult() { return s("energyProjectileSpeedMult", 1f); }
    public MutableStat getEnergyRoFMult() { return s("energyRoFMult", 1f); }
    public MutableStat getEnergyWeaponDamageMult() { return s("energyWeaponDamageMult", 1f); }
    public MutableStat getEngineDamageTakenMult() { return s("engineDamageTakenMult", 1f); }
    public MutableStat getFighterRefitTimeMult() { return s("fighterRefitTimeMult", 1f); }
    public MutableStat getFighterWingRange() { return s("fighterWingRange", 0f); }
    public MutableStat getFluxCapacity() { return s("fluxCapacity", 0f); }
    public MutableStat getFluxDissipation() { return s("fluxDissipation", 0f); }
    public MutableStat getHardFluxDissipationFraction() { return s("hardFluxDissipationFraction", 0f); }
    public MutableStat getHullDamageTakenMult() { return s("hullDamageTakenMult", 1f); }
    public MutableStat getMaxCombatReadiness() { return s("maxCombatReadiness", 0.7f); }
    public MutableStat getMaxRecoilMult() { return s("maxRecoilMult", 1f); }
    public MutableStat getMaxSpeed() { return s("maxSpeed", 0f); }
    public MutableStat getMaxTurnRate() { return s("maxTurnRate", 0f); }
    public MutableStat getMinArmorFraction() { return s("minArmorFraction", 0.05f); }
    public MutableStat getMissileAmmoRegenMult() { return s("missileAmmoRegenMult", 1f); }
    public MutableStat getMissileRoFMult() { return s("missileRoFMult", 1f); }
    public MutableStat getMissileWeaponDamageMult() { return s("missileWeaponDamageMult", 1f); }
    public MutableStat getNumFighterBays() { return s("numFighterBays", 0f); }
    public MutableStat getPeakCRDuration() { return s("peakCRDuration", 0f); }
    public MutableStat getProjectileSpeedMult() { return s("projectileSpeedMult", 1f); }
    public MutableStat getRecoilDecayMult() { return s("recoilDecayMult", 1f); }
    public MutableStat getRecoilPerShotMult() { return s("recoilPerShotMult", 1f); }
    public MutableStat getSensorProfile() { return s("sensorProfile", 0f); }
    public MutableStat getShieldDamageTakenMult() { return s("shieldDamageTakenMult", 1f); }
    public MutableStat getShieldUpkeepMult() { return s("shieldUpkeepMult", 1f); }
    public MutableStat getSuppliesPerMonth() { return s("suppliesPerMonth", 0f); }
    public MutableStat getSuppliesToRecover() { return s("suppliesToRecover", 0f); }
    public MutableStat getTimeMult() { return s("timeMult", 1f); }
    public MutableStat getTurnAcceleration() { return s("turnAcceleration", 0f); }
    public MutableStat getVentRateMult() { return s("ventRateMult", 1f); }
    public MutableStat getWeaponDamageTakenMult() { return s("weaponDamageTakenMult", 1f); }
    public MutableStat getWeaponRangeThreshold() { return s("weaponRangeThreshold", 0f); }
    public MutableStat getZeroFluxMinimumFluxLevel() { return s("zeroFluxMinimumFluxLevel", 0f); }

    public StatBonus getArmorBonus() { return b("armorBonus"); }
    public StatBonus getBallisticAmmoBonus() { return b("ballisticAmmoBonus"); }
    public StatBonus getBallisticWeaponFluxCostMod() { return b("ballisticWeaponFluxCostMod"); }
    public StatBonus getBallisticWeaponRangeBonus() { return b("ballisticWeaponRangeBonus"); }
    public StatBonus getBeamPDWeaponRangeBonus() { return b("beamPDWeaponRangeBonus"); }
    public StatBonus getBeamWeaponTurnRateBonus() { return b("beamWeaponTurnRateBonus"); }
    public StatBonus getCRLossPerSecondPercent() { return b("crLossPerSecondPercent"); }
    public StatBonus getCargoMod() { return b("cargoMod"); }
    public StatBonus getEnergyAmmoBonus() { return b("energyAmmoBonus"); }
    public StatBonus getEnergyWeaponFluxCostMod() { return b("energyWeaponFluxCostMod"); }
    public StatBonus getEnergyWeaponRangeBonus() { return b("energyWeaponRangeBonus"); }
    public StatBonus getEngineHealthBonus() { return b("engineHealthBonus"); }
    public StatBonus getMinCrewMod() { return b("minCrewMod"); }
    public StatBonus getMissileAmmoBonus() { return b("missileAmmoBonus"); }
    public StatBonus getMissileHealthBonus() { return b("missileHealthBonus"); }
    public StatBonus getMissileWeaponFluxCostMod() { return b("missileWeaponFluxCostMod"); }
    public StatBonus getMissileWeaponRangeBonus() { return b("missileWeaponRangeBonus"); }
    public StatBonus getOverloadTimeMod() { return b("overloadTimeMod"); }
    public StatBonus getSightRadiusMod() { return b("sightRadiusMod"); }
    public StatBonus getSystemCooldownBonus() { return b("systemCooldownBonus"); }
    public StatBonus getSystemRangeBonus() { return b("systemRangeBonus"); }
    public StatBonus getSystemRegenBonus() { return b("systemRegenBonus"); }
    public StatBonus getSystemUsesBonus() { return b("systemUsesBonus"); }
    public StatBonus getWeaponTurnRateBonus() { return b("weaponTurnRateBonus"); }
}
