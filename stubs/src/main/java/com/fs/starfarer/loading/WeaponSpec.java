// Stand-in for the game's weapon spec, read from a .wpn file.
package com.fs.starfarer.loading;

import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.loading.WeaponSpecAPI;
import org.json.JSONObject;

public class WeaponSpec implements WeaponSpecAPI {
    public JSONObject json;
    public String id;
    public WeaponAPI.WeaponType type;
    public WeaponAPI.WeaponSize size;

    public WeaponSpec(JSONObject json) {
        this.json = json;
        id = json.getString("id");
        type = WeaponAPI.WeaponType.valueOf(json.optString("type", "BALLISTIC"));
        size = WeaponAPI.WeaponSize.valueOf(json.optString("size", "SMALL"));
    }

    public float get(String name, float def) {
        return (float) json.optDouble(name, def);
    }

    public String getWeaponId() { return id; }
    public WeaponAPI.WeaponType getType() { return type; }
    public WeaponAPI.WeaponSize getSize() { return size; }
}
