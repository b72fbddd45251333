// Stand-in for Starsector's CampaignFleetAPI: a fleet in the sector.
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.fleet.FleetDataAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;

public interface CampaignFleetAPI {
    FactionAPI getFaction();
    FleetDataAPI getFleetData();
    CargoAPI getCargo();
    MemoryAPI getMemoryWithoutUpdate();
    boolean isPlayerFleet();
}
