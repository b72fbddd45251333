// Stand-in for the game's fighter wing spec, read from a .wing file.
package com.fs.starfarer.loading;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipVariantAPI;
import com.fs.starfarer.api.combat.listeners.FighterOPCostModifier;
import com.fs.starfarer.api.loading.FighterWingSpecAPI;
import com.fs.starfarer.fleet.ShipStats;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashSet;
import java.util.Set;

public class WingSpec implements FighterWingSpecAPI {
    public final JSONObject json;
    public final String id;
    public final Set<String> tags = new LinkedHashSet<>();

    public WingSpec(JSONObject json) {
        this.json = json;
        id = json.getString("id");
        JSONArray t = json.optJSONArray("tags");
        for (int i = 0; t != null && i < t.length(); i++) tags.add(t.getString(i));
    }

    public String getId() { return id; }
    public int getNumFighters() { return json.optInt("num", 1); }
    public float getRefitTime() { return (float) json.optDouble("refitTime", 10); }
    public Set<String> getTags() { return tags; }
    public boolean hasTag(String tag) { return tags.contains(tag); }
    public ShipVariantAPI getVariant() { return Global.getSettings().getVariant(json.getString("variant")); }

    /** The spec's OP, then the stats' FighterOPCostModifiers. */
    public int getOpCost(MutableShipStatsAPI stats) {
        int cost = json.optInt("OPs", 0);
        if (stats != null) {
            for (Object l : ((ShipStats) stats).listeners) {
                if (l instanceof FighterOPCostModifier) cost = ((FighterOPCostModifier) l).getFighterOPCost(stats, this, cost);
            }
        }
        return cost;
    }
}
