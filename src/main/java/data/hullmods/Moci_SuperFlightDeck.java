/*
 * Gives any ship carrying it seven extra fighter bays through one flat modifier on its fighter bay
 * count.
 */
package data.hullmods;

import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;

public class Moci_SuperFlightDeck extends BaseHullMod {

    private static final float EXTRA_BAYS = 7f;

    @Override
    public void applyEffectsBeforeShipCreation(ShipAPI.HullSize hullSize, MutableShipStatsAPI stats, String id) {
        stats.getNumFighterBays().modifyFlat(id, EXTRA_BAYS);
    }
}
