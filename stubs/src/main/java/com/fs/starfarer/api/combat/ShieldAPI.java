// Stand-in for Starsector's ShieldAPI.
package com.fs.starfarer.api.combat;

public interface ShieldAPI {
    enum ShieldType { NONE, FRONT, OMNI, PHASE }

    ShieldType getType();
    boolean isOn();
    boolean isOff();
    void toggleOn();
    void toggleOff();
    float getFluxPerPointOfDamage();
    float getArc();
}
