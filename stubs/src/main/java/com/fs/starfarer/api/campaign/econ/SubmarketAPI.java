// Stand-in for Starsector's SubmarketAPI: a part of a market with its own cargo, such as storage.
package com.fs.starfarer.api.campaign.econ;

import com.fs.starfarer.api.campaign.CargoAPI;

public interface SubmarketAPI {
    String getSpecId();
    CargoAPI getCargo();
}
