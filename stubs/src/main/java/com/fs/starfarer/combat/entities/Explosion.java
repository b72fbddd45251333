// Stand-in for the game's damaging explosion: a blast that does its spec's damage at the end of the frame it is spawned in, sparing the entities marked as damaged already.
package com.fs.starfarer.combat.entities;

import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.loading.DamagingExplosionSpec;

import java.util.HashSet;
import java.util.Set;

public class Explosion extends Entity implements DamagingProjectileAPI {
    private final ShipAPI source;
    public final DamagingExplosionSpec spec;
    public final boolean canDamageSource;
    public final Set<CombatEntityAPI> damagedAlready = new HashSet<>();
    public boolean done;

    public Explosion(ShipAPI source, DamagingExplosionSpec spec, boolean canDamageSource) {
        this.source = source;
        this.spec = spec;
        this.canDamageSource = canDamageSource;
        this.collisionRadius = spec.radius;
        if (source != null) this.owner = source.getOwner();
    }

    public ShipAPI getSource() { return source; }
    public WeaponAPI getWeapon() { return null; }
    public float getDamageAmount() { return spec.maxDamage; }
    public String getProjectileSpecId() { return null; }
    public boolean isFading() { return false; }
    public boolean isExpired() { return done; }
    /** A blast has done its damage once it has gone off. */
    public boolean didDamage() { return done; }
    public void addDamagedAlready(CombatEntityAPI entity) { damagedAlready.add(entity); }
}
