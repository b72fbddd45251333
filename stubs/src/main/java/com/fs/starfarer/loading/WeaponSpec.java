// Stand-in for the game's weapon spec, read from a .wpn file.
package com.fs.starfarer.loading;

import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.combat.listeners.WeaponOPCostModifier;
import com.fs.starfarer.api.loading.WeaponSpecAPI;
import com.fs.starfarer.fleet.ShipStats;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashSet;
import java.util.Set;

public class WeaponSpec implements WeaponSpecAPI {
    public JSONObject json;
    public String id;
    public WeaponAPI.WeaponType type, mountType;
    public WeaponAPI.WeaponSize size;
    public final Set<String> tags = new LinkedHashSet<>();
    public final Set<WeaponAPI.AIHints> hints = new LinkedHashSet<>();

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
    public int getBurstSize() { return (int) get("burstSize", 1); }
    public String getTurretSpriteName() { return json.optString("turretSprite", "graphics/weapons/" + id + "_turret.png"); }
    public String getHardpointSpriteName() { return json.optString("hardpointSprite", "graphics/weapons/" + id + "_hardpoint.png"); }
    public Set<String> getTags() { return tags; }
    public boolean hasTag(String tag) { return tags.contains(tag); }
}
