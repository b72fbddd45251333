/*
 * Registers each shot from this weapon with a shared singularity renderer and gives it its own
 * charge-glow rendering plugin; shots that are missiles are also turned into unprimed mines. The
 * every-frame hook only records the weapon on its first unpaused frame, and the on-hit hook adds
 * nothing.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.OnFireEffectPlugin;
import com.fs.starfarer.api.combat.OnHitEffectPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.combat.listeners.ApplyDamageResultAPI;

import data.scripts.weapons.render.Moci_SingularityRenderer;

import org.apache.log4j.Logger;
import org.lwjgl.util.vector.Vector2f;

/**
 * Singularity projectile effect.
 */
public class Moci_GravityCannonEffect implements OnFireEffectPlugin, OnHitEffectPlugin, EveryFrameWeaponEffectPlugin {

    private static final Logger LOG = Global.getLogger(Moci_GravityCannonEffect.class);

    private WeaponAPI weapon;
    private boolean initialized = false;

    protected CombatEntityAPI         chargeGlowEntity;
    protected Moci_GravityCannonChargeGlow chargeGlowPlugin;

    @Override
    public void advance(float amount, CombatEngineAPI engine, WeaponAPI wep) {
        if (engine == null || engine.isPaused()) {
            return;
        }
        // Runs on the first unpaused frame only, so the weapon is stored and logged once per
        // plugin instance.
        if (!initialized) {
            weapon = wep;
            initialized = true;
            LOG.info("[MOCI_SINGULARITY] effect initialized for weapon id=" + wep.getId());
        }
        ShipAPI ship = wep.getShip();
        if (ship == null || !ship.isAlive()) {return;}
    }

    @Override
    public void onHit(DamagingProjectileAPI projectile, CombatEntityAPI target, Vector2f point, boolean shieldHit, ApplyDamageResultAPI damageResult, CombatEngineAPI engine) {
        // No extra on-hit behaviour
    }

    @Override
    public void onFire(DamagingProjectileAPI projectile, WeaponAPI weapon, CombatEngineAPI engine) {
        // If no renderer comes back, tracking is skipped but the glow below is still created.
        Moci_SingularityRenderer renderer = Moci_SingularityRenderer.getOrCreate();
        if (renderer != null) {
            // Checking first keeps the same projectile from being registered twice if this runs
            // more than once for it.
            if (!renderer.isTracked(projectile)) {
                renderer.trackProjectile(projectile);
            }
            renderer.configurePixelRadius(projectile, 10f, 2f);
            LOG.info("[MOCI_SINGULARITY] projectile fired & tracked id=" + projectile.getProjectileSpecId());
        }

        // Each shot gets its own glow plugin, attached to that projectile.
        Moci_GravityCannonChargeGlow glow = new Moci_GravityCannonChargeGlow(weapon);
        engine.addLayeredRenderingPlugin(glow);
        glow.attachToProjectile(projectile);

        // Only missile-type projectiles are converted; other projectile types keep their normal
        // behaviour.
        if (projectile instanceof MissileAPI) {
            MissileAPI missile = (MissileAPI) projectile;
            missile.setMine(true);
            missile.setNoMineFFConcerns(true);
            // The trigger range follows the glow's MAX_ARC_RANGE plus 50, so changing that
            // constant also changes when the mine detonates.
            missile.setMineExplosionRange(Moci_GravityCannonChargeGlow.MAX_ARC_RANGE + 50f);
            missile.setMinePrimed(false);
            missile.setUntilMineExplosion(0f);
        }
    }

}
