/*
 * Applies extra high-explosive damage straight to a beam's target at the beam end, at random
 * intervals of 0.2 to 0.3 seconds while the beam is above 0.1 brightness. Each hit is marked with
 * a purple and a white glow particle.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.BeamAPI;
import com.fs.starfarer.api.combat.BeamEffectPlugin;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.util.IntervalUtil;

import java.awt.Color;

import org.lwjgl.util.vector.Vector2f;

//==========================================
//when applied to beam weapon, it creates an explosion effect on hit
//==========================================
public class Moci_RX_93_BeamEffect_old implements BeamEffectPlugin {
    private IntervalUtil effectInterval = new IntervalUtil(0.2f, 0.3f);

    public void advance(float amount, CombatEngineAPI engine, BeamAPI beam) {
        if (engine == null || engine.isPaused()) {
            return;
        }

        CombatEntityAPI target = beam.getDamageTarget();

        // The 0.1 threshold lets hits land while the beam is still fading in or out.
        if (target != null && beam.getBrightness() > 0.1f) {
            effectInterval.advance(amount);
            if (effectInterval.intervalElapsed() && beam.getDamage().getDpsDuration() > 0) {
                float duration = beam.getDamage().getDpsDuration();
                // Damage is damage times DPS duration, so 300 with 0.2 gives 60, applied as one
                // hit.
                float dmg = beam.getDamage().getDamage() * duration;
                
                Vector2f loc = beam.getTo();
                
                // Apply damage to the target
                engine.applyDamage(target, loc, dmg, DamageType.HIGH_EXPLOSIVE, 0, false, true, beam.getSource());
                
                // Add visual effects
                engine.addSmoothParticle(
                    loc,
                    new Vector2f(),
                    125f,
                    1f,
                    0.25f,
                    new Color(207, 30, 255, 100)
                );
                // A smaller, bright white core sits over the wider purple flash; both last 0.25
                // seconds.
                engine.addSmoothParticle(
                    loc,
                    new Vector2f(),
                    50f,
                    1f,
                    0.25f,
                    new Color(255, 255, 255, 220)
                );
            }
        }
    }
}
