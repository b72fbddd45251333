/*
 * Hull modification that trades speed and handling for toughness and cost: before the ship is
 * built it scales damage taken, speed, maneuvering, flux capacity, shield damage, repair times and
 * deployment points by the static multipliers. getDescriptionParam turns the same multipliers into
 * percentage strings, so editing one changes both the effect and the displayed number.
 */
package data.hullmods;

import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;

public class Moci_RX93_HWS extends BaseHullMod {
    /**
     * Multipliers below 1 reduce the stat, and the description shows 1 minus the value, so 0.5
     * appears as 50%.
     */
    public static float WEAPON_DAMAGE_MULT = 0.5F;
    public static float EMP_DAMAGE_MULT = 0.5F;
    public static float MAX_SPEED_MULT = 0.8F;
    public static float MANEUVER_MULT = 0.8F;
    /**
     * Multipliers above 1 increase the stat, and the description shows the value minus 1, so 1.35
     * appears as 35%.
     */
    public static float FLUX_CAPACITY_MULT = 1.2F;
    public static float SHIELD_DAMAGE_MULT = 0.9F;
    public static float REPAIR_TIME_MULT = 1.35F;
    public static float DEPLOYMENT_COST_MULT = 1.35F;

    public Moci_RX93_HWS() {
    }

    public void applyEffectsBeforeShipCreation(ShipAPI.HullSize hullSize, MutableShipStatsAPI stats, String id) {
        // Each modifyMult is keyed by id, so reapplying the mod replaces its own entry instead of
        // stacking.
        stats.getWeaponDamageTakenMult().modifyMult(id, WEAPON_DAMAGE_MULT);
        stats.getEmpDamageTakenMult().modifyMult(id, EMP_DAMAGE_MULT);
        stats.getMaxSpeed().modifyMult(id, MAX_SPEED_MULT);
        stats.getAcceleration().modifyMult(id, MANEUVER_MULT);
        stats.getDeceleration().modifyMult(id, MANEUVER_MULT);
        stats.getTurnAcceleration().modifyMult(id, MANEUVER_MULT);
        stats.getMaxTurnRate().modifyMult(id, MANEUVER_MULT);
        stats.getFluxCapacity().modifyMult(id, FLUX_CAPACITY_MULT);
        stats.getShieldDamageTakenMult().modifyMult(id, SHIELD_DAMAGE_MULT);
        stats.getCombatWeaponRepairTimeMult().modifyMult(id, REPAIR_TIME_MULT);
        stats.getCombatEngineRepairTimeMult().modifyMult(id, REPAIR_TIME_MULT);
        stats.getDynamic().getMod("deployment_points_mod").modifyMult(id, DEPLOYMENT_COST_MULT);
    }

    public String getDescriptionParam(int index, ShipAPI.HullSize hullSize) {
        // An index outside 0 to 8 yields null.
        if (index == 0) {
            return "" + Math.round((1.0F - WEAPON_DAMAGE_MULT) * 100.0F) + "%";
        } else if (index == 1) {
            return "" + Math.round((1.0F - EMP_DAMAGE_MULT) * 100.0F) + "%";
        } else if (index == 2) {
            return "" + Math.round((1.0F - MAX_SPEED_MULT) * 100.0F) + "%";
        } else if (index == 3) {
            return "" + Math.round((1.0F - MANEUVER_MULT) * 100.0F) + "%";
        } else if (index == 4) {
            return "" + Math.round((FLUX_CAPACITY_MULT - 1.0F) * 100.0F) + "%";
        } else if (index == 5) {
            return "" + Math.round((1.0F - SHIELD_DAMAGE_MULT) * 100.0F) + "%";
        } else if (index == 6) {
            return "" + Math.round((REPAIR_TIME_MULT - 1.0F) * 100.0F) + "%";
        } else if (index == 7) {
            return "" + Math.round((DEPLOYMENT_COST_MULT - 1.0F) * 100.0F) + "%";
        } else {
            // Index 8 reuses the repair-time multiplier and gives the same 35% as index 6.
            return index == 8 ? "" + Math.round((REPAIR_TIME_MULT - 1.0F) * 100.0F) + "%" : null;
        }
    }
}
