// Stand-in for Starsector's ShieldAPI.
package com.fs.starfarer.api.combat;

public interface ShieldAPI {
    enum ShieldType { NONE, FRONT, OMNI, PHASE }

    ShieldType getType();
    void toggleOn();
    float getArc();
    boolean isWithinArc(org.lwjgl.util.vector.Vector2f point);
}
