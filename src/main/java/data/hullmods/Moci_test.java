/*
 * Adds no stat effects; once the ship is built, it logs the hull id, then each hull spec tag and
 * each variant tag to the class logger, writing a fallback line when a tag set is missing or
 * empty.
 */
package data.hullmods;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.ShipAPI;

public class Moci_test extends BaseHullMod {

    @Override
    public void applyEffectsAfterShipCreation(ShipAPI ship, String id) {
        // 1. 检查船体ID
        Global.getLogger(this.getClass()).info("舰船ID: " + ship.getHullSpec().getHullId());

        // 2. 检查船体tags
        if (ship.getHullSpec().getTags() != null && !ship.getHullSpec().getTags().isEmpty()) {
            Global.getLogger(this.getClass()).info("舰船规格标签:");
            for (String tag : ship.getHullSpec().getTags()) {
                Global.getLogger(this.getClass()).info("  - " + tag);
            }
        } else {
            Global.getLogger(this.getClass()).info("舰船规格中没有标签");
        }

        // 3. 检查变体tags
        if (ship.getVariant() != null && ship.getVariant().getTags() != null && !ship.getVariant().getTags().isEmpty()) {
            Global.getLogger(this.getClass()).info("舰船变体标签:");
            for (String tag : ship.getVariant().getTags()) {
                Global.getLogger(this.getClass()).info("  - " + tag);
            }
        } else {
            // Reached when the variant or its tag set is null, as well as when the set is empty.
            Global.getLogger(this.getClass()).info("舰船变体中没有标签");
        }
    }
}
