// Stand-in for the game's weapon spec, read from a .wpn file.
package com.fs.starfarer.loading;

import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.combat.listeners.WeaponOPCostModifier;
import com.fs.starfarer.api.loading.WeaponSpecAPI;
import com.fs.starfarer.fleet.ShipStats;
import org.json.JSONArray;
import org.json.JSONObject;
import org.lwjgl.util.vector.Vector2f;
import java.util.List;
import java.util.ArrayList;
import java.awt.Color;

import java.util.LinkedHashSet;
import java.util.Set;

public class WeaponSpec implements WeaponSpecAPI {
    public JSONObject json;
    public String id;
    public WeaponAPI.WeaponType type, mountType;
    public WeaponAPI.WeaponSize size;
    public final Set<String> tags = new LinkedHashSet<>();
    public final Set<WeaponAPI.AIHints> hints = new LinkedHashSet<>();
    /** fire offsets (x forward, y left of the weapon) and angle offsets, by mount: turret, hardpoint, hidden */
    public final List<Vector2f> turretFireOffsets, hardpointFireOffsets, hiddenFireOffsets;
    public final List<Float> turretAngleOffsets, hardpointAngleOffsets, hiddenAngleOffsets;

    public WeaponSpec(JSONObject json) {
        this.json = json;
        id = json.getString("id");
        type = WeaponAPI.WeaponType.valueOf(json.optString("type", "BALLISTIC"));
        mountType = WeaponAPI.WeaponType.valueOf(json.optString("mountType", type.name()));
        size = WeaponAPI.WeaponSize.valueOf(json.optString("size", "SMALL"));
        JSONArray t = json.optJSONArray("tags");
        for (int i = 0; t != null && i < t.length(); i++) tags.add(t.getString(i));
        JSONArray h = json.optJSONArray("hints");
        for (int i = 0; h != null && i < h.length(); i++) hints.add(WeaponAPI.AIHints.valueOf(h.getString(i)));
        turretFireOffsets = offsets("turretOffsets");
        hardpointFireOffsets = offsets("hardpointOffsets");
        hiddenFireOffsets = offsets("hiddenOffsets");
        turretAngleOffsets = angles("turretAngleOffsets");
        hardpointAngleOffsets = angles("hardpointAngleOffsets");
        hiddenAngleOffsets = angles("hiddenAngleOffsets");
    }

    /** [x0, y0, x1, y1, ...]; one barrel at the weapon's centre when the file gives none */
    private List<Vector2f> offsets(String key) {
        List<Vector2f> out = new ArrayList<>();
        JSONArray a = json.optJSONArray(key);
        for (int i = 0; a != null && i + 1 < a.length(); i += 2) out.add(new Vector2f((float) a.getDouble(i), (float) a.getDouble(i + 1)));
        if (out.isEmpty()) out.add(new Vector2f());
        return out;
    }

    private List<Float> angles(String key) {
        List<Float> out = new ArrayList<>();
        JSONArray a = json.optJSONArray(key);
        for (int i = 0; a != null && i < a.length(); i++) out.add((float) a.getDouble(i));
        if (out.isEmpty()) out.add(0f);
        return out;
    }

    public float get(String name, float def) {
        return (float) json.optDouble(name, def);
    }

    /** The spec's OP, plus the stats' "<size>_<type>_mod" (at least 0), then the stats' WeaponOPCostModifiers. */
    public int getOPCost(MutableShipStatsAPI stats) {
        String mod = size.name().toLowerCase() + "_" + mountType.name().toLowerCase() + "_mod";
        int cost = Math.max(0, Math.round(stats.getDynamic().getMod(mod).computeEffective(get("OPs", 0))));
        for (Object l : ((ShipStats) stats).listeners) {
            if (l instanceof WeaponOPCostModifier) cost = ((WeaponOPCostModifier) l).getWeaponOPCost(stats, this, cost);
        }
        return cost;
    }

    public String getWeaponId() { return id; }
    public WeaponAPI.WeaponType getType() { return type; }
    public WeaponAPI.WeaponType getMountType() { return mountType; }
    public WeaponAPI.WeaponSize getSize() { return size; }
    public float getMaxRange() { return get("range", 0); }
    public float getBurstDuration() { return get("burstDuration", 0); }
    public List<Vector2f> getTurretFireOffsets() { return turretFireOffsets; }
    public List<Vector2f> getHardpointFireOffsets() { return hardpointFireOffsets; }
    public List<Vector2f> getHiddenFireOffsets() { return hiddenFireOffsets; }
    public List<Float> getTurretAngleOffsets() { return turretAngleOffsets; }
    public List<Float> getHardpointAngleOffsets() { return hardpointAngleOffsets; }
    public List<Float> getHiddenAngleOffsets() { return hiddenAngleOffsets; }
    public int getMaxAmmo() { return (int) get("ammo", 0); }
    /** the .wpn's glowColor [r, g, b, a], white without one */
    public Color getGlowColor() {
        JSONArray c = json.optJSONArray("glowColor");
        return c == null ? Color.WHITE : new Color(c.getInt(0), c.getInt(1), c.getInt(2), c.length() > 3 ? c.getInt(3) : 255);
    }
    /** A missile's spec, with its behaviour, for a missile weapon; none for other weapons. */
    public Object getProjectileSpec() {
        // This stub gives null for every specClass except "missile", so a projectile weapon gets
        // no spec here, unlike the game, which gives such a weapon a ProjectileSpecAPI.
        if (!"missile".equals(json.optString("specClass"))) return null;
        return (com.fs.starfarer.api.loading.MissileSpecAPI) () -> json.optJSONObject("behaviorSpec") == null ? new JSONObject() : json.getJSONObject("behaviorSpec");
    }

    /** A weapon spec from its file: a beam spec for a beam weapon. */
    public static WeaponSpec read(JSONObject json) {
        return "beam".equals(json.optString("specClass")) ? new BeamWeaponSpec(json) : new WeaponSpec(json);
    }

    public static class BeamWeaponSpec extends WeaponSpec implements com.fs.starfarer.api.loading.BeamWeaponSpecAPI {
        public BeamWeaponSpec(JSONObject json) { super(json); }
        public float getBeamChargeupTime() { return get("beamChargeupTime", 0); }
    }

    public int getBurstSize() { return (int) get("burstSize", 1); }
    public String getTurretSpriteName() { return json.optString("turretSprite", "graphics/weapons/" + id + "_turret.png"); }
    public String getHardpointSpriteName() { return json.optString("hardpointSprite", "graphics/weapons/" + id + "_hardpoint.png"); }
    public Set<String> getTags() { return tags; }
    public boolean hasTag(String tag) { return tags.contains(tag); }
}
