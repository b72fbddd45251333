package data.scripts.weapons;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;

import java.awt.Color;

import org.lazywizard.lazylib.MathUtils;
import org.lazywizard.lazylib.VectorUtils;
import org.lwjgl.util.vector.Vector2f;

/**
 * Backpack Gun Script
 *
 * Features:
 * - Manual animation control mapping charge level to frames 3->0
 * - Smooth mechanical transitions between frames
 * - Pseudo ammo system with 0.25s consumption intervals
 * - Heat smoke for weapons with the smoke tag
 */
public class Moci_BackpackGun implements EveryFrameWeaponEffectPlugin {

    // Frame mapping constants
    private static final int DEFAULT_FRAME = 3;        // Frame shown at zero charge
    private static final int MAX_CHARGE_FRAME = 0;    // Frame shown at full charge
    /**
     * Charge at or above 0.5 already shows frame 0; the second half of the charge has no further
     * frames.
     */
    private static final float CHARGE_THRESHOLD = 0.5f; // Charge level at which the full-charge frame is reached

    // Animation progress tracking with smooth transitions
    private float currentFrameFloat = 3.0f;
    /**
     * Fraction of the remaining frame gap closed per second; at 1/60 s per frame about 13% of the
     * gap closes each frame.
     */
    private static final float SMOOTH_SPEED = 8.0f; // Animation interpolation speed

    // Pseudo ammo system constants
    private static final float AMMO_CONSUME_INTERVAL = 0.25f; // 0.25 seconds
    /**
     * Time firing at full charge since the last deduction; reset on every start or stop of firing.
     */
    private float ammoTimer = 0f;
    private boolean wasFiring = false;

    // Smoke particle system constants
    private static final float SMOKE_INTERVAL = 0.15f;     // 0.15 seconds between smoke particles
    private static final float SMOKE_SPEED = 25f;          // Smoke particle speed
    private static final float SMOKE_SIZE = 15f;           // Initial smoke size
    private static final float SMOKE_SIZE_MULT = 2.5f;     // Size multiplier over time
    private static final float SMOKE_DURATION = 3f;        // Smoke cloud duration
    /**
     * Alpha 100 of 255 keeps the smoke translucent.
     */
    private static final Color SMOKE_COLOR = new Color(120, 120, 120, 100); // Smoke color with alpha
    private float smokeTimer = 0f;

    // Frame constants
    private boolean initialized = false;
    private int maxFrames = 4;
    private static final String SMOKE_TAG = "Moci_SMOKE";

    @Override
    public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
        // Early exit conditions
        if (engine == null || engine.isPaused() || weapon.getAnimation() == null) {
            return;
        }

        ShipAPI ship = weapon.getShip();
        if (ship == null || !ship.isAlive()) {
            // Holds the current frame so the sprite does not cycle on its own once the ship is
            // gone or dead.
            weapon.getAnimation().pause();
            return;
        }

        // Initialize frame count once
        if (!initialized) {
            // Index of the last frame, e.g. 4 frames gives 3.
            maxFrames = weapon.getAnimation().getNumFrames() - 1;
            initialized = true;
        }

        // Handle pseudo ammo system
        handlePseudoAmmoSystem(amount, weapon);

        // Handle heat smoke effect for tagged weapons
        handleHeatSmokeEffect(amount, engine, weapon);

        // Pause automatic animation to prevent conflicts
        weapon.getAnimation().pause();

        // Calculate target frame based on charge level
        float chargeLevel = weapon.getChargeLevel();
        float targetFrame = calculateTargetFrame(chargeLevel);

        // Smooth transition to target frame
        smoothTransitionToFrame(targetFrame, amount);

        // Apply the smooth frame transition
        int currentFrame = Math.round(currentFrameFloat);
        // Only frames 0 to 3 are ever shown, whatever the animation's frame count.
        currentFrame = Math.max(0, Math.min(currentFrame, DEFAULT_FRAME)); // Clamp to valid range

        // Set after pause() so this frame is the one drawn.
        weapon.getAnimation().setFrame(currentFrame);
    }

    /**
     * Calculates target frame based on gun's charge level.
     *
     * @param chargeLevel Current charge level (0.0 to 1.0)
     * @return Target frame (DEFAULT_FRAME to MAX_CHARGE_FRAME)
     */
    private float calculateTargetFrame(float chargeLevel) {
        // At or above the threshold the full-charge frame is shown
        if (chargeLevel >= CHARGE_THRESHOLD) {
            return MAX_CHARGE_FRAME;
        }

        // Convert charge to position within our threshold range
        // chargeLevel: 0.0 to CHARGE_THRESHOLD -> 0.0 to 1.0 -> 0.0 to (DEFAULT_FRAME - MAX_CHARGE_FRAME)
        float normalizedCharge = chargeLevel / CHARGE_THRESHOLD;
        // Linear from frame 3 at zero charge to frame 0 at 0.5, e.g. charge 0.25 gives 0.5
        // normalized and frame 1.5, which rounds to 2.
        return DEFAULT_FRAME - (normalizedCharge * (DEFAULT_FRAME - MAX_CHARGE_FRAME));
    }

    /**
     * Smoothly transitions the current frame toward target frame.
     *
     * @param targetFrame Target frame to transition to
     * @param amount Time elapsed since last frame
     */
    private void smoothTransitionToFrame(float targetFrame, float amount) {
        float frameDifference = targetFrame - currentFrameFloat;

        // Instant snap for very small differences
        if (Math.abs(frameDifference) < 0.01f) {
            // The interpolation only ever closes a fraction of the gap, so without this snap it
            // would never settle on the target exactly.
            currentFrameFloat = targetFrame;
            return;
        }

        // Smooth interpolation
        float smoothStep = frameDifference * SMOOTH_SPEED * amount;
        // A frame longer than 1/8 s makes the step exceed the gap and overshoot; the clamp below
        // keeps the result within 0 to 3.
        currentFrameFloat += smoothStep;

        // Clamp to valid range
        currentFrameFloat = Math.max(0f, Math.min(currentFrameFloat, DEFAULT_FRAME));
    }

    /**
     * Handles the pseudo ammo consumption system.
     * Consumes 1 ammo every 0.25 seconds when firing and fully charged.
     *
     * @param amount Time elapsed since last frame
     * @param weapon The weapon instance
     */
    private void handlePseudoAmmoSystem(float amount, WeaponAPI weapon) {
        // Only apply to weapons that use ammo
        if (!weapon.usesAmmo()) {
            return;
        }

        int currentAmmo = weapon.getAmmo();
        boolean isFiring = weapon.isFiring();
        float chargeLevel = weapon.getChargeLevel();

        // Disable firing if the weapon has no ammo
        if (currentAmmo <= 0) {
            // Lasts only one frame, so it is reapplied every frame while ammo is empty.
            weapon.setForceNoFireOneFrame(true);
            ammoTimer = 0f;
            wasFiring = false;
            return;
        }

        // Reset timer when starting or stopping firing
        if (isFiring && !wasFiring) {
            // Each new burst must fire a full 0.25 s at full charge before its first deduction.
            ammoTimer = 0f;
        } else if (!isFiring && wasFiring) {
            ammoTimer = 0f;
        }

        // Consume ammo only when firing and fully charged
        if (isFiring && chargeLevel > 0.99f) {
            // Charging time does not count; only firing above 0.99 charge accumulates.
            ammoTimer += amount;

            // Consume 1 ammo every 0.25 seconds
            if (ammoTimer >= AMMO_CONSUME_INTERVAL) {
                if (currentAmmo > 0) {
                    weapon.setAmmo(currentAmmo - 1);
                }
                // Time beyond 0.25 s is dropped rather than carried over, so with coarse frame
                // times the rate is a little under 4 rounds per second.
                ammoTimer = 0f;
            }
        }

        // Kept for detecting firing start and stop edges on the next frame.
        wasFiring = isFiring;
    }

    /**
     * Checks if this weapon should spawn smoke effects based on its tags.
     *
     * @param weapon The weapon to check
     * @return true if weapon has the smoke tag
     */
    private boolean canGenerateSmoke(WeaponAPI weapon) {
        if (weapon == null || weapon.getSpec() == null) {
            return false;
        }
        return weapon.getSpec().hasTag(SMOKE_TAG);
    }

    /**
     * Handles the heat smoke particle effect system.
     * Only activates for weapons with the configured smoke tag.
     *
     * @param amount Time elapsed since last frame
     * @param engine Combat engine instance
     * @param weapon The weapon instance
     */
    private void handleHeatSmokeEffect(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
        // Check if this weapon should generate smoke effects
        if (!canGenerateSmoke(weapon)) {
            return;
        }

        // Check if weapon is actively firing
        if (!weapon.isFiring()) {
            // Smoke starts 0.15 s after firing begins, not at once.
            smokeTimer = 0f;
            return;
        }

        // Update smoke timer
        smokeTimer += amount;

        // Generate smoke particle at intervals
        if (smokeTimer >= SMOKE_INTERVAL) {
            // Get weapon position and angle
            Vector2f weaponLoc = weapon.getLocation();
            float weaponAngle = weapon.getCurrAngle();

            // Create 2 smoke particles per interval burst
            for (int i = 0; i < 2; i++) {
                // Calculate particle spawn position with random spread
                Vector2f smokeLoc = new Vector2f(weaponLoc);
                // Scatter of up to 15 units on each axis around the weapon.
                smokeLoc.x += MathUtils.getRandomNumberInRange(-15f, 15f);
                smokeLoc.y += MathUtils.getRandomNumberInRange(-15f, 15f);

                // Random direction offset from weapon direction (opposite to weapon firing direction)
                float smokeAngle = weaponAngle + 180f + MathUtils.getRandomNumberInRange(-30f, 30f);

                // Calculate smoke velocity
                Vector2f smokeVel = VectorUtils.getDirectionalVector(smokeLoc
                        , MathUtils.getPointOnCircumference(smokeLoc, 10f, smokeAngle));
                // getDirectionalVector yields a unit vector, so the drift speed is 25 units per
                // second.
                smokeVel.scale(SMOKE_SPEED);
                // Adds the ship's velocity so the smoke keeps pace with the ship instead of being
                // left behind.
                Vector2f.add(weapon.getShip().getVelocity(), smokeVel, smokeVel);

                // Spawn smoke cloud
                engine.addNebulaSmokeParticle(smokeLoc, smokeVel, SMOKE_SIZE,
                        SMOKE_SIZE_MULT, 0.1f, 0.1f, SMOKE_DURATION, SMOKE_COLOR);
            }

            // Reset timer
            smokeTimer = 0f;
        }
    }
}
