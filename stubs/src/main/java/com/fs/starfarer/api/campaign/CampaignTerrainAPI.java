// Stand-in for Starsector's CampaignTerrainAPI: a terrain entity (hyperspace, a star's corona) and its plugin.
package com.fs.starfarer.api.campaign;

public interface CampaignTerrainAPI extends SectorEntityToken {
    CampaignTerrainPlugin getPlugin();
}
