// Stand-in for Starsector's StarSystemAPI: a star system, its entities, fleets and scripts.
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.impl.campaign.procgen.StarSystemGenerator;
import org.lwjgl.util.vector.Vector2f;

import java.util.List;

public interface StarSystemAPI {
    String getName();
    Vector2f getLocation();
    void setProcgen(boolean procgen);
    void setBackgroundTextureFilename(String path);
    void setType(StarSystemGenerator.StarSystemType type);
    PlanetAPI initStar(String id, String type, float radius, float coronaSize);
    void initNonStarCenter();
    void setStar(PlanetAPI star);
    SectorEntityToken getCenter();
    PlanetAPI addPlanet(String id, SectorEntityToken focus, String name, String type, float angle, float radius, float orbitRadius, float orbitDays);
    CustomCampaignEntityAPI addCustomEntity(String id, String name, String type, String factionId);
    void autogenerateHyperspaceJumpPoints(boolean generateEntrancesAtGasGiants, boolean generateFringeJumpPoint, boolean generateJumpPointsForPlanets);
    SectorEntityToken getHyperspaceAnchor();
    void addTag(String tag);
    void removeEntity(SectorEntityToken entity);
    List<SectorEntityToken> getAllEntities();
    List<SectorEntityToken> getCustomEntitiesWithTag(String tag);
    List<PlanetAPI> getPlanets();
    List<CampaignFleetAPI> getFleets();
    void spawnFleet(SectorEntityToken from, float offsetX, float offsetY, CampaignFleetAPI fleet);
    void addScript(EveryFrameScript script);
}
