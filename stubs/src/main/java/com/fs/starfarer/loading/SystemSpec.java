// Stand-in for the game's ship system spec, read from a .system file.
package com.fs.starfarer.loading;

import org.json.JSONObject;

public class SystemSpec implements com.fs.starfarer.api.combat.ShipSystemSpecAPI {
    public String id, name, statsScript, aiScript;
    public float in, active, out, cooldown, fluxCost, fluxCostFraction, uses, regen, range;
    public boolean toggle, runScriptWhileIdle, droneLauncher;
    public final java.util.Set<String> tags = new java.util.HashSet<>();
    public String icon;

    public SystemSpec(JSONObject j) {
        id = j.getString("id");
        name = j.optString("name", id);
        statsScript = j.optString("statsScript", null);
        aiScript = j.optString("aiScript", null);
        in = (float) j.optDouble("in", 0);
        active = (float) j.optDouble("active", 0);
        out = (float) j.optDouble("out", 0);
        cooldown = (float) j.optDouble("cooldown", 0);
        fluxCost = (float) j.optDouble("fluxCost", 0);
        fluxCostFraction = (float) j.optDouble("fluxCostFraction", 0);
        uses = (float) j.optDouble("uses", 0);
        regen = (float) j.optDouble("regen", 0);
        range = (float) j.optDouble("range", 0);
        toggle = j.optBoolean("toggle", false);
        runScriptWhileIdle = j.optBoolean("runScriptWhileIdle", false);
        droneLauncher = j.optBoolean("droneLauncher", false);
        icon = j.optString("icon", null);
        for (int i = 0; j.has("tags") && i < j.getJSONArray("tags").length(); i++) tags.add(j.getJSONArray("tags").getString(i));
    }

    public String getName() { return name; }
    public String getIconSpriteName() { return icon; }
    public boolean hasTag(String tag) { return tags.contains(tag); }
}
