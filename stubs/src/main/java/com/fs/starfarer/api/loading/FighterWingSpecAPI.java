// Stand-in for Starsector's FighterWingSpecAPI: a fighter wing as the data files define it.
package com.fs.starfarer.api.loading;

import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipVariantAPI;

import java.util.Set;

public interface FighterWingSpecAPI {
    String getId();
    int getNumFighters();
    float getRefitTime();
    int getOpCost(MutableShipStatsAPI stats);
    Set<String> getTags();
    boolean hasTag(String tag);
    ShipVariantAPI getVariant();
}
