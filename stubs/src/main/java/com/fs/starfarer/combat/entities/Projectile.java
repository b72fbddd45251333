// Stand-in for the game's projectile and missile: flies straight from where it is spawned and hits the first enemy ship it reaches.
package com.fs.starfarer.combat.entities;

import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.DamageAPI;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.combat.systems.Weapon;
import com.fs.starfarer.loading.WeaponSpec;
import org.lwjgl.util.vector.Vector2f;

public class Projectile extends Entity implements MissileAPI {
    public final Ship source;
    public final Weapon weapon;
    public final WeaponSpec spec;
    public final float speed, range;
    public float damage;
    public final DamageType damageType;
    public final boolean missile;
    public float travelled;
    public boolean expired;
    /** mine settings; the stand-in's missiles are not mines, so they are only kept */
    public boolean minePrimed;
    public float untilMineExplosion, mineExplosionRange;
    public int empResistance;

    public Projectile(Weapon weapon, float damage, float speed, float range, boolean missile) {
        this(weapon.ship, weapon, weapon.spec, weapon.getFirePoint(0), weapon.currAngle, damage, speed, range, missile);
    }

    public Projectile(Ship source, Weapon weapon, WeaponSpec spec, Vector2f at, float angle, float damage, float speed, float range, boolean missile) {
        this.source = source;
        this.weapon = weapon;
        this.spec = spec;
        this.damage = damage;
        this.speed = speed;
        this.range = range;
        this.missile = missile;
        this.damageType = DamageType.valueOf(spec.json.optString("damageType", "ENERGY"));
        this.owner = source.getOwner();
        this.facing = angle;
        this.collisionRadius = 5f;
        this.collisionClass = missile ? CollisionClass.MISSILE_NO_FF : CollisionClass.PROJECTILE_NO_FF;
        this.hitpoints = this.maxHitpoints = spec.get("missileHitpoints", missile ? 100 : 0);
        location.set(at);
        velocity.set((float) Math.cos(Math.toRadians(facing)) * speed, (float) Math.sin(Math.toRadians(facing)) * speed);
    }

    public ShipAPI getSource() { return source; }
    public boolean isFading() { return false; }
    public boolean isExpired() { return expired; }
    /** The stand-in's missiles fly straight: none is guided. */
    public boolean isGuided() { return false; }
    /** The shot's damage, which scripts may change. */
    public DamageAPI getDamage() {
        return new com.fs.starfarer.combat.CombatEngine.Damage(damage, damageType) {
            public void setDamage(float d) { damage = Projectile.this.damage = d; }
        };
    }
    /** How long it has flown; past its flight time it is gone. */
    public void setFlightTime(float time) { travelled = time * speed; }
    /** The missile's flight time: its range at its speed. */
    public float getMaxFlightTime() { return speed <= 0 ? 0f : range / speed; }
    /** A mine blinks out and back; nothing is drawn. */
    public void fadeOutThenIn(float duration) {}
    /** ships this mine has already hit, and that it will not hit again */
    public final java.util.Set<ShipAPI> damagedAlready = new java.util.HashSet<>();
    public void addDamagedAlready(ShipAPI ship) { damagedAlready.add(ship); }
    public boolean noMineFFConcerns;
    public void setNoMineFFConcerns(boolean noMineFFConcerns) { this.noMineFFConcerns = noMineFFConcerns; }
    public Object getAI() { return null; }
    public WeaponAPI getWeapon() { return weapon; }
    public float getDamageAmount() { return damage; }
    public void setDamageAmount(float damage) { this.damage = damage; }
    public void setMinePrimed(boolean minePrimed) { this.minePrimed = minePrimed; }
    public void setUntilMineExplosion(float time) { untilMineExplosion = time; }
    public void setMineExplosionRange(float range) { mineExplosionRange = range; }
    public void setEmpResistance(int empResistance) { this.empResistance = empResistance; }
}
