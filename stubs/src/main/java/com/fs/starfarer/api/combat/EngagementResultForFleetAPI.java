// Stand-in for Starsector's EngagementResultForFleetAPI: one side's fleet and the ships it deployed.
package com.fs.starfarer.api.combat;

import com.fs.starfarer.api.campaign.CampaignFleetAPI;

import java.util.List;

public interface EngagementResultForFleetAPI {
    CampaignFleetAPI getFleet();
    List<DeployedFleetMemberAPI> getAllEverDeployedCopy();
}
