// Stand-in for Starsector's BeamAPI: a beam fired by a weapon.
package com.fs.starfarer.api.combat;

import org.lwjgl.util.vector.Vector2f;
import java.awt.Color;

public interface BeamAPI {
    ShipAPI getSource();
    WeaponAPI getWeapon();
    Vector2f getFrom();
    Vector2f getTo();
    float getBrightness();
    DamageAPI getDamage();
    CombatEntityAPI getDamageTarget();
    float getWidth();
    void setWidth(float width);
    Color getCoreColor();
    Color getFringeColor();
    boolean didDamageThisFrame();
    float getLength();
    float getLengthPrevFrame();
    Vector2f getRayEndPrevFrame();
}
