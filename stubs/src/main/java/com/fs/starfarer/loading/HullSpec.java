// Stand-in for the game's hull spec, read from a .ship file.
package com.fs.starfarer.loading;

import com.fs.starfarer.api.combat.ShieldAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipHullSpecAPI;
import com.fs.starfarer.api.loading.WeaponSlotAPI;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HullSpec implements ShipHullSpecAPI, Cloneable {
    public JSONObject json;
    public String hullId, baseHullId, hullName, systemId, manufacturer;
    public ShipAPI.HullSize hullSize;
    public Set<String> tags = new LinkedHashSet<>();
    public List<String> builtInMods = new ArrayList<>();
    public Map<String, String> builtInWeapons = new LinkedHashMap<>();
    public List<WeaponSlot> slots = new ArrayList<>();

    public HullSpec(JSONObject json) {
        this.json = json;
        hullId = json.getString("hullId");
        baseHullId = json.optString("baseHullId", null);
        hullName = json.optString("hullName", hullId);
        hullSize = ShipAPI.HullSize.valueOf(json.optString("hullSize", "FRIGATE"));
        systemId = json.optString("systemId", null);
        manufacturer = json.optString("manufacturer", "");
        JSONArray t = json.optJSONArray("tags");
        for (int i = 0; t != null && i < t.length(); i++) tags.add(t.getString(i));
        JSONArray m = json.optJSONArray("builtInMods");
        for (int i = 0; m != null && i < m.length(); i++) builtInMods.add(m.getString(i));
        JSONObject w = json.optJSONObject("builtInWeapons");
        if (w != null) for (String k : w.keySet()) builtInWeapons.put(k, w.getString(k));
        JSONArray s = json.optJSONArray("weaponSlots");
        for (int i = 0; s != null && i < s.length(); i++) {
            WeaponSlot slot = new WeaponSlot(s.getJSONObject(i));
            slot.builtIn = builtInWeapons.containsKey(slot.id) || slot.builtIn;
            slots.add(slot);
        }
    }

    /** A number from the .ship file, e.g. "hitpoints" or a stat's base such as "maxSpeed". */
    public float getBaseStat(String name, float def) {
        return (float) json.optDouble(name, def);
    }

    public WeaponSlot getSlot(String id) {
        for (WeaponSlot s : slots) if (s.id.equals(id)) return s;
        return null;
    }

    public String getHullId() { return hullId; }
    public String getBaseHullId() { return baseHullId; }
    public String getHullName() { return hullName; }
    public ShipAPI.HullSize getHullSize() { return hullSize; }
    public Set<String> getTags() { return tags; }
    public String getManufacturer() { return manufacturer; }
    public String getDParentHullId() { return json.optString("dParentHullId", null); }
    public ShieldAPI.ShieldType getShieldType() { return ShieldAPI.ShieldType.valueOf(json.optString("shieldType", "NONE")); }
    public String getShipSystemId() { return systemId; }
    public String getSpriteName() { return json.optString("spriteName", "graphics/ships/" + hullId + ".png"); }
    public String getDesignation() { return json.optString("designation", hullSize.name()); }
    public String getHullNameWithDashClass() { return hullName + "-class"; }
    public float getSuppliesToRecover() { return getBaseStat("suppliesToRecover", 0); }
    public void setShipSystemId(String systemId) { this.systemId = systemId; }
    public List<WeaponSlotAPI> getAllWeaponSlotsCopy() { return new ArrayList<>(slots); }

    /** A copy with its own slots, so that changes to it leave this spec alone. */
    public Object clone() {
        try {
            HullSpec c = (HullSpec) super.clone();
            c.tags = new LinkedHashSet<>(tags);
            c.builtInMods = new ArrayList<>(builtInMods);
            c.builtInWeapons = new LinkedHashMap<>(builtInWeapons);
            c.slots = new ArrayList<>();
            for (WeaponSlot s : slots) c.slots.add(s.copy());
            return c;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
