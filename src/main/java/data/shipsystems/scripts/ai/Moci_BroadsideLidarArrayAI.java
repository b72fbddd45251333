package data.shipsystems.scripts.ai;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipCommand;
import com.fs.starfarer.api.combat.ShipSystemAIScript;
import com.fs.starfarer.api.combat.ShipSystemAPI;
import com.fs.starfarer.api.combat.ShipwideAIFlags;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.util.IntervalUtil;

import data.shipsystems.scripts.Moci_BroadsideLidarArrayStats;

import org.lazywizard.lazylib.MathUtils;
import org.lazywizard.lazylib.VectorUtils;
import org.lazywizard.lazylib.combat.AIUtils;
import org.lwjgl.util.vector.Vector2f;

public class Moci_BroadsideLidarArrayAI implements ShipSystemAIScript {

    // Basic combat state
    private ShipAPI ship;
    private ShipSystemAPI system;
    private ShipwideAIFlags flags;
    private CombatEngineAPI engine;
    private final IntervalUtil tracker = new IntervalUtil(0.5f, 1.0f);

    // Broadside-specific state
    private float broadsidesEffectiveness = 0;
    private boolean leftSideStronger = false;
    private boolean rightSideStronger = false;

    private static final float OPTIMAL_ANGLE_BUFFER = 45f;  // degrees around 90° broadside

    @Override
    public void init(ShipAPI ship, ShipSystemAPI system, ShipwideAIFlags flags, CombatEngineAPI engine) {
        this.ship = ship;
        this.system = system;
        this.flags = flags;
        this.engine = engine;

        // Analyze ship weapons to determine side strengths
        analyzeShipWeapons();
    }

    @Override
    public void advance(float amount, Vector2f missileDangerDir, Vector2f collisionDangerDir, ShipAPI target) {
        if (engine.isPaused() || ship == null || system == null) {
            return;
        }

        // Check if we can use the system
        if (!system.isActive() && (system.getCooldownRemaining() > 0 || system.getAmmo() == 0)) {
            return;
        }

        // Update timer for evaluation
        tracker.advance(amount);
        if (!tracker.intervalElapsed()) {
            return;
        }

        // Evaluate broadside effectiveness against current target
        evaluateBroadsideEffectiveness();

        // Activate if broadsides would be effective
        if (broadsidesEffectiveness == 1) {
            // Position for optimal broadside
            adjustShipFacing();

            // Activate the system
            ship.useSystem();
        }
    }

    /**
     * Analyze the ship's weapons to determine side strengths
     */
    private void analyzeShipWeapons() {
        float leftFirepower = 0;
        float rightFirepower = 0;

        for (WeaponAPI weapon : ship.getAllWeapons()) {
            if (weapon.isDecorative() || weapon.getType() == WeaponAPI.WeaponType.MISSILE) {
                continue;
            }

            float weaponAngle = weapon.getSlot().getAngle();
            float relativeAngle = MathUtils.getShortestRotation(0, weaponAngle);

            // Measure purely the dps of a weapon.
            float dps = weapon.getDerivedStats().getDps();

            // Scale based on weapon's arc, weapons with narrow arcs are less valuable for broadsides
            float arc = weapon.getArc();
            float arcScale = arc / 360f;

            // Accumulate firepower by side
            if (relativeAngle < -30 && relativeAngle > -150) {
                // Left side weapons
                leftFirepower += dps * (1 - Math.abs(relativeAngle + 90) / 90) * arcScale;
            } else if (relativeAngle > 30 && relativeAngle < 150) {
                // Right side weapons
                rightFirepower += dps * (1 - Math.abs(relativeAngle - 90) / 90) * arcScale;
            }
        }

        // Determine which side is stronger
        leftSideStronger = leftFirepower > rightFirepower;
        rightSideStronger = rightFirepower > leftFirepower;
    }

    /**
     * Evaluate how effective broadsides would be against current target
     */
    private void evaluateBroadsideEffectiveness() {
        broadsidesEffectiveness = 0;

        // Find a target
        ShipAPI target = findBestTarget();
        if (target == null) return;

        // Calculate angle to target
        Vector2f toTarget = Vector2f.sub(target.getLocation(), ship.getLocation(), null);
        float angleToTarget = VectorUtils.getFacing(toTarget);
        float relativeAngle = MathUtils.getShortestRotation(ship.getFacing(), angleToTarget);

        // Check distance
        float distance = MathUtils.getDistance(ship.getLocation(), target.getLocation());

        // Determine optimal broadside angle based on stronger side
        float optimalAngle;
        if (leftSideStronger) {
            optimalAngle = -90f; // Left broadside
        } else if (rightSideStronger) {
            optimalAngle = 90f;  // Right broadside
        } else {
            // Equal on both sides, orient to any side
            optimalAngle = relativeAngle > 0 ? 90f : -90f;
        }

        // Check if in optimal broadside position
        float angleDifference = Math.abs(MathUtils.getShortestRotation(relativeAngle, optimalAngle));
        boolean isInOptimalAngle = angleDifference <= OPTIMAL_ANGLE_BUFFER;

        // Check if in range
        float maxRange = getMaxBroadsideRange();
        boolean isInRange = distance <= maxRange;

        // Determine broadside effectiveness (0-1)
        if (isInOptimalAngle && isInRange) {
            broadsidesEffectiveness = 1;
        } else {
            broadsidesEffectiveness = 0;
        }
    }

    /**
     * Calculate max range for broadside weapons
     */
    private float getMaxBroadsideRange() {
        float maxBaseRange = 0;

        // Check weapon ranges
        for (WeaponAPI weapon : ship.getAllWeapons()) {
            if (weapon.isDecorative() || weapon.getType() == WeaponAPI.WeaponType.MISSILE) {
                continue;
            }

            float weaponAngle = weapon.getSlot().getAngle();
            float relativeAngle = MathUtils.getShortestRotation(0, weaponAngle);

            // Only consider side weapons
            boolean isSideWeapon = (relativeAngle < -30 && relativeAngle > -150) ||
                    (relativeAngle > 30 && relativeAngle < 150);

            if (isSideWeapon && weapon.getRange() > maxBaseRange) {
                maxBaseRange = weapon.getRange();
            }
        }

        // Apply system's range bonus.
        return maxBaseRange * (1 + Moci_BroadsideLidarArrayStats.RANGE_BONUS / 100f);
    }

    /**
     * Find the best target to optimize broadsides against
     */
    private ShipAPI findBestTarget() {
        // First check if we have a manual or locked target
        ShipAPI target = ship.getShipTarget();
        if (target == null || !target.isAlive()) {
            // Find nearest enemy
            target = AIUtils.getNearestEnemy(ship);
        }

        return target;
    }

    /**
     * Adjust ship facing to optimize for broadsides
     */
    private void adjustShipFacing() {
        // Find target
        ShipAPI target = findBestTarget();
        if (target == null) return;

        // Calculate angle to target
        Vector2f toTarget = Vector2f.sub(target.getLocation(), ship.getLocation(), null);
        float angleToTarget = VectorUtils.getFacing(toTarget);

        // Determine optimal angle based on stronger side
        float bestFacing;
        if (leftSideStronger) {
            bestFacing = angleToTarget + 90; // Left broadside
        } else if (rightSideStronger) {
            bestFacing = angleToTarget - 90; // Right broadside
        } else {
            // Equal strength, just choose closest side
            float relativeAngle = MathUtils.getShortestRotation(ship.getFacing(), angleToTarget);
            if (relativeAngle > 0) {
                bestFacing = angleToTarget - 90; // Right broadside
            } else {
                bestFacing = angleToTarget + 90; // Left broadside
            }
        }

        // Steer ship toward broadside position
        ship.getAIFlags().setFlag(ShipwideAIFlags.AIFlags.MANEUVER_TARGET, 1f, target);
        ship.getAIFlags().setFlag(ShipwideAIFlags.AIFlags.TURN_QUICKLY, 1f);
        ship.giveCommand(ShipCommand.DECELERATE, null, 0);

        // Determine turn direction
        float angleDiff = MathUtils.getShortestRotation(ship.getFacing(), bestFacing);
        if (angleDiff > 0) {
            ship.giveCommand(ShipCommand.TURN_LEFT, null, 0);
        } else {
            ship.giveCommand(ShipCommand.TURN_RIGHT, null, 0);
        }
    }
}
