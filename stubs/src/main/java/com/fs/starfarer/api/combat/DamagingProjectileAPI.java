// Stand-in for Starsector's DamagingProjectileAPI: a shot, missile or explosion that deals damage.
package com.fs.starfarer.api.combat;

public interface DamagingProjectileAPI extends CombatEntityAPI {
    ShipAPI getSource();
    WeaponAPI getWeapon();
    float getDamageAmount();
    boolean isFading();
    boolean isExpired();
    void addDamagedAlready(CombatEntityAPI entity);
    String getProjectileSpecId();
    boolean didDamage();
}
