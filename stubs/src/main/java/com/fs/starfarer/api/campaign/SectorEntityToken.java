// Stand-in for Starsector's SectorEntityToken: anything that sits in a star system or in hyperspace.
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import org.lwjgl.util.vector.Vector2f;

import java.util.Set;

public interface SectorEntityToken {
    String getId();
    String getName();
    Vector2f getLocation();
    StarSystemAPI getStarSystem();
    FactionAPI getFaction();
    MarketAPI getMarket();
    MemoryAPI getMemoryWithoutUpdate();
    void addTag(String tag);
    boolean hasTag(String tag);
    Set<String> getTags();
    float getRadius();
    SectorEntityToken getOrbitFocus();
    void setOrbit(OrbitAPI orbit);
    void setCircularOrbit(SectorEntityToken focus, float angle, float orbitRadius, float orbitDays);
}
