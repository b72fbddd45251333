// Stand-in for Starsector's StarCoronaTerrainPlugin: the corona around a star.
package com.fs.starfarer.api.impl.campaign.terrain;

import com.fs.starfarer.api.campaign.CampaignTerrainPlugin;
import com.fs.starfarer.api.campaign.PlanetAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;

public class StarCoronaTerrainPlugin implements CampaignTerrainPlugin {
    private final SectorEntityToken entity;
    public final PlanetAPI star;
    public final float size;

    public StarCoronaTerrainPlugin(SectorEntityToken entity, PlanetAPI star, float size) {
        this.entity = entity;
        this.star = star;
        this.size = size;
    }

    public SectorEntityToken getEntity() { return entity; }
}
