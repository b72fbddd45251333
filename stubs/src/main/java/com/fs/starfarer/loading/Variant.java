// Stand-in for the game's variant, read from a .variant file or made empty for a hull.
package com.fs.starfarer.loading;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipHullSpecAPI;
import com.fs.starfarer.api.combat.ShipVariantAPI;
import com.fs.starfarer.api.loading.VariantSource;
import com.fs.starfarer.api.loading.WeaponSlotAPI;
import com.fs.starfarer.api.loading.WeaponSpecAPI;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Variant implements ShipVariantAPI {
    public String variantId;
    public JSONObject json;
    public HullSpec hullSpec;
    public Set<String> hullMods = new LinkedHashSet<>();
    public Set<String> sMods = new LinkedHashSet<>();
    public Set<String> permaMods = new LinkedHashSet<>();
    /** the stats of the fleet member that holds this variant */
    public MutableShipStatsAPI statsForOpCosts;
    public Set<String> tags = new LinkedHashSet<>();
    /** slot id to weapon id, the hull's built-in weapons included */
    public Map<String, String> weapons = new LinkedHashMap<>();
    public List<String> wings = new ArrayList<>();

    public Variant(String variantId, HullSpec hullSpec) {
        this.variantId = variantId;
        this.hullSpec = hullSpec;
        hullMods.addAll(hullSpec.builtInMods);
        weapons.putAll(hullSpec.builtInWeapons);
    }

    public static Variant read(JSONObject j, HullSpec hull) {
        Variant v = new Variant(j.getString("variantId"), hull);
        v.json = j;
        add(v.hullMods, j.optJSONArray("hullMods"));
        add(v.sMods, j.optJSONArray("sMods"));
        add(v.permaMods, j.optJSONArray("permaMods"));
        v.hullMods.addAll(v.permaMods);
        v.hullMods.addAll(v.sMods);
        add(v.tags, j.optJSONArray("tags"));
        add(v.wings, j.optJSONArray("wings"));
        JSONObject w = j.optJSONObject("weapons");
        if (w != null) for (String k : w.keySet()) v.weapons.put(k, w.getString(k));
        return v;
    }

    private static void add(Collection<String> to, JSONArray a) {
        for (int i = 0; a != null && i < a.length(); i++) to.add(a.getString(i));
    }

    public Variant copy() {
        Variant v = new Variant(variantId, hullSpec);
        v.json = json;
        v.hullMods = new LinkedHashSet<>(hullMods);
        v.sMods = new LinkedHashSet<>(sMods);
        v.permaMods = new LinkedHashSet<>(permaMods);
        v.tags = new LinkedHashSet<>(tags);
        v.weapons = new LinkedHashMap<>(weapons);
        v.wings = new ArrayList<>(wings);
        return v;
    }

    public String getHullVariantId() { return variantId; }
    public ShipHullSpecAPI getHullSpec() { return hullSpec; }
    public ShipAPI.HullSize getHullSize() { return hullSpec.hullSize; }
    public Collection<String> getHullMods() { return hullMods; }
    public boolean hasHullMod(String id) { return hullMods.contains(id); }
    public Collection<String> getTags() { return tags; }
    public List<String> getFittedWings() { return wings; }
    public List<String> getFittedWeaponSlots() { return new ArrayList<>(weapons.keySet()); }
    public String getWeaponId(String slotId) { return weapons.get(slotId); }
    public WeaponSpecAPI getWeaponSpec(String slotId) {
        return weapons.containsKey(slotId) ? Global.getSettings().getWeaponSpec(weapons.get(slotId)) : null;
    }
    public WeaponSlotAPI getSlot(String slotId) { return hullSpec.getSlot(slotId); }
    public void addWeapon(String slotId, String weaponId) { weapons.put(slotId, weaponId); }
    public void clearSlot(String slotId) { weapons.remove(slotId); }
    public void addMod(String modId) { hullMods.add(modId); }
    public void removeMod(String modId) {
        if (!permaMods.contains(modId) && !hullSpec.builtInMods.contains(modId)) hullMods.remove(modId);
    }
    public void addPermaMod(String modId) {
        permaMods.add(modId);
        hullMods.add(modId);
    }
    public void removePermaMod(String modId) {
        permaMods.remove(modId);
        hullMods.remove(modId);
    }
    public void addTag(String tag) { tags.add(tag); }
    public Variant clone() { return copy(); }
    public void setHullVariantId(String variantId) { this.variantId = variantId; }
    /** Where the variant comes from; the stand-in does not tell them apart. */
    public void setSource(VariantSource source) {}
    public MutableShipStatsAPI getStatsForOpCosts() { return statsForOpCosts; }
    public void setHullSpecAPI(ShipHullSpecAPI spec) { hullSpec = (HullSpec) spec; }

    /** The effects of the variant's hullmods that the game knows, in the variant's order. */
    public List<com.fs.starfarer.api.combat.HullModEffect> hullModEffects() {
        List<com.fs.starfarer.api.combat.HullModEffect> out = new ArrayList<>();
        for (String modId : hullMods) {
            HullModSpec mod = ((com.fs.starfarer.settings.Settings) Global.getSettings()).getHullModSpec(modId);
            if (mod != null) out.add(mod.getEffect());
        }
        return out;
    }
}
