/*
 * Each unpaused frame, forces the beam's damage to count as hard flux, so the flag is reapplied on
 * every frame of combat.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.BeamAPI;
import com.fs.starfarer.api.combat.BeamEffectPlugin;
import com.fs.starfarer.api.combat.CombatEngineAPI;

public class Moci_BeamHardFlux implements BeamEffectPlugin {
    public void advance(float amount, CombatEngineAPI engine,
                        BeamAPI beam) {

        if (engine.isPaused()) {
            return;
        }

        // A beam without a damage object is skipped for that frame.
        if (beam.getDamage() != null) {
            beam.getDamage().setForceHardFlux(true);   // ALWAYS hard-flux
        }
    }
}
