// Stand-in for the game's sector entities: anything with a place in a star system or hyperspace; planets, custom entities and terrain are its kinds.
package com.fs.starfarer.campaign;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignTerrainAPI;
import com.fs.starfarer.api.campaign.CampaignTerrainPlugin;
import com.fs.starfarer.api.campaign.CustomCampaignEntityAPI;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.OrbitAPI;
import com.fs.starfarer.api.campaign.PlanetAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import org.lwjgl.util.vector.Vector2f;

import java.util.LinkedHashSet;
import java.util.Set;

public class Entity implements SectorEntityToken {
    public String id, name, factionId;
    public final Vector2f location = new Vector2f();
    public StarSystem system;
    public MarketAPI market;
    public final Memory memory = new Memory();
    public final Set<String> tags = new LinkedHashSet<>();
    public float radius;
    public OrbitAPI orbit;

    public Entity(String id, String name, String factionId) {
        this.id = id;
        this.name = name;
        this.factionId = factionId;
        memory.set("$id", id);
    }

    public String getId() { return id; }
    public String getName() { return name; }
    public Vector2f getLocation() { return location; }
    public StarSystemAPI getStarSystem() { return system; }
    public FactionAPI getFaction() { return Global.getSector().getFaction(factionId); }
    public MarketAPI getMarket() { return market; }
    public MemoryAPI getMemoryWithoutUpdate() { return memory; }
    public void addTag(String tag) { tags.add(tag); }
    public boolean hasTag(String tag) { return tags.contains(tag); }
    public Set<String> getTags() { return tags; }
    public float getRadius() { return radius; }
    public SectorEntityToken getOrbitFocus() { return orbit == null ? null : orbit.getFocus(); }
    public void setOrbit(OrbitAPI orbit) { this.orbit = orbit; }

    /** Placed on the circle around the focus at that angle; orbits do not move in the stand-in. */
    public void setCircularOrbit(SectorEntityToken focus, float angle, float orbitRadius, float orbitDays) {
        // The orbitDays argument is ignored here, while in Starsector it sets how many days the
        // entity takes to go once round its focus; this stub only places the entity at its
        // starting point on the circle.
        orbit = () -> focus;
        double a = Math.toRadians(angle);
        location.set(focus.getLocation().x + orbitRadius * (float) Math.cos(a), focus.getLocation().y + orbitRadius * (float) Math.sin(a));
    }

    public String toString() { return id + (name == null || name.equals(id) ? "" : " \"" + name + "\""); }

    public static class Planet extends Entity implements PlanetAPI {
        public final String typeId;
        public final boolean star;

        public Planet(String id, String name, String typeId, float radius, boolean star) {
            super(id, name, "neutral");
            this.typeId = typeId;
            this.radius = radius;
            this.star = star;
        }

        public String getTypeId() { return typeId; }
        public boolean isStar() { return star; }
        public String toString() { return (star ? "star " : "planet ") + super.toString() + " (" + typeId + ")"; }
    }

    public static class Custom extends Entity implements CustomCampaignEntityAPI {
        public final String type;

        public Custom(String id, String name, String type, String factionId) {
            super(id, name == null ? com.fs.starfarer.settings.CampaignSpecs.get().defaultName(type) : name, factionId);
            this.type = type;
            memory.set("$customType", type);
        }

        public String getCustomEntityType() { return type; }
        public String toString() { return type + " " + super.toString() + (market == null ? "" : ", market " + market.getId()); }
    }

    public static class Terrain extends Entity implements CampaignTerrainAPI {
        public CampaignTerrainPlugin plugin;

        public Terrain(String id, String name) {
            super(id, name, "neutral");
        }

        public CampaignTerrainPlugin getPlugin() { return plugin; }
        public String toString() { return "terrain " + super.toString(); }
    }
}
