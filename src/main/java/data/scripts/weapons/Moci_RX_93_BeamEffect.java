/*
 * Adds periodic high-explosive blasts at the tip of a beam while the beam is near full strength
 * and hitting something. Every 0.2 seconds of such contact, a damaging explosion is spawned at the
 * beam end with the beam's source ship as its owner, and its damage is scaled from the beam's
 * damage.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.BeamAPI;
import com.fs.starfarer.api.combat.BeamEffectPlugin;
import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.loading.DamagingExplosionSpec;
import com.fs.starfarer.api.util.IntervalUtil;

import java.awt.Color;

import org.lwjgl.util.vector.Vector2f;

//=====================================
//explosion on beam hit effect
//=====================================

public class Moci_RX_93_BeamEffect implements BeamEffectPlugin {
    private IntervalUtil effectInterval = new IntervalUtil(0.2f, 0.2f);

    public void advance(float amount, CombatEngineAPI engine, BeamAPI beam) {
        if (engine == null || engine.isPaused()) {
            return;
        }

        CombatEntityAPI target = beam.getDamageTarget();

        // Below 0.9 brightness, or with no target, the interval does not advance, so charge-up and
        // fade-out frames add no blasts.
        if (target != null && beam.getBrightness() > 0.9f) {
            effectInterval.advance(amount);
            if (effectInterval.intervalElapsed() && beam.getDamage().getDpsDuration() > 0) {
                float baseDamage = beam.getDamage().getDamage();
                float duration = beam.getDamage().getDpsDuration();
                // The blast takes half of damage times DPS duration: damage 300 with duration 0.2
                // gives 30 peak blast damage.
                float explosionDamage = baseDamage * duration * 0.5f;
                
                Vector2f explosionPoint = beam.getTo();
                
                // Create the explosion spec
                DamagingExplosionSpec explosionSpec = createRX93ExplosionSpec(explosionDamage);
                
                // Spawn the damaging explosion
                DamagingProjectileAPI explosion = engine.spawnDamagingExplosion(
                    explosionSpec,
                    beam.getSource(),
                    explosionPoint
                );
				
				
				// Marks the beam's own target as already hit by this blast, so the splash damage
				// reaches only entities around it.
				explosion.addDamagedAlready(target);
            }
        }
	}

    private DamagingExplosionSpec createRX93ExplosionSpec(float damage) {
        // Damage falls from the peak inside the 25-unit core to 60% at the 50-unit edge; with a
        // peak of 30 the minimum is 18.
        DamagingExplosionSpec spec = new DamagingExplosionSpec(
                0.5f, // duration
                50f, // radius
                25f, // coreRadius
                damage, // PEAK DAMAGE
                damage * 0.6f, // MIN DAMAGE
                CollisionClass.PROJECTILE_FF,
                CollisionClass.PROJECTILE_FIGHTER,
                3f, // low graphics particle size
                3f, // high graphics particle size
                2f, // particle duration
                200, // particle count
                new java.awt.Color(207, 30, 255, 255),  // inner color
                new java.awt.Color(255, 175, 255, 100)  // outer color
        );

        spec.setDamageType(DamageType.HIGH_EXPLOSIVE);
        spec.setUseDetailedExplosion(false);
        spec.setSoundSetId("explosion_guardian");

        return spec;
    }
}
