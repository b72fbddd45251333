/*
 * Hull mod that raises ballistic and energy weapon damage and ballistic, energy and missile rate
 * of fire by 50 percent each, before the ship is built. It also supplies the two 50% values shown
 * in its description.
 */
package data.hullmods;

import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;

public class Moci_WeaponOverload extends BaseHullMod {

    private static final float RANGE_BONUS = 50f;
    private static final float DAMAGE_BONUS = 50f;

    private static final float ROF_BONUS = 50f;
    private static final float MISSILE_AMMO_BONUS = 50f;

    @Override
    public void applyEffectsBeforeShipCreation(ShipAPI.HullSize hullSize, MutableShipStatsAPI stats, String id) {
        //武器伤害提高
        stats.getBallisticWeaponDamageMult().modifyPercent(id, DAMAGE_BONUS);
        // modifyPercent adds 50 to the percent bonus under this mod's id, so a multiplier of 1
        // becomes 1.5 when no other modifiers apply.
        stats.getEnergyWeaponDamageMult().modifyPercent(id, DAMAGE_BONUS);

        //武器射速提高
        stats.getBallisticRoFMult().modifyPercent(id, ROF_BONUS);
        stats.getEnergyRoFMult().modifyPercent(id, ROF_BONUS);
        stats.getMissileRoFMult().modifyPercent(id, ROF_BONUS);
    }

    @Override
    public String getDescriptionParam(int index, ShipAPI.HullSize hullSize) {
        // Description parameters 0 and 1 both read as "50%"; any other index returns null.
        if (index == 0) return "" + Math.round(50f) + "%";
        if (index == 1) return "50%";
        return null;
    }
}
