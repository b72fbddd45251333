/*
 * Fires a forward-focused ship system when the AI's current target sits nearly dead ahead and
 * within reach of the ship's main guns. init collects every weapon whose slot id starts with
 * MAINGUN_ and records their longest range once. advance then polls at a randomized 0.3 to 0.45
 * second interval, and shouldActivateSystem checks system state, arc, distance and gun readiness
 * in that order.
 */
package data.shipsystems.scripts.ai;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipSystemAIScript;
import com.fs.starfarer.api.combat.ShipSystemAPI;
import com.fs.starfarer.api.combat.ShipwideAIFlags;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.util.IntervalUtil;
import com.fs.starfarer.api.util.Misc;

import java.util.HashSet;
import java.util.Set;

import org.lwjgl.util.vector.Vector2f;

public class  Moci_HighEnergyFocusAI implements ShipSystemAIScript {
    private static final String MAIN_GUN_SLOT_PREFIX = "MAINGUN_";
    private static final float TARGET_ARC = 5f; // Max degrees from center
    private static final float CHECK_INTERVAL = 0.3f; // Check every 0.3 seconds

    private ShipAPI ship;
    private CombatEngineAPI engine;
    private ShipSystemAPI system;
    /**
     * Elapses after a random span between CHECK_INTERVAL and 1.5 times that value.
     */
    private IntervalUtil tracker = new IntervalUtil(CHECK_INTERVAL, CHECK_INTERVAL * 1.5f);

    private Set<WeaponAPI> mainGuns = new HashSet<>();
    /**
     * Computed once at init from mainGuns; it stays 0 if the ship has no MAINGUN_ slots.
     */
    private float maxWeaponRange;

    @Override
    public void init(ShipAPI ship, ShipSystemAPI system, ShipwideAIFlags flags, CombatEngineAPI engine) {
        this.ship = ship;
        this.system = system;
        this.engine = engine;

        cacheMainGuns();
        calculateMaxRange();
    }

    @Override
    public void advance(float amount, Vector2f missileDangerDir, Vector2f collisionDangerDir, ShipAPI target) {
        if (engine == null || engine.isPaused()) return;

        // Update timer
        tracker.advance(amount);
        if (!tracker.intervalElapsed()) return;

        // Check activation conditions
        if (shouldActivateSystem(target)) {
            ship.useSystem();
        }
    }

    private boolean shouldActivateSystem(ShipAPI target) {
        if (system.isActive() || system.isCoolingDown()) {
            return false;
        }

        // Priority target nearby
        if (target != null && !target.isHulk()) {
            // Check if target in firing arc
            if (!Misc.isInArc(ship.getFacing(), TARGET_ARC, ship.getLocation(), target.getLocation())) {
                return false;
            }

            // Check if target within weapon range
            float distance = Misc.getDistance(ship.getLocation(), target.getLocation());
            // Collision radius is added so that a target whose edge is in range counts: with 1000
            // range and a 150 radius, a center at 1120 passes and one at 1160 fails.
            if (distance > maxWeaponRange + target.getCollisionRadius()) {
                return false;
            }

            // Additional check: are main guns ready to fire?
            return hasAvailableMainGuns();
        }

        // No valid target
        return false;
    }

    private void cacheMainGuns() {
        for (WeaponAPI w : ship.getAllWeapons()) {
            if (w.getSlot().getId().startsWith(MAIN_GUN_SLOT_PREFIX)) {
                mainGuns.add(w);
            }
        }
    }

    private void calculateMaxRange() {
        maxWeaponRange = 0f;
        for (WeaponAPI w : mainGuns) {
            maxWeaponRange = Math.max(maxWeaponRange, w.getRange());
        }
    }

    /**
     * Returns true as soon as one main gun qualifies: either an energy weapon with no cooldown
     * left, or any gun with ammo above zero that is not disabled.
     */
    private boolean hasAvailableMainGuns() {
        for (WeaponAPI w : mainGuns) {
            if (w.getType() == WeaponAPI.WeaponType.ENERGY &&
                    w.getCooldownRemaining() <= 0) {
                return true;
            }
            if (w.getAmmo() > 0 && !w.isDisabled()) {
                return true;
            }
        }
        return false;
    }
}
