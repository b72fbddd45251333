// Stand-in for the game's weapon slot, read from a .ship file's "weaponSlots".
package com.fs.starfarer.loading;

import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.loading.WeaponSlotAPI;
import org.json.JSONArray;
import org.json.JSONObject;
import org.lwjgl.util.vector.Vector2f;

public class WeaponSlot implements WeaponSlotAPI {
    public String id, mount;
    public WeaponAPI.WeaponType type;
    public WeaponAPI.WeaponSize size;
    public float angle, arc;
    public boolean builtIn;
    public Vector2f location = new Vector2f();

    public WeaponSlot(JSONObject j) {
        id = j.getString("id");
        type = WeaponAPI.WeaponType.valueOf(j.optString("type", "BALLISTIC"));
        size = WeaponAPI.WeaponSize.valueOf(j.optString("size", "SMALL"));
        mount = j.optString("mount", "TURRET");
        angle = (float) j.optDouble("angle", 0);
        arc = (float) j.optDouble("arc", 360);
        builtIn = "BUILT_IN".equals(j.optString("type")) || "DECORATIVE".equals(j.optString("type"));
        JSONArray loc = j.optJSONArray("locations");
        if (loc != null) location.set((float) loc.getDouble(0), (float) loc.getDouble(1));
    }

    private WeaponSlot() {}

    public WeaponSlot copy() {
        WeaponSlot c = new WeaponSlot();
        c.id = id;
        c.mount = mount;
        c.type = type;
        c.size = size;
        c.angle = angle;
        c.arc = arc;
        c.builtIn = builtIn;
        c.location = new Vector2f(location);
        return c;
    }

    public void setWeaponType(WeaponAPI.WeaponType type) { this.type = type; }
    public void setSlotSize(WeaponAPI.WeaponSize size) { this.size = size; }
    public void setAngle(float angle) { this.angle = angle; }
    public Vector2f getLocation() { return location; }
    public boolean isSystemSlot() { return type == WeaponAPI.WeaponType.SYSTEM; }
    public boolean isDecorative() { return type == WeaponAPI.WeaponType.DECORATIVE; }
    public boolean isStationModule() { return type == WeaponAPI.WeaponType.STATION_MODULE; }
    public boolean isHidden() { return "HIDDEN".equals(mount); }
    public boolean isWeaponSlot() { return !isStationModule() && type != WeaponAPI.WeaponType.LAUNCH_BAY; }

    public String getId() { return id; }
    public WeaponAPI.WeaponType getWeaponType() { return type; }
    public WeaponAPI.WeaponSize getSlotSize() { return size; }
    public boolean isBuiltIn() { return builtIn; }
    public boolean isTurret() { return "TURRET".equals(mount); }
    public boolean isHardpoint() { return "HARDPOINT".equals(mount); }
    public float getAngle() { return angle; }
    public float getArc() { return arc; }
}
