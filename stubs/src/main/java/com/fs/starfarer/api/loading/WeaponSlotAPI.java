// Stand-in for Starsector's WeaponSlotAPI: a mount on a hull.
package com.fs.starfarer.api.loading;

import com.fs.starfarer.api.combat.WeaponAPI;
import org.lwjgl.util.vector.Vector2f;

public interface WeaponSlotAPI {
    String getId();
    WeaponAPI.WeaponType getWeaponType();
    WeaponAPI.WeaponSize getSlotSize();
    boolean isBuiltIn();
    boolean isTurret();
    boolean isHardpoint();
    float getAngle();
    float getArc();
    void setAngle(float angle);
    boolean isSystemSlot();
    boolean isDecorative();
    boolean isStationModule();
    boolean isHidden();
    boolean isWeaponSlot();
    Vector2f getLocation();
}
