// Stand-in for Starsector's CampaignTerrainPlugin: what a terrain does.
package com.fs.starfarer.api.campaign;

public interface CampaignTerrainPlugin {
    SectorEntityToken getEntity();
}
