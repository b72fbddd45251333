// Stand-in for Starsector's ShipSkillEffect: a skill effect on the stats of a ship.
package com.fs.starfarer.api.characters;

import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;

public interface ShipSkillEffect extends LevelBasedEffect {
    void apply(MutableShipStatsAPI stats, ShipAPI.HullSize hullSize, String id, float level);
    void unapply(MutableShipStatsAPI stats, ShipAPI.HullSize hullSize, String id);
}
