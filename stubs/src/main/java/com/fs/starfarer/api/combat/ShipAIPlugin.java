// Stand-in for Starsector's ShipAIPlugin: what drives an AI ship.
package com.fs.starfarer.api.combat;

public interface ShipAIPlugin {
    void advance(float amount);
    ShipAIConfig getConfig();
    void setDoNotFireDelay(float amount);
    void forceCircumstanceEvaluation();
    boolean needsRefit();
    ShipwideAIFlags getAIFlags();
    void cancelCurrentManeuver();
}
