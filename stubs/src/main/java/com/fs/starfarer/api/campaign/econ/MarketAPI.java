// Stand-in for Starsector's MarketAPI: a market and its submarkets.
package com.fs.starfarer.api.campaign.econ;

import com.fs.starfarer.api.campaign.SectorEntityToken;

import java.util.List;

public interface MarketAPI {
    String getId();
    String getName();
    SectorEntityToken getPrimaryEntity();
    SubmarketAPI getSubmarket(String specId);
    List<SubmarketAPI> getSubmarketsCopy();
}
