// Stand-in for Starsector's DamageAPI: one hit's damage, which modifiers may change.
package com.fs.starfarer.api.combat;

public interface DamageAPI {
    float getDamage();
    void setDamage(float damage);
    DamageType getType();
    MutableStat getModifier();
    void setForceHardFlux(boolean forceHardFlux);
    boolean isForceHardFlux();
    /** for a beam's damage: the time this frame's damage covers */
    float getDpsDuration();
}
