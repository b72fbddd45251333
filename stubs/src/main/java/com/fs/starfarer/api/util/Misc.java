// Stand-in for Starsector's Misc: the helpers that the mod calls.
package com.fs.starfarer.api.util;

import org.lwjgl.util.vector.Vector2f;

import java.awt.Color;
import java.util.Random;

public class Misc {
    public static Random random = new Random();

    public static Color getHighlightColor() { return new Color(255, 200, 0); }
    public static Color getPositiveHighlightColor() { return new Color(100, 255, 100); }
    public static Color getNegativeHighlightColor() { return new Color(255, 80, 80); }
    public static Color getTextColor() { return new Color(220, 220, 220); }
    public static Color getGrayColor() { return new Color(140, 140, 140); }
    public static Color getBasePlayerColor() { return new Color(100, 200, 255); }
    public static Color getDarkPlayerColor() { return new Color(30, 70, 100); }
    public static Color getBrightPlayerColor() { return new Color(170, 230, 255); }

    public static float getDistance(Vector2f a, Vector2f b) {
        float dx = a.x - b.x, dy = a.y - b.y;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    public static Vector2f getUnitVectorAtDegreeAngle(float degrees) {
        double r = Math.toRadians(degrees);
        return new Vector2f((float) Math.cos(r), (float) Math.sin(r));
    }

    /** The angle from one point to another, in degrees, 0 to 360. */
    public static float getAngleInDegrees(Vector2f from, Vector2f to) {
        float a = (float) Math.toDegrees(Math.atan2(to.y - from.y, to.x - from.x));
        return a < 0 ? a + 360f : a;
    }

    public static Vector2f getPointAtRadius(Vector2f from, float r) {
        Vector2f v = getUnitVectorAtDegreeAngle(random.nextFloat() * 360f);
        return new Vector2f(from.x + v.x * r, from.y + v.y * r);
    }

    public static Vector2f getPointWithinRadius(Vector2f from, float r) {
        return getPointAtRadius(from, r * random.nextFloat());
    }

    /** A point within the radius, spread evenly over the disc's area. */
    public static Vector2f getPointWithinRadiusUniform(Vector2f from, float r, Random rand) {
        Vector2f v = getUnitVectorAtDegreeAngle(rand.nextFloat() * 360f);
        float d = r * (float) Math.sqrt(rand.nextFloat());
        return new Vector2f(from.x + v.x * d, from.y + v.y * d);
    }

    public static Color setAlpha(Color c, int alpha) {
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), Math.max(0, Math.min(255, alpha)));
    }

    /** The colour with its saturation scaled. */
    public static Color scaleColorSaturate(Color c, float factor) {
        float[] hsb = Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), null);
        Color out = Color.getHSBColor(hsb[0], Math.min(1f, hsb[1] * factor), hsb[2]);
        return setAlpha(out, c.getAlpha());
    }

    public static final float MAX_OFFICER_LEVEL = 5f;

    public static String genUID() { return java.util.UUID.randomUUID().toString(); }

    /** The skills the person has at elite level (2). */
    public static int getNumEliteSkills(com.fs.starfarer.api.characters.PersonAPI person) {
        return ((com.fs.starfarer.characters.Person) person).stats.eliteCount();
    }

    /** The vector made unit length in place; a zero vector stays as it is. */
    public static Vector2f normalise(Vector2f v) {
        if (v.lengthSquared() > 0) v.normalise();
        return v;
    }

    /** The angle of a vector, in degrees, 0 to 360. */
    public static float getAngleInDegrees(Vector2f v) {
        return getAngleInDegrees(new Vector2f(), v);
    }

    public static float getDistanceSq(Vector2f a, Vector2f b) {
        float dx = a.x - b.x, dy = a.y - b.y;
        return dx * dx + dy * dy;
    }

    /** The signed turn from one angle to another, in degrees, -180 to 180. */
    public static float getAngleDiff(float from, float to) {
        return ((to - from) % 360f + 540f) % 360f - 180f;
    }

    /** Whether the point lies within the arc (its full width, in degrees) centred on the direction, seen from the centre. */
    public static boolean isInArc(float direction, float arc, Vector2f from, Vector2f to) {
        return Math.abs(getAngleDiff(direction, getAngleInDegrees(from, to))) <= arc / 2f;
    }

    /** The nearest live enemy ship of at least the given size within the range (to its edge when radius counts), or null. */
    public static com.fs.starfarer.api.combat.ShipAPI findClosestShipEnemyOf(com.fs.starfarer.api.combat.ShipAPI ship, Vector2f loc,
            com.fs.starfarer.api.combat.ShipAPI.HullSize smallestToNote, float maxRange, boolean considerShipRadius) {
        com.fs.starfarer.api.combat.ShipAPI best = null;
        float bestDist = Float.MAX_VALUE;
        for (com.fs.starfarer.api.combat.ShipAPI s : com.fs.starfarer.api.Global.getCombatEngine().getShips()) {
            if (!s.isAlive() || s.getOwner() == ship.getOwner() || s.getHullSize().ordinal() < smallestToNote.ordinal()) continue;
            float d = getDistance(loc, s.getLocation()) - (considerShipRadius ? s.getCollisionRadius() : 0f);
            if (d <= maxRange && d < bestDist) {
                best = s;
                bestDist = d;
            }
        }
        return best;
    }

    /** The angle brought into 0 to 360 degrees. */
    public static float normalizeAngle(float angle) {
        return (angle % 360f + 360f) % 360f;
    }

    /** 1 to turn left (counter-clockwise), -1 to turn right, 0 when already facing that way. */
    public static float getClosestTurnDirection(float facing, float desired) {
        float diff = getAngleDiff(facing, desired);
        return diff > 0 ? 1f : diff < 0 ? -1f : 0f;
    }

    // campaign helpers (JOBS.md section I)
    /** units of distance in a light-year */
    public static final float UNITS_PER_LIGHT_YEAR = 2000f;

    public static Color getButtonTextColor() { return getBasePlayerColor(); }

    /** The faction the player holds a commission with; the stand-in has no commissions. */
    public static com.fs.starfarer.api.campaign.FactionAPI getCommissionFaction() { return null; }

    public static float interpolate(float from, float to, float progress) { return from + (to - from) * progress; }

    public static float getSizeNum(com.fs.starfarer.api.combat.ShipAPI.HullSize size) {
        switch (size) {
            case FRIGATE: return 1f;
            case DESTROYER: return 2f;
            case CRUISER: return 3f;
            case CAPITAL_SHIP: return 4f;
            default: return 0f;
        }
    }

    /** Where the entity is in hyperspace: its system's place, or its own outside any system. */
    private static Vector2f hyperLocation(com.fs.starfarer.api.campaign.SectorEntityToken e) {
        return e.getStarSystem() != null ? e.getStarSystem().getLocation() : e.getLocation();
    }

    public static float getDistanceLY(com.fs.starfarer.api.campaign.SectorEntityToken a, com.fs.starfarer.api.campaign.SectorEntityToken b) {
        return getDistance(hyperLocation(a), hyperLocation(b)) / UNITS_PER_LIGHT_YEAR;
    }

    /** The entity gets an abandoned station's market: a market of its own with a storage submarket. */
    public static void setAbandonedStationMarket(String marketId, com.fs.starfarer.api.campaign.SectorEntityToken entity) {
        com.fs.starfarer.campaign.Market m = new com.fs.starfarer.campaign.Market(marketId, entity.getName(), entity);
        m.addSubmarket("storage");
        ((com.fs.starfarer.campaign.Entity) entity).market = m;
        entity.getMemoryWithoutUpdate().set("$abandonedStation", true);
    }

    public static com.fs.starfarer.api.campaign.CampaignTerrainAPI getHyperspaceTerrain() {
        return ((com.fs.starfarer.campaign.Sector) com.fs.starfarer.api.Global.getSector()).hyperspace;
    }

    /** The corona terrain around the star, or null. */
    public static com.fs.starfarer.api.impl.campaign.terrain.StarCoronaTerrainPlugin getCoronaFor(com.fs.starfarer.api.campaign.PlanetAPI star) {
        if (star == null || star.getStarSystem() == null) return null;
        for (com.fs.starfarer.api.campaign.SectorEntityToken e : star.getStarSystem().getAllEntities()) {
            if (!(e instanceof com.fs.starfarer.api.campaign.CampaignTerrainAPI)) continue;
            Object p = ((com.fs.starfarer.api.campaign.CampaignTerrainAPI) e).getPlugin();
            if (p instanceof com.fs.starfarer.api.impl.campaign.terrain.StarCoronaTerrainPlugin
                    && ((com.fs.starfarer.api.impl.campaign.terrain.StarCoronaTerrainPlugin) p).star == star) {
                return (com.fs.starfarer.api.impl.campaign.terrain.StarCoronaTerrainPlugin) p;
            }
        }
        return null;
    }

    /** A rule token: a literal, or a $variable read from the memory map ($global.x from "global", $player.x from "player", else "local"). */
    public static class Token {
        public final String string;

        public Token(String string) { this.string = string; }

        public boolean isVariable() { return string.startsWith("$"); }

        public String getString(java.util.Map<String, com.fs.starfarer.api.campaign.rules.MemoryAPI> memoryMap) {
            if (!isVariable()) return string;
            String memory = "local", key = string;
            int dot = string.indexOf('.');
            if (dot > 0 && memoryMap.containsKey(string.substring(1, dot))) {
                memory = string.substring(1, dot);
                key = "$" + string.substring(dot + 1);
            }
            com.fs.starfarer.api.campaign.rules.MemoryAPI m = memoryMap.get(memory);
            return m == null || !m.contains(key) ? null : String.valueOf(m.get(key));
        }

        public int getInt(java.util.Map<String, com.fs.starfarer.api.campaign.rules.MemoryAPI> memoryMap) {
            return (int) Float.parseFloat(getString(memoryMap));
        }

        public String toString() { return string; }
    }
}
