// Stand-in for Starsector's CampaignFleetAPI: a fleet in the sector.
package com.fs.starfarer.api.campaign;

public interface CampaignFleetAPI {
    FactionAPI getFaction();
}
