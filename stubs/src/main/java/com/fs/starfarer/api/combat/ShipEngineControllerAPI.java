// Stand-in for Starsector's ShipEngineControllerAPI: a ship's engines and the movement orders they show.
package com.fs.starfarer.api.combat;

import org.lwjgl.util.vector.Vector2f;
import java.awt.Color;

import java.util.List;

public interface ShipEngineControllerAPI {
    interface ShipEngineAPI {
        Vector2f getLocation();
        Color getEngineColor();
        void disable();
        void repair();
        Object getEngineSlot();
    }

    List<ShipEngineAPI> getShipEngines();
    boolean isAccelerating();
    boolean isAcceleratingBackwards();
    boolean isDecelerating();
    boolean isStrafingLeft();
    boolean isStrafingRight();
    boolean isTurningLeft();
    boolean isTurningRight();
    boolean isFlamingOut();
    boolean isFlamedOut();
    void forceFlameout(boolean suppressFloaty);
    void fadeToOtherColor(Object key, Color color, Color contrailColor, float effectLevel, float maxBlend);
    void extendFlame(Object key, float extendLengthFraction, float extendWidthFraction, float extendGlowFraction);
    void forceShowAccelerating();
    boolean isDisabled();
    void setFlameLevel(Object engineSlot, float level);
}
