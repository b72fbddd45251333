// Stand-in for Starsector's FighterWingAPI: the fighters launched from one bay.
package com.fs.starfarer.api.combat;

import com.fs.starfarer.api.loading.FighterWingSpecAPI;

import java.util.List;

public interface FighterWingAPI {
    FighterWingSpecAPI getSpec();
    List<ShipAPI> getWingMembers();
    ShipAPI getSourceShip();
}
