// Stand-in for the game's projectile: flies straight from where it is spawned and hits the first enemy ship it reaches.
package com.fs.starfarer.combat.entities;

import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamageAPI;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.combat.systems.Weapon;
import com.fs.starfarer.loading.WeaponSpec;
import org.lwjgl.util.vector.Vector2f;

import java.util.HashSet;
import java.util.Set;

public class Projectile extends Entity implements DamagingProjectileAPI {
    public final Ship source;
    public final Weapon weapon;
    public final WeaponSpec spec;
    public final float speed, range;
    public float damage;
    public final DamageType damageType;
    public final boolean missile;
    public float travelled;
    public boolean expired, didDamage;
    public boolean didDamage() { return didDamage; }
    /** entities this shot will not hit again */
    public final Set<CombatEntityAPI> damagedAlready = new HashSet<>();

    /** A shot of the weapon's spec, or a missile when the spec is one. */
    public static Projectile of(Ship source, Weapon weapon, WeaponSpec spec, Vector2f at, float angle, float damage, float speed, float range) {
        return "missile".equals(spec.json.optString("specClass")) ? new Missile(source, weapon, spec, at, angle, damage, speed, range)
                : new Projectile(source, weapon, spec, at, angle, damage, speed, range, false);
    }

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
        // Every shot gets radius 5 here, where the game takes a projectile's collision radius from
        // its spec.
        this.collisionRadius = 5f;
        this.collisionClass = missile ? CollisionClass.MISSILE_NO_FF : CollisionClass.PROJECTILE_NO_FF;
        this.hitpoints = this.maxHitpoints = spec.get("missileHitpoints", missile ? 100 : 0);
        location.set(at);
        velocity.set((float) Math.cos(Math.toRadians(facing)) * speed, (float) Math.sin(Math.toRadians(facing)) * speed);
    }

    public ShipAPI getSource() { return source; }
    public WeaponAPI getWeapon() { return weapon; }
    public float getDamageAmount() { return damage; }
    public String getProjectileSpecId() { return spec.id; }
    /**
     * Always false here; the game's shots report true while fading out near the end of their
     * range.
     */
    public boolean isFading() { return false; }
    public boolean isExpired() { return expired; }
    public void addDamagedAlready(CombatEntityAPI entity) { damagedAlready.add(entity); }

    private com.fs.starfarer.api.combat.OnHitEffectPlugin onHit;
    private boolean onHitMade;

    /** The on-hit script: the weapon's, or one made from the spec's onHitEffect for a shot spawned without a weapon. */
    public com.fs.starfarer.api.combat.OnHitEffectPlugin onHit() {
        if (!onHitMade) {
            onHitMade = true;
            onHit = weapon != null ? weapon.onHit : spec.json.has("onHitEffect")
                    ? (com.fs.starfarer.api.combat.OnHitEffectPlugin) com.fs.starfarer.combat.systems.ShipSystem.make(spec.json.getString("onHitEffect")) : null;
        }
        return onHit;
    }

    private com.fs.starfarer.combat.CombatEngine.Damage damageObject;

    /** The shot's own damage, whose amount and modifier scripts may change. */
    public DamageAPI getDamage() {
        if (damageObject == null) damageObject = new com.fs.starfarer.combat.CombatEngine.Damage(damage, damageType) {
            public float getDamage() { return Projectile.this.damage; }
            public void setDamage(float d) { Projectile.this.damage = d; }
        };
        return damageObject;
    }

    /** What the shot deals: its amount times its damage modifier. */
    public float dealt() { return damageObject == null ? damage : damage * damageObject.modifier.getModifiedValue(); }
}
