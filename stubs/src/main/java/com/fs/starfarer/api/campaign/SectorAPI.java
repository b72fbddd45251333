// Stand-in for Starsector's SectorAPI: the campaign.
package com.fs.starfarer.api.campaign;

import java.util.Map;

public interface SectorAPI {
    Map<String, Object> getPersistentData();
    CampaignFleetAPI getPlayerFleet();
    FactionAPI getPlayerFaction();
}
