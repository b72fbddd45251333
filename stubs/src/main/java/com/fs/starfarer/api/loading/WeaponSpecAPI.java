// Stand-in for Starsector's WeaponSpecAPI: a weapon as the data files define it.
package com.fs.starfarer.api.loading;

import com.fs.starfarer.api.combat.WeaponAPI;
import org.lwjgl.util.vector.Vector2f;
import java.util.List;
import java.awt.Color;
import java.util.Set;

public interface WeaponSpecAPI {
    String getWeaponId();
    WeaponAPI.WeaponType getType();
    WeaponAPI.WeaponSize getSize();
    WeaponAPI.WeaponType getMountType();
    float getMaxRange();
    float getBurstDuration();
    Set<String> getTags();
    boolean hasTag(String tag);
    int getBurstSize();
    String getTurretSpriteName();
    String getHardpointSpriteName();
    Color getGlowColor();
    int getMaxAmmo();
    List<Vector2f> getTurretFireOffsets();
    List<Vector2f> getHardpointFireOffsets();
    List<Vector2f> getHiddenFireOffsets();
    List<Float> getTurretAngleOffsets();
    List<Float> getHardpointAngleOffsets();
    List<Float> getHiddenAngleOffsets();
    /** the spec of the shot: a MissileSpecAPI for a missile weapon */
    Object getProjectileSpec();
}
