// Stand-in for the game's projectile and missile: flies straight from its weapon and hits the first enemy ship it reaches.
package com.fs.starfarer.combat.entities;

import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.combat.systems.Weapon;

public class Projectile extends Entity implements MissileAPI {
    public final Weapon weapon;
    public final float damage, speed, range;
    public final DamageType damageType;
    public final boolean missile;
    public float travelled;
    public boolean expired;

    public Projectile(Weapon weapon, float damage, float speed, float range, boolean missile) {
        this.weapon = weapon;
        this.damage = damage;
        this.speed = speed;
        this.range = range;
        this.missile = missile;
        this.damageType = DamageType.valueOf(weapon.spec.json.optString("damageType", "ENERGY"));
        this.owner = weapon.ship.getOwner();
        this.facing = weapon.currAngle;
        this.collisionRadius = 5f;
        this.collisionClass = missile ? CollisionClass.MISSILE_NO_FF : CollisionClass.PROJECTILE_NO_FF;
        this.hitpoints = this.maxHitpoints = weapon.spec.get("missileHitpoints", missile ? 100 : 0);
        location.set(weapon.getLocation());
        velocity.set((float) Math.cos(Math.toRadians(facing)) * speed, (float) Math.sin(Math.toRadians(facing)) * speed);
    }

    public ShipAPI getSource() { return weapon.ship; }
    public WeaponAPI getWeapon() { return weapon; }
    public float getDamageAmount() { return damage; }
}
