/*
 * Adds a flat 150 to the ship's minimum armor fraction stat and a flat 1000 to the individual ship
 * recovery dynamic mod; it can be installed on any non-null ship.
 */
package data.hullmods;

import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;

public class Moci_SuperAlloyArmor extends BaseHullMod {

    private static final float MIN_ARMOR_BONUS = 150f;

    @Override
    public void applyEffectsBeforeShipCreation(ShipAPI.HullSize hullSize, MutableShipStatsAPI stats, String id) {

        // 装甲加成
        stats.getMinArmorFraction().modifyFlat(id, MIN_ARMOR_BONUS);

        // 大幅提高战后舰船回收概率
        stats.getDynamic().getMod("individual_ship_recovery_mod").modifyFlat(id, 1000f);
    }

    @Override
    public String getDescriptionParam(int index, ShipAPI.HullSize hullSize) {
        // Shows the bonus as a whole number, "150".
        if (index == 0) return String.format("%d", (int) MIN_ARMOR_BONUS);
        return null;
    }

    @Override
    public boolean isApplicableToShip(ShipAPI ship) {
        return ship != null;
    }
}
