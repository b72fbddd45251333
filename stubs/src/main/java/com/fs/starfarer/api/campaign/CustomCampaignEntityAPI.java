// Stand-in for Starsector's CustomCampaignEntityAPI: a station, gate or other entity of a custom type.
package com.fs.starfarer.api.campaign;

public interface CustomCampaignEntityAPI extends SectorEntityToken {
    String getCustomEntityType();
}
