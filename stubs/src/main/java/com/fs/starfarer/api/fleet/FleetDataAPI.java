// Stand-in for Starsector's FleetDataAPI: a fleet's members.
package com.fs.starfarer.api.fleet;

import com.fs.starfarer.api.campaign.CampaignFleetAPI;

public interface FleetDataAPI {
    CampaignFleetAPI getFleet();
}
