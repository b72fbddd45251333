// Stand-in for Starsector's FighterOPCostModifier: a stats listener that changes a wing's ordnance point cost.
package com.fs.starfarer.api.combat.listeners;

import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.loading.FighterWingSpecAPI;

public interface FighterOPCostModifier {
    int getFighterOPCost(MutableShipStatsAPI stats, FighterWingSpecAPI fighter, int currCost);
}
