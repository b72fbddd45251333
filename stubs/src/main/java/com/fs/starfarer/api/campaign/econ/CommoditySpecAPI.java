// Stand-in for Starsector's CommoditySpecAPI: a commodity as commodities.csv defines it.
package com.fs.starfarer.api.campaign.econ;

public interface CommoditySpecAPI {
    String getId();
    String getName();
    String getIconName();
    float getBasePrice();
}
