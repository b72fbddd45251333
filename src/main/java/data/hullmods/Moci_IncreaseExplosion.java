/*
 * Hull modification that shrinks the ship's explosion by scaling two dynamic stats.
 */
package data.hullmods;

import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;

public class Moci_IncreaseExplosion extends BaseHullMod {
    public static final float RADIUS_MULT = 0.25f;
    public static final float DAMAGE_MULT = 0.1f;

    @Override
    public void applyEffectsBeforeShipCreation(ShipAPI.HullSize hullSize, MutableShipStatsAPI stats, String id) {
        // Both are multipliers: 0.1 leaves a tenth of the explosion damage and 0.25 leaves a
        // quarter of the radius.
        stats.getDynamic().getStat("explosion_damage_mult").modifyMult(id, DAMAGE_MULT);
        stats.getDynamic().getStat("explosion_radius_mult").modifyMult(id, RADIUS_MULT);
    }

    @Override
    public String getDescriptionParam(int index, ShipAPI.HullSize hullSize) {
        // No description parameter is supplied for any index.
        return null;
    }

}
