/*
 * Fires a last-stand ship system once the hull drops to a fifth of its maximum, after registering
 * the system's listener on the ship at init. advance checks readiness first, then polls the hull
 * level about once per second.
 */
package data.shipsystems.scripts.ai;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipSystemAIScript;
import com.fs.starfarer.api.combat.ShipSystemAPI;
import com.fs.starfarer.api.combat.ShipwideAIFlags;

import data.shipsystems.scripts.Moci_Great_Determination;

import org.lwjgl.util.vector.Vector2f;

public class Moci_Great_Determination_AI implements ShipSystemAIScript {

    private ShipAPI ship;
    private ShipSystemAPI system;
    private static final float HULL_THRESHOLD = 0.2f; // 20% hull threshold

    private float checkTimer = 0f;

    @Override
    public void init(ShipAPI ship, ShipSystemAPI system, ShipwideAIFlags flags, CombatEngineAPI engine) {
        this.ship = ship;
        this.system = system;

        Moci_Great_Determination.addSystemListener(ship);
    }

    @Override
    public void advance(float amount, Vector2f missileDangerDir, Vector2f collisionDangerDir, ShipAPI target) {
        if (system == null || ship == null) return;

        // Don't activate if already active
        if (system.isActive()) return;

        // Don't activate if no uses left
        if (system.isOutOfAmmo() || system.getAmmo() <= 0) return;
        // The readiness checks come before the timer, so the timer only accumulates while the
        // system could actually fire.
        if (system.getCooldownRemaining() > 0) return;

        // Check only every second
        checkTimer += amount;
        if (checkTimer < 1f) return;
        // Resetting to zero drops any overshoot: an accumulated 1.3 seconds restarts at 0, not
        // 0.3.
        checkTimer = 0f;

        // Activate if hull percentage below threshold
        if (ship.getHullLevel() <= HULL_THRESHOLD) {
            ship.useSystem();
        }
    }
}
