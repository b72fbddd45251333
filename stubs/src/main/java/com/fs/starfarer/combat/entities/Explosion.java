// Stand-in for the game's damaging explosion: the blast of a destroyed ship, passed as the damage's param.
package com.fs.starfarer.combat.entities;

import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;

public class Explosion extends Entity implements DamagingProjectileAPI {
    private final ShipAPI source;
    private final float damage;

    public Explosion(ShipAPI source, float radius, float damage) {
        this.source = source;
        this.collisionRadius = radius;
        this.damage = damage;
        this.owner = source.getOwner();
        location.set(source.getLocation());
    }

    public ShipAPI getSource() { return source; }
    public WeaponAPI getWeapon() { return null; }
    public float getDamageAmount() { return damage; }
    /** A blast does its damage the moment it is spawned. */
    public boolean isFading() { return false; }
    public boolean isExpired() { return true; }
}
