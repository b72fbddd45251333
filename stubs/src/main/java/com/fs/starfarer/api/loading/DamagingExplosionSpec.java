// Stand-in for Starsector's DamagingExplosionSpec: a blast's radius, damage falloff, type and whom it hits.
package com.fs.starfarer.api.loading;

import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.ShipAPI;

import java.awt.Color;

public class DamagingExplosionSpec {
    public float duration, radius, coreRadius, maxDamage, minDamage;
    public CollisionClass collisionClass, collisionClassByFighter;
    public DamageType damageType = DamageType.HIGH_EXPLOSIVE;

    public DamagingExplosionSpec(float duration, float radius, float coreRadius, float maxDamage, float minDamage,
                                 CollisionClass collisionClass, CollisionClass collisionClassByFighter, float particleSizeMin,
                                 float particleSizeRange, float particleDuration, int particleCount, Color particleColor, Color explosionColor) {
        // The particle and colour arguments are dropped here, whereas the game's spec keeps them
        // to draw the blast.
        this.duration = duration;
        this.radius = radius;
        this.coreRadius = coreRadius;
        this.maxDamage = maxDamage;
        this.minDamage = minDamage;
        this.collisionClass = collisionClass;
        this.collisionClassByFighter = collisionClassByFighter;
    }

    /** Collision radius plus 100, times the ship's "explosion_radius_mult". */
    public static float getShipExplosionRadius(ShipAPI ship) {
        return (ship.getCollisionRadius() + 100f) * ship.getMutableStats().getDynamic().getStat("explosion_radius_mult").getModifiedValue();
    }

    /** A dying ship's blast: 25% of its max hull, both damage and radius scaled by its explosion stats; it hits every side. */
    public static DamagingExplosionSpec explosionSpecForShip(ShipAPI ship) {
        float radius = getShipExplosionRadius(ship);
        float damage = ship.getMaxHitpoints() * 0.25f * ship.getMutableStats().getDynamic().getStat("explosion_damage_mult").getModifiedValue();
        return new DamagingExplosionSpec(0.1f, radius, radius, damage, damage, CollisionClass.HITS_SHIPS_AND_ASTEROIDS,
                CollisionClass.HITS_SHIPS_AND_ASTEROIDS, 0, 0, 0, 0, null, null);
    }

    public void setDamageType(DamageType damageType) { this.damageType = damageType; }
    public void setMinDamage(float minDamage) { this.minDamage = minDamage; }
    public void setMaxDamage(float maxDamage) { this.maxDamage = maxDamage; }
    public void setCoreRadius(float coreRadius) { this.coreRadius = coreRadius; }
    public void setRadius(float radius) { this.radius = radius; }
    public void setCollisionClass(CollisionClass c) { collisionClass = c; }
    public void setCollisionClassByFighter(CollisionClass c) { collisionClassByFighter = c; }
    // how the blast looks and sounds; nothing is drawn
    public void setParticleDuration(float d) {}
    public void setParticleCount(int n) {}
    public void setParticleSizeMin(float s) {}
    public void setParticleSizeRange(float s) {}
    public void setParticleColor(Color c) {}
    public void setUseDetailedExplosion(boolean b) {}
    public void setExplosionColor(Color c) {}
    public void setDetailedExplosionRadius(float r) {}
    public void setDetailedExplosionFlashRadius(float r) {}
    public void setDetailedExplosionFlashColorCore(Color c) {}
    public void setDetailedExplosionFlashColorFringe(Color c) {}
    public void setShowGraphic(boolean b) {}
    public void setSoundSetId(String id) {}
}
