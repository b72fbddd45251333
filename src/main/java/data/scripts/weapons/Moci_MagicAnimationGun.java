package data.scripts.weapons;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.BeamAPI;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.graphics.SpriteAPI;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import org.lazywizard.lazylib.FastTrig;
import org.lazywizard.lazylib.MathUtils;
import org.lazywizard.lazylib.VectorUtils;
import org.lwjgl.util.vector.Vector2f;
import org.magiclib.util.MagicAnim;
import org.magiclib.util.MagicRender;

/**
 * All state lives in this plugin instance and is advanced once per unpaused combat frame.
 */
public class Moci_MagicAnimationGun implements EveryFrameWeaponEffectPlugin {

    /**
     * The sign comes from offsetDirection, so the sprite ranges over -15 to +15 pixels.
     */
    private static final float OFFSET_MAX = 15f; // the maximum offset of the weapon sprite at full charge, in pixels
    private static final float CHARGE_THRESHOLD = 0f; // the minimum charge level to move the weapon
    private static final float ANIMATION_SPEED = 3f; // how much we'll multiply the difference by to get the base animation speed
    private static final String SLOT_MAIN_L = "MAIN_L"; // Left weapon slot - offset along +X
    private static final String SLOT_MAIN_R = "MAIN_R";  // Right weapon slot - offset along -X
    
    // Pseudo-ammo system constants
    private static final float AMMO_CONSUME_INTERVAL = 0.25f; // Every x seconds we consume 1 ammo while firing at full charge.
    
    private float ammoTimer = 0f; // Timer for consuming pseudo-ammo
    private boolean wasFiring = false; // Track if weapon was firing last frame

    // Heat smoke effect constants
    private static final boolean ENABLE_HEAT_SMOKE = true; // toggle for heat smoke effects
    private static final float SMOKE_INTERVAL = 0.15f; // how often to spawn smoke (seconds)
    private static final float SMOKE_SPEED = 25f; // initial speed of smoke particles
    private static final float SMOKE_SIZE = 15f; // initial size of smoke particles
    private static final float SMOKE_SIZE_MULT = 2.5f; // how much the smoke expands
    private static final float SMOKE_DURATION = 3f; // how long smoke lasts
    /**
     * Alpha 100 of 255 keeps the smoke partly transparent.
     */
    private static final Color SMOKE_COLOR = new Color(120, 120, 120, 100); // Grey smoke color
    
    private float smokeTimer = 0f; // Timer for spawning smoke particles

    private float currentOffset = 0f;
    private boolean initialized = false;
    private SpriteAPI weaponSprite = null;
    private float originalCenterX = 0f;
    private float originalCenterY = 0f;
    private String slotId = null;
    private boolean isXAxisAnimation = false;
    private float offsetDirection = 1f; // 1 for positive direction, -1 for negative direction
    private boolean shouldAnimate = false; // Whether this weapon should animate based on its slot

    // Beam oscillation and effects constants
    private static final boolean ENABLE_BEAM_OSCILLATION = true; // toggle for beam oscillation and width variation
    /**
     * A 0.1 s cycle is 10 oscillations per second.
     */
    private static final float OSCILLATION_TIME_PRIM = 0.1f; // time for primary sine oscillation cycle (seconds)
    /**
     * A 0.25 s cycle is 4 oscillations per second.
     */
    private static final float OSCILLATION_TIME_SEC = 0.25f; // time for secondary sine oscillation cycle (seconds)
    private static final float OSCILLATION_WIDTH_MIN = 0.75f; // minimum width multiplier
    private static final float OSCILLATION_WIDTH_MAX = 1.25f; // maximum width multiplier
    
    private float oscillationCounter = 0f; // Counter for oscillation timing
    private boolean oscillationRunOnce = true;
    /**
     * Keys are discovery indices, not beam identities.
     */
    private Map<Integer, BeamAPI> beamMap = new HashMap<>(); // Map to track beams for oscillation
    private Map<Integer, Float> oscillationWidthMap = new HashMap<>(); // Base widths of the tracked beams
    
    // Beam considerations and effect generation constants
    private static final boolean ENABLE_BEAM_MUZZLE_EFFECTS = true; // toggle for beam effects
    private static final float BEAM_FLASH_INTERVAL = 0.1f; // how often to spawn particles that are large enough to account for beams.
    private static final String LENS_FLARE_SPRITE_ID = "Moci_bullet_aura"; // lens flare sprite ID
    private static final Color FLARE_COLOR_PRIMARY = new Color(215, 157, 255, 80); // Primary flare color
    private static final Color FLARE_COLOR_SECONDARY = new Color(255, 200, 200, 100); // Secondary flare color
    private static final Vector2f FLARE_SIZE_PRIMARY = new Vector2f(200f, 10f); // primary flare size
    private static final Vector2f FLARE_SIZE_SECONDARY = new Vector2f(150f, 2f); // secondary flare size
    
    private float beamFlashTimer = 0f; // Timer for beam flash effects
    /**
     * Latches at full charge and clears when the cycle ends; see handleBarrelRotation.
     */
    private boolean hasFiredThisCharge = false; // Track if the weapon has fired this shot
    /**
     * Indexes the spec fire offsets, so it must stay below the barrel count.
     */
    private int currentBarrel = 0; // Current barrel index for rotating between fire points

    @Override
    public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
        // A paused engine skips everything, so timers and animation hold their values.
        if (engine == null || engine.isPaused()) return;

        // Get the ship this weapon belongs to
        ShipAPI ship = weapon.getShip();
        // A dead or missing ship stops all updates, leaving the sprite offset where it last was.
        if (ship == null || !ship.isAlive()) return;

        // Initialize on first frame
        if (!initialized) {
            weaponSprite = weapon.getSprite();
            // If the sprite or slot is missing, initialized stays false and the setup is retried
            // next frame.
            if (weaponSprite == null || weapon.getSlot() == null) return;

            // Store original center coordinates
            originalCenterX = weaponSprite.getCenterX();
            originalCenterY = weaponSprite.getCenterY();
            
            // Get slot information and determine animation behavior
            slotId = weapon.getSlot().getId();
            determineAnimationDirection();
            
            // Set only after both null checks pass.
            initialized = true;
        }

        // Handle pseudo-ammo system first
        handlePseudoAmmoSystem(amount, weapon);

        // Handle beam oscillation effects
        handleBeamOscillation(amount, engine, weapon);

        // Handle beam muzzle effects (flash particles, lens flare, and beam-specific smoke)
        handleBeamMuzzleEffects(amount, engine, weapon);

        // Only animate if this weapon should animate based on its slot
        handleWeaponAnimation(amount, weapon);
    }

    /**
     * Determines which direction this weapon should animate based on its slot ID
     */
    private void determineAnimationDirection() {
        if (slotId == null) {
            shouldAnimate = false;
            return;
        }

        // An exact, case-sensitive match against the slot ID; every other slot stays still.
        if (SLOT_MAIN_L.equals(slotId)) {
            // Left weapon offsets along +X
            isXAxisAnimation = true;
            offsetDirection = 1f;
            shouldAnimate = true;
        } else if (SLOT_MAIN_R.equals(slotId)) {
            // Right weapon offsets along -X
            isXAxisAnimation = true;
            offsetDirection = -1f;
            shouldAnimate = true;
        } else {
            // Unknown slot, don't animate
            shouldAnimate = false;
        }
    }

    /**
     * Handles the weapon animation based on charge level
     */
    private void handleWeaponAnimation(float amount, WeaponAPI weapon) {
        if (!shouldAnimate) {
            return; // Don't animate if this weapon shouldn't animate
        }

        float chargeLevel = weapon.getChargeLevel();

        // Calculate target offset from the charge level
        float targetOffset = calculateTargetOffset(chargeLevel);

        // Smooth the animation towards the target
        float offsetDifference = targetOffset - currentOffset;

        // Snap if the difference is small enough
        if (Math.abs(offsetDifference) < 0.1f) {
            currentOffset = targetOffset;
        } else {
            // Apply smooth damping
            float smoothStep = offsetDifference * ANIMATION_SPEED * amount;
            currentOffset += smoothStep;
        }

        // Apply the offset to the weapon sprite center - no threshold check
        applyOffsetToWeapon(weapon);
    }

    /**
     * Calculates the target offset based on charge level
     */
    private float calculateTargetOffset(float chargeLevel) {
        // With CHARGE_THRESHOLD at 0, every charge level from 0 to 1 takes this branch.
        if (chargeLevel >= CHARGE_THRESHOLD) {
            // Map the charge level (0-1) directly to our offset range
            float normalizedCharge = MagicAnim.normalizeRange(chargeLevel, 0f, 1f);

            // Apply smooth easing for better animation feeling
            float smoothedCharge = MagicAnim.smooth(normalizedCharge);

            // Multiply by the direction to move in the correct direction
            return smoothedCharge * OFFSET_MAX * offsetDirection;
        }

        return 0f; // No offset below threshold
    }

    /**
     * Applies the calculated offset to the weapon sprite center
     */
    private void applyOffsetToWeapon(WeaponAPI weapon) {
        if (weaponSprite == null) return;

        if (isXAxisAnimation) {
            // Move along X-axis (horizontally)
            float newCenterX = originalCenterX + currentOffset;
            weaponSprite.setCenter(newCenterX, originalCenterY);
        } else {
            // Move along Y-axis (vertically)
            float newCenterY = originalCenterY + currentOffset;
            weaponSprite.setCenter(originalCenterX, newCenterY);
        }
    }

    /**
     * Handles the pseudo-ammo system by consuming ammo over time while firing
     */
    private void handlePseudoAmmoSystem(float amount, WeaponAPI weapon) {
        // Only handle weapons that use ammo
        if (!weapon.usesAmmo()) {
            return;
        }

        int currentAmmo = weapon.getAmmo();
        boolean isFiring = weapon.isFiring();
        float chargeLevel = weapon.getChargeLevel();

        // Check if weapon is out of ammo
        if (currentAmmo <= 0) {
            // At zero ammo the weapon is blocked one frame at a time, so this must run every frame
            // while empty. The timer and firing state are cleared so the next burst starts a fresh
            // interval.
            weapon.setForceNoFireOneFrame(true);
            ammoTimer = 0f;
            wasFiring = false;
            return;
        }

        // Reset timer when weapon just started firing (isFiring changed from false to true)
        if (isFiring && !wasFiring) {
            // Resetting on both edges keeps partial time from an earlier burst from counting
            // toward the next consumption.
            ammoTimer = 0f;
        }
        // Reset timer when weapon just stopped firing (isFiring changed from true to false)
        else if (!isFiring && wasFiring) {
            ammoTimer = 0f;
        }

        // Consume ammo if weapon is fully charged and firing
        if (isFiring && chargeLevel > 0.99f) {
            ammoTimer += amount;

            if (ammoTimer >= AMMO_CONSUME_INTERVAL) {
                // Consume 1 ammo
                if (currentAmmo > 0) {
                    weapon.setAmmo(currentAmmo - 1);
                }
                ammoTimer = 0f;
            }
        }

        // Track firing state for next frame
        wasFiring = isFiring;
    }

    /**
     * Checks if we can oscillate a beam based off various conditions.
     * @param weapon The weapon this script is attached to.
     * @return true if conditions are met and we can oscillate the beam, otherwise false.
     */
    private boolean canOscillateBeam(WeaponAPI weapon) {
        // Only null checks are made; any weapon with a spec passes, and a weapon with no beams
        // simply finds nothing to collect.
        if (weapon != null && weapon.getSpec() != null) {
            return true;
        }
        return false;
    }

    /**
     * Handles beam oscillation including width variation and wobble effects
     */
    private void handleBeamOscillation(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
        // Check if everything can support oscillation, if not then return.
        if (!canOscillateBeam(weapon)){   
            return;
        }

        // Below full charge all oscillation state is dropped, so the next full-charge cycle
        // collects its beams and base widths again from scratch.
        if (weapon.getChargeLevel() < 1f) {
            oscillationCounter = 0f;
            beamMap.clear();
            oscillationWidthMap.clear();
            oscillationRunOnce = true;
            return;
        }

        // Get all beams from this weapon and store in map for consistent oscillation
        if (weapon.getChargeLevel() >= 1f && oscillationRunOnce) {
            int counterForBeams = 0;
            for (BeamAPI beam : engine.getBeams()) {
                // Keys are 0-based in engine order, and the same key indexes oscillationWidthMap.
                if (beam.getWeapon() == weapon && !beamMap.containsValue(beam)) {
                    beamMap.put(counterForBeams, beam);
                    counterForBeams++;
                }
            }
            // If no beam exists yet on the first full-charge frame, collection repeats on later
            // frames until at least one is found.
            if(!beamMap.isEmpty()){
                oscillationRunOnce = false;
            }
        }

        // Update oscillation counter
        oscillationCounter += amount;

        // Oscillate the widths of the beams
        for (Integer i : beamMap.keySet()) {
            BeamAPI beam = beamMap.get(i);
            // The base width is captured once, the first time a key is seen. Each frame then
            // scales that base instead of the already scaled width, so the multipliers never
            // compound.
            if (oscillationWidthMap.get(i) == null) {
                // If the oscillation width map doesn't have an entry for this beam, set it to the current beam width
                oscillationWidthMap.put(i, beam.getWidth());
            }
            // Primary oscillation (faster)
            float radCountPrim = (oscillationCounter * 2 * (float) Math.PI / OSCILLATION_TIME_PRIM);
            // Secondary oscillation (slower)
            float radCountSec = (oscillationCounter * 2 * (float) Math.PI / OSCILLATION_TIME_SEC);
            // Product of the two waves runs from 0.2 × 0.7 = 0.14 up to 1.0 × 1.0 = 1.0. After the
            // clamp below, width stays between 0.75 and 1.0 of the base, and OSCILLATION_WIDTH_MAX
            // never binds. Example: at counter 0.025 s the primary is sin(π/2) → 1.0 and the
            // secondary is sin(0.2π) ≈ 0.588 → 0.938, so the multiplier is 0.938.
            float oscillationPhasePrim = (float) FastTrig.sin(radCountPrim) * 0.4f + 0.6f; // 0.2 to 1.0
            float oscillationPhaseSec = (float) FastTrig.sin(radCountSec) * 0.15f + 0.85f; // 0.7 to 1.0
            float visMult =  oscillationPhasePrim * oscillationPhaseSec;
            
            // Gets the smaller value between the mult and the maximum, then gets the larger value between that and the minimum.
            visMult = Math.max(OSCILLATION_WIDTH_MIN, Math.min(OSCILLATION_WIDTH_MAX, visMult));
            // Width is rewritten every frame from the base, so nothing persists between frames.
            beam.setWidth(oscillationWidthMap.get(i) * visMult);
        }
    }

    /**
     * Checks if we can generate beam muzzle effects based off various conditions.
     * @param weapon The weapon this script is attached to.
     * @return true if conditions are met and we can generate particles, otherwise false.
     */
    private boolean canGenerateBeamMuzzleEffects(WeaponAPI weapon) {
        if (weapon != null && weapon.getSpec() != null) {
            return true;
        }
        return false;
    }

    /**
     * Handles all beam muzzle effects including flash particles and lens flare
     */
    private void handleBeamMuzzleEffects(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
        // Check if everything can support muzzle effects, if not then return.
        if (!canGenerateBeamMuzzleEffects(weapon)) {
            return;
        }
        // Check if onscreen
        if (!engine.getViewport().isNearViewport(weapon.getLocation(), 400f)) { // Skip effects for weapons more than 400 units outside the viewport.
            return;
        }

        float chargeLevel = weapon.getChargeLevel();
        boolean isFiring = weapon.isFiring();

        // Handle sequence-based effects
        if (isFiring && chargeLevel >= 0.9f) {
            // Generate muzzle effects
            Vector2f muzzleLocation = calculateMuzzleLocation(weapon);

            // Generate beam particle effects
            handleBeamFlashEffects(amount, engine, weapon, muzzleLocation);

            // Handle lens flare effect
            handleLensFlareEffects(engine, weapon, muzzleLocation);

            // Handle muzzle smoke effects
            handleMuzzleSmokeEffects(amount, engine, weapon, muzzleLocation);

        } else {
            // Reset beam and smoke effects when not firing near full charge.
            beamFlashTimer = 0f;
            // Clearing the timers means the first flash and smoke of the next burst come one full
            // interval after it starts.
            smokeTimer = 0f;
        }


        // Handle barrel rotation and charge state tracking
        handleBarrelRotation(weapon, chargeLevel, isFiring);
    }

    /**
     * Determines the current weapon sequence state based on various conditions.
     * @param weapon The weapon this script is attached to
     * @param chargeLevel Current charge level of the weapon
     * @param isFiring Whether the weapon is currently firing or charging
     * @return String representing the current sequence state: "FIRING", "CHARGEUP", "CHARGEDOWN", "COOLDOWN", or "READY"
     */
    private String determineWeaponSequenceState(WeaponAPI weapon, float chargeLevel, boolean isFiring) {
        // Check if weapon is firing/charging (positive charge level)
        if (chargeLevel > 0f && (!weapon.isBeam() || isFiring)) {
            // If fully charged
            if (chargeLevel >= 1f) {
                return "FIRING";
            } else if (!hasFiredThisCharge){
                // Still charging up
                return "CHARGEUP";
            } else {
                // Still charging down (if applicable)
                return "CHARGEDOWN";
            }
        }

        // If no charge and in cooldown
        if (weapon.getCooldownRemaining() > 0f) {
            return "COOLDOWN";
        }

        // Default state when not firing, charging, or in cooldown
        return "READY";
    }

    /**
     * Handles barrel rotation logic based on charge cycles
     */
    private void handleBarrelRotation(WeaponAPI weapon, float chargeLevel, boolean isFiring) {
        // Check if we've reached full charge
        if (chargeLevel >= 1f && !hasFiredThisCharge) {
            hasFiredThisCharge = true;
        }

        // Advance the barrel once the charge drops or firing stops after being fully charged
        if (hasFiredThisCharge && (chargeLevel <= 0f || !isFiring)) {
            hasFiredThisCharge = false;
            currentBarrel++;

            // Reset to 0 if we've cycled through all barrels
            int barrelCount = getBarrelCount(weapon);
            // A barrel count of 0 or 1 keeps the index at 0.
            if (currentBarrel >= barrelCount) {
                currentBarrel = 0;
            }
        }
    }

    /**
     * Gets the total number of barrels for this weapon
     */
    private int getBarrelCount(WeaponAPI weapon) {
        // The count comes from the angle offset lists while positions come from the fire offset
        // lists. Both lists must have the same length for the slot type, or the indexed lookups go
        // out of range.
        if (weapon.getSlot().isHardpoint()) {
            return weapon.getSpec().getHardpointAngleOffsets().size();
        } else if (weapon.getSlot().isHidden()) {
            return weapon.getSpec().getHiddenAngleOffsets().size();
        } else {
            return weapon.getSpec().getTurretAngleOffsets().size();
        }
    }

    /**
     * Spawns flash particles at each fire point, sized to the beam width when a beam is present
     */
    private void handleBeamFlashEffects(float amount, CombatEngineAPI engine, WeaponAPI weapon, Vector2f muzzleLocation) {
        beamFlashTimer += amount;

        // The timer goes back to 0 rather than subtracting the interval, so at most one burst
        // spawns per frame.
        if (beamFlashTimer >= BEAM_FLASH_INTERVAL) {
            // Get current beams to match particle size with beam width
            BeamAPI currentBeam = null;
            // Only the first beam found is used, so every fire point gets that beam's width and
            // colors.
            for (BeamAPI beam : engine.getBeams()) {
                if (beam.getWeapon() == weapon) {
                    currentBeam = beam;
                    break;
                }
            }

            // Create particle effects at fire points, accounting for beam width if applicable
            int firePointCount = getBarrelCount(weapon);
            for (int i = 0; i < firePointCount; i++) {
                Vector2f firePointLocation = calculateFirePointLocation(weapon, i);

                if (currentBeam != null) {
                    float beamWidth = currentBeam.getWidth();
                    Color coreColor = currentBeam.getCoreColor();
                    Color fringeColor = currentBeam.getFringeColor();

                    // Size particles to match beam width
                    float size = beamWidth * MathUtils.getRandomNumberInRange(2f, 2.2f);
                    float duration = MathUtils.getRandomNumberInRange(0.2f, 0.25f);

                    // Add core particle
                    engine.addHitParticle(firePointLocation, weapon.getShip().getVelocity(), beamWidth, 0.8f, duration, coreColor);

                    // Add fringe particle (larger and with brighter color)
                    engine.addHitParticle(firePointLocation, weapon.getShip().getVelocity(), size, 0.8f, duration, fringeColor.brighter());
                } else {
                    // Fallback when no beam from this weapon is found.
                    float size = MathUtils.getRandomNumberInRange(15f, 25f);
                    float duration = MathUtils.getRandomNumberInRange(0.2f, 0.25f);
                    Color defaultColor = new Color(255, 200, 100, 200);

                    engine.addHitParticle(firePointLocation, weapon.getShip().getVelocity(), size, 0.8f, duration, defaultColor);
                }
            }

            beamFlashTimer = 0f;
        }
    }

    /**
     * Generates two lens flare effects at each fire point
     */
    private void handleLensFlareEffects(CombatEngineAPI engine, WeaponAPI weapon, Vector2f muzzleLocation) {
        try {
            int firePointCount = getBarrelCount(weapon);
            for (int i = 0; i < firePointCount; i++) {
                Vector2f firePointLocation = calculateFirePointLocation(weapon, i);

                SpriteAPI flareSprite1 = Global.getSettings().getSprite("fx", LENS_FLARE_SPRITE_ID);
                SpriteAPI flareSprite2 = Global.getSettings().getSprite("fx", LENS_FLARE_SPRITE_ID);

                // Each flare's position is randomized slightly so the two don't line up exactly.
                // add flare 1
                Vector2f flarePos1 = MathUtils.getRandomPointInCircle(firePointLocation, MathUtils.getRandomNumberInRange(0f, 2f));
                // singleframe draws for the current frame only, so the flares are re-added every
                // frame while firing rather than on a timer.
                MagicRender.singleframe(flareSprite1, flarePos1, FLARE_SIZE_PRIMARY, 0f, FLARE_COLOR_PRIMARY, true);

                // add flare 2
                Vector2f flarePos2 = MathUtils.getRandomPointInCircle(firePointLocation, MathUtils.getRandomNumberInRange(0f, 2f));
                MagicRender.singleframe(flareSprite2, flarePos2, FLARE_SIZE_SECONDARY, 0f, FLARE_COLOR_SECONDARY, true);
            }
        } catch (Exception e) {
            // Silently ignore any errors while rendering the flares
        }
    }

    /**
     * Generates heat smoke effects at each fire point while the weapon is firing near full charge.
     */
    private void handleMuzzleSmokeEffects(float amount, CombatEngineAPI engine, WeaponAPI weapon, Vector2f muzzleLocation) {
        smokeTimer += amount;
        
        if (smokeTimer >= SMOKE_INTERVAL) {
            float weaponAngle = weapon.getCurrAngle();
            int firePointCount = getBarrelCount(weapon);

            // Create smoke particles at each fire point
            for (int firePoint = 0; firePoint < firePointCount; firePoint++) {
                Vector2f firePointLocation = calculateFirePointLocation(weapon, firePoint);
                
                // Spawn multiple smoke particles for better effect
                for (int i = 0; i < 2; i++) {
                    // Add some randomness to position
                    Vector2f smokeLoc = new Vector2f(firePointLocation);
                    smokeLoc.x += MathUtils.getRandomNumberInRange(-5f, 5f);
                    smokeLoc.y += MathUtils.getRandomNumberInRange(-5f, 5f);

                    // Calculate smoke direction (opposite to weapon fire direction with some spread)
                    float smokeAngle = weaponAngle + 180f + MathUtils.getRandomNumberInRange(-30f, 30f);
                    // The direction vector is unit length, so scaling by SMOKE_SPEED gives 25
                    // units per second before ship velocity is added.
                    Vector2f smokeVel = VectorUtils.getDirectionalVector(smokeLoc,
                            MathUtils.getPointOnCircumference(smokeLoc, 10f, smokeAngle));
                    smokeVel.scale(SMOKE_SPEED);
                    // The ship velocity is added into smokeVel in place, so the smoke keeps pace
                    // with the ship.
                    Vector2f.add(weapon.getShip().getVelocity(), smokeVel, smokeVel);

                    // Spawn smoke particle
                    engine.addNebulaSmokeParticle(
                            smokeLoc, smokeVel,
                            SMOKE_SIZE,
                            SMOKE_SIZE_MULT,
                            0.1f, // rampUp
                            0.1f, // fullBright
                            SMOKE_DURATION, // duration
                            SMOKE_COLOR
                    );
                }
            }
            
            smokeTimer = 0f;
        }
    }

    /**
     * Calculates the muzzle location - the world location of the current barrel's fire point.
     */
    private Vector2f calculateMuzzleLocation(WeaponAPI weapon) {
        Vector2f trueCenterLocation = new Vector2f(0f, 0f);

        int trueCurrentBarrel = currentBarrel;
        boolean shouldOffsetBarrelExtra = false;
        if (currentBarrel  > 0 && shouldOffsetBarrelExtra) { // When enabled, step back one barrel index.
            trueCurrentBarrel--;
        }

        // Handle different slot types
        if (weapon.getSlot().isHardpoint()) {
            // For front mounted weapon slots
            if (currentBarrel <= 0 && shouldOffsetBarrelExtra) { // When enabled, barrel 0 wraps around to the last barrel.
                trueCurrentBarrel = weapon.getSpec().getHardpointAngleOffsets().size() - 1;
            }
            // The current barrel indexes the spec fire offsets for this slot type.
            trueCenterLocation.x += weapon.getSpec().getHardpointFireOffsets().get(trueCurrentBarrel).x;
            trueCenterLocation.y += weapon.getSpec().getHardpointFireOffsets().get(trueCurrentBarrel).y;
        }
        else if (weapon.getSlot().isTurret()) {
            // For top mounted weapon slots
            if (currentBarrel <= 0 && shouldOffsetBarrelExtra) {
                trueCurrentBarrel = weapon.getSpec().getTurretAngleOffsets().size() - 1;
            }
            trueCenterLocation.x += weapon.getSpec().getTurretFireOffsets().get(trueCurrentBarrel).x;
            trueCenterLocation.y += weapon.getSpec().getTurretFireOffsets().get(trueCurrentBarrel).y;
        }
        else { // Hidden or other slot types
            if (currentBarrel <= 0 && shouldOffsetBarrelExtra) {
                trueCurrentBarrel = weapon.getSpec().getHiddenAngleOffsets().size() - 1;
            }
            trueCenterLocation.x += weapon.getSpec().getHiddenFireOffsets().get(trueCurrentBarrel).x;
            trueCenterLocation.y += weapon.getSpec().getHiddenFireOffsets().get(trueCurrentBarrel).y;
        }

        // Rotate the calculated location by the weapon's angle
        trueCenterLocation = VectorUtils.rotate(trueCenterLocation, weapon.getCurrAngle(), new Vector2f(0, 0));

        // Add weapon's real/pure location
        trueCenterLocation.x += weapon.getLocation().x;
        trueCenterLocation.y += weapon.getLocation().y;

        return trueCenterLocation;
    }

    /**
     * Gets the angle offset for a specific barrel
     */
    private float getBarrelAngleOffset(WeaponAPI weapon, int barrelIndex) {
        if (weapon.getSlot().isHardpoint()) {
            return weapon.getSpec().getHardpointAngleOffsets().get(barrelIndex);
        } else if (weapon.getSlot().isHidden()) {
            return weapon.getSpec().getHiddenAngleOffsets().get(barrelIndex);
        } else {
            return weapon.getSpec().getTurretAngleOffsets().get(barrelIndex);
        }
    }

    /**
     * Calculates the location of a specific fire point based off an index.
     */
    private Vector2f calculateFirePointLocation(WeaponAPI weapon, int firePointIndex) {
        Vector2f firePointLocation = new Vector2f(0, 0);

        // Handle different slot types
        if (weapon.getSlot().isHardpoint()) {
            firePointLocation.x += weapon.getSpec().getHardpointFireOffsets().get(firePointIndex).x;
            firePointLocation.y += weapon.getSpec().getHardpointFireOffsets().get(firePointIndex).y;
        } else if (weapon.getSlot().isTurret()) {
            firePointLocation.x += weapon.getSpec().getTurretFireOffsets().get(firePointIndex).x;
            firePointLocation.y += weapon.getSpec().getTurretFireOffsets().get(firePointIndex).y;
        } else {
            // Hidden or other slot types
            firePointLocation.x += weapon.getSpec().getHiddenFireOffsets().get(firePointIndex).x;
            firePointLocation.y += weapon.getSpec().getHiddenFireOffsets().get(firePointIndex).y;
        }

        // Rotate the calculated location by the weapon's angle
        firePointLocation = VectorUtils.rotate(firePointLocation, weapon.getCurrAngle(), new Vector2f(0, 0));
        
        // Add weapon's location
        firePointLocation.x += weapon.getLocation().x;
        firePointLocation.y += weapon.getLocation().y;

        return firePointLocation;
    }

}
