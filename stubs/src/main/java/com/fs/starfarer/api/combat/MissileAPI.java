// Stand-in for Starsector's MissileAPI: a missile in flight.
package com.fs.starfarer.api.combat;

public interface MissileAPI extends DamagingProjectileAPI {
    void setDamageAmount(float damage);
    void setMinePrimed(boolean minePrimed);
    void setUntilMineExplosion(float time);
    void setMineExplosionRange(float range);
    void setEmpResistance(int empResistance);
    boolean isGuided();
    /** the missile's AI; null for a missile that flies straight */
    Object getAI();
    DamageAPI getDamage();
    void fadeOutThenIn(float duration);
    float getMaxFlightTime();
    void setNoMineFFConcerns(boolean noMineFFConcerns);
    void setFlightTime(float time);
    void setMine(boolean mine);
    boolean isMine();
    boolean isFlare();
    /** the missile's engine: its speed and turn rate */
    MutableShipStatsAPI getEngineStats();
}
