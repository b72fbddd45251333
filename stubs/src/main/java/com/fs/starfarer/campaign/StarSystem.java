// Stand-in for the game's star system: its centre, planets, custom entities, terrain, fleets and scripts.
package com.fs.starfarer.campaign;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.CustomCampaignEntityAPI;
import com.fs.starfarer.api.campaign.PlanetAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.impl.campaign.procgen.StarSystemGenerator;
import com.fs.starfarer.api.impl.campaign.terrain.StarCoronaTerrainPlugin;
import org.lwjgl.util.vector.Vector2f;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class StarSystem implements StarSystemAPI {
    public final String name;
    /** where the system sits in hyperspace */
    public final Vector2f location = new Vector2f();
    public final List<SectorEntityToken> entities = new ArrayList<>();
    public final List<CampaignFleet> fleets = new ArrayList<>();
    public final List<EveryFrameScript> scripts = new ArrayList<>();
    public final Set<String> tags = new LinkedHashSet<>();
    public StarSystemGenerator.StarSystemType type;
    public PlanetAPI star;
    public SectorEntityToken center;
    public Entity hyperspaceAnchor;
    public String background;
    public boolean procgen;

    public StarSystem(String name) {
        this.name = name;
    }

    private <T extends Entity> T add(T e) {
        e.system = this;
        entities.add(e);
        return e;
    }

    public String getName() { return name; }
    public Vector2f getLocation() { return location; }
    public void setProcgen(boolean procgen) { this.procgen = procgen; }
    public void setBackgroundTextureFilename(String path) { background = path; }
    public void setType(StarSystemGenerator.StarSystemType type) { this.type = type; }

    /** The star at the centre, and its corona as a terrain. */
    public PlanetAPI initStar(String id, String type, float radius, float coronaSize) {
        Entity.Planet s = add(new Entity.Planet(id, name, type, radius, true));
        star = s;
        center = s;
        Entity.Terrain corona = add(new Entity.Terrain(id + "_corona", name + " corona"));
        corona.plugin = new StarCoronaTerrainPlugin(corona, s, coronaSize);
        return s;
    }

    public void initNonStarCenter() { center = add(new Entity(name.toLowerCase() + "_center", name + " center", "neutral")); }
    public void setStar(PlanetAPI star) { this.star = star; }
    public SectorEntityToken getCenter() { return center; }

    public PlanetAPI addPlanet(String id, SectorEntityToken focus, String name, String type, float angle, float radius, float orbitRadius, float orbitDays) {
        Entity.Planet p = add(new Entity.Planet(id, name, type, radius, false));
        p.setCircularOrbit(focus, angle, orbitRadius, orbitDays);
        return p;
    }

    public CustomCampaignEntityAPI addCustomEntity(String id, String name, String type, String factionId) {
        return add(new Entity.Custom(id == null ? type + "_" + entities.size() : id, name, type, factionId));
    }

    /** The system's anchor in hyperspace, and a fringe jump point beyond its farthest entity. */
    public void autogenerateHyperspaceJumpPoints(boolean generateEntrancesAtGasGiants, boolean generateFringeJumpPoint, boolean generateJumpPointsForPlanets) {
        getHyperspaceAnchor();
        // Only the fringe flag counts here. The gas-giant and planet flags are ignored, while the
        // game also places jump points at those bodies when asked.
        if (!generateFringeJumpPoint) return;
        float far = 0;
        for (SectorEntityToken e : entities) far = Math.max(far, e.getLocation().length());
        Entity.Custom jp = add(new Entity.Custom(name.toLowerCase() + "_fringe_jump_point", name + " Fringe Jump-point", "jump_point", "neutral"));
        jp.location.set(far + 2000f, 0);
    }

    public SectorEntityToken getHyperspaceAnchor() {
        if (hyperspaceAnchor == null) {
            hyperspaceAnchor = new Entity(name.toLowerCase() + "_anchor", name + " hyperspace anchor", "neutral");
            hyperspaceAnchor.location.set(location);
        }
        return hyperspaceAnchor;
    }

    public void addTag(String tag) { tags.add(tag); }

    public void removeEntity(SectorEntityToken entity) {
        entities.remove(entity);
        fleets.remove(entity);
    }

    public List<SectorEntityToken> getAllEntities() {
        List<SectorEntityToken> all = new ArrayList<>(entities);
        all.addAll(fleets);
        return all;
    }

    public List<SectorEntityToken> getCustomEntitiesWithTag(String tag) {
        List<SectorEntityToken> out = new ArrayList<>();
        for (SectorEntityToken e : entities) if (e instanceof CustomCampaignEntityAPI && e.hasTag(tag)) out.add(e);
        return out;
    }

    public List<PlanetAPI> getPlanets() {
        List<PlanetAPI> out = new ArrayList<>();
        for (SectorEntityToken e : entities) if (e instanceof PlanetAPI) out.add((PlanetAPI) e);
        return out;
    }

    public List<CampaignFleetAPI> getFleets() { return new ArrayList<>(fleets); }

    /** The fleet appears at the offset from the entity. */
    public void spawnFleet(SectorEntityToken from, float offsetX, float offsetY, CampaignFleetAPI fleet) {
        CampaignFleet f = (CampaignFleet) fleet;
        f.location.set(from.getLocation().x + offsetX, from.getLocation().y + offsetY);
        f.system = this;
        fleets.add(f);
    }

    public void addScript(EveryFrameScript script) { scripts.add(script); }

    /** The system's scripts, then its fleets. */
    public void advance(float amount) {
        Sector.run(scripts, amount);
        for (CampaignFleet f : new ArrayList<>(fleets)) f.advance(amount);
    }
}
