/*
 * Lowers the ordnance-point cost of small ballistic and small energy weapons by 10 each through
 * two flat dynamic-stat modifiers.
 */
package data.hullmods;

import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;

public class Moci_SmallWeaponIntegration extends BaseHullMod {

    public static final float COST_REDUCTION = 10f;

    @Override
    public void applyEffectsBeforeShipCreation(ShipAPI.HullSize hullSize, MutableShipStatsAPI stats, String id) {
        // 使用动态统计减少小型武器槽位价格
        stats.getDynamic().getMod("small_ballistic_mod").modifyFlat(id, -COST_REDUCTION);
        stats.getDynamic().getMod("small_energy_mod").modifyFlat(id, -COST_REDUCTION);
    }

    @Override
    public String getDescriptionParam(int index, ShipAPI.HullSize hullSize) {
        if (index == 0) return "" + Math.round(COST_REDUCTION);
        return null;
    }

    /**
     * Returning true tells the game this mod changes OP costs.
     */
    @Override
    public boolean affectsOPCosts() {
        return true;
    }
}
