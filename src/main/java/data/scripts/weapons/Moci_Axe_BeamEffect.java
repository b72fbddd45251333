package data.scripts.weapons;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.BeamAPI;
import com.fs.starfarer.api.combat.BeamEffectPlugin;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.graphics.SpriteAPI;
import com.fs.starfarer.api.loading.BeamWeaponSpecAPI;
import com.fs.starfarer.api.util.IntervalUtil;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.lazywizard.lazylib.MathUtils;
import org.lazywizard.lazylib.VectorUtils;
import org.lwjgl.util.vector.Vector2f;
import org.magiclib.util.MagicRender;

/**
 * Beam plugin that swings the weapon across its arc and back once per charge, dealing a capped
 * damage budget per target that is split between the two swings.
 */
public class Moci_Axe_BeamEffect implements BeamEffectPlugin {
    
    private WeaponAPI weapon;
    private List<CombatEntityAPI> targets = new ArrayList<>();
    /**
     * Damage dealt to each target by the first swing of the current burst.
     */
    private Map<CombatEntityAPI, Float> firstSwingDamageDealt = new HashMap<>();
    private Map<CombatEntityAPI, Float> secondSwingDamageDealt = new HashMap<>();
    /**
     * Compared with currentBurstStartTime to tell when a target's totals belong to an earlier
     * burst.
     */
    private Map<CombatEntityAPI, Float> lastBurstStartTime = new HashMap<>(); // Burst start time last recorded for each target
    /**
     * 0 means no burst is in progress.
     */
    private float currentBurstStartTime = 0f; // Track when the current burst started
    /**
     * Fixed 0.15 second spacing for the impact visuals and sound.
     */
    private IntervalUtil effectInterval = new IntervalUtil(0.15f, 0.15f);
    
    // Weapon animation variables
    private float swingLevel = 0f;
    private boolean swinging = false;
    private boolean cooldown = false;
    private float axePhase = 0f;
    private boolean firstSwingDone = false;
    private boolean secondSwingDone = false;
    private float swingTimer = 0f;
    private boolean isLeftArm = false; // Track if this is the left set of weapons
    private boolean hasDeterminedArm = false; // Only determine arm side once per firing cycle
    /**
     * Measured in seconds by swingTimer after the first swing ends.
     */
    private final float PHASE_TRANSITION_PAUSE = 0.2f; // Pause duration between the two swings
    
    @Override
    public void advance(float amount, CombatEngineAPI engine, BeamAPI beam) {
        if (engine.isPaused()) return;
        
        weapon = beam.getWeapon();
        // Zeroing the beam's own damage each frame keeps the engine from dealing beam damage on
        // top of the manual applyDamage below, so all damage comes from the swing budget.
        beam.getDamage().setDamage(0); // Set base damage to 0, we'll apply calculated damage manually

        CombatEntityAPI target = beam.getDamageTarget();
        
        // Track when a new burst starts (when charge level goes from 0 to > 0)
        if (weapon.getChargeLevel() > 0 && weapon.isFiring()) {
            if (currentBurstStartTime == 0) {
                // This is a new burst starting
                currentBurstStartTime = engine.getTotalElapsedTime(false);
                // Clean up old damage records from previous bursts
                cleanupOldDamageRecords(engine.getTotalElapsedTime(false));
            }
        } else {
            // Reset burst start time when not firing
            currentBurstStartTime = 0f;
        }
        
        // Track targets and perform phase-based axe damage
        if (!targets.contains(target)) {
            targets.add(target);
        }

        
        // Perform damage on hit (when brightness is high enough), not while moving to the start edge
        boolean animatedSlot = weapon.getSlot().getId().endsWith("_L_SOURCE") || weapon.getSlot().getId().endsWith("_R_SOURCE");
        // On animated slots, damage is only dealt while swinging or in cooldown, so moving to the
        // starting edge does nothing. In cooldown both swings are done, so the amount computed
        // below is zero.
        if (beam.getBrightness() >= 0.7f && target != null && (swinging || cooldown || !animatedSlot)) {
            // This distance from source to hit point drives the distance damage multiplier.
            float currentRange = Vector2f.sub(beam.getTo(), beam.getFrom(), new Vector2f()).length();
            
            // Determine which phase we're in and apply damage accordingly
            boolean isFirstSwing = !firstSwingDone;
            boolean isSecondSwing = firstSwingDone && !secondSwingDone;
            
            float damageToApply = 0;
            if (isFirstSwing) {
                damageToApply = calculateOptimalAxeDamage(engine, target, currentRange, true);
            } else if (isSecondSwing) {
                damageToApply = calculateOptimalAxeDamage(engine, target, currentRange, false);
            }
            
            // Apply damage if we have any to deal
            if (damageToApply > 0) {
                // The EMP amount equals the damage. Shields are not bypassed, and the damage is
                // hard flux.
                engine.applyDamage(
                    target,
                    beam.getTo(),
                    damageToApply,
                    weapon.getDamageType(),
                    damageToApply,
                    false,
                    false,
                    weapon.getShip()
                );
                
                // Record damage dealt for this phase
                if (isFirstSwing) {
                    recordAxeDamageDealt(target, damageToApply, true, engine.getTotalElapsedTime(false));
                } else if (isSecondSwing) {
                    recordAxeDamageDealt(target, damageToApply, false, engine.getTotalElapsedTime(false));
                }
            }
        }
        // Weapon animation: left->right, then right->left (with a pause at the right edge)
        if (animatedSlot) {
            handleWeaponAnimation(amount);
        }
        
        // Periodic impact effects while the beam is near full brightness
        effectInterval.advance(amount);
        // The instanceof test also rules out a null target.
        if (target instanceof CombatEntityAPI && beam.getBrightness() > 0.9f) {
            
            if (effectInterval.intervalElapsed()) {
                
                // Calculate point for effect rendering
                Vector2f point = beam.getTo();
                Vector2f dir = Vector2f.sub(beam.getTo(), beam.getFrom(), new Vector2f());
                // Normalising a zero-length vector would fail, so a beam with equal ends skips it.
                if (dir.lengthSquared() > 0) dir.normalise();
                dir.scale(50f); // 50 SU away from impact point
                // The effect point sits 50 SU back along the beam from the impact, toward the
                // source.
                point = Vector2f.sub(beam.getTo(), dir, new Vector2f());
                
                // Only render if on screen (performance optimization)
                if (MagicRender.screenCheck(0.2f, point)) {
                    
                    // Effects while the weapon has any charge
                    if ((weapon.getChargeLevel() > 0 && weapon.getChargeLevel() < 1) || weapon.getChargeLevel() == 1) {
                        
                        // Calculate wave effect angle
                        float waveAngle = 0f;
                        if (target != null) {
                            // Angle from the impact point to the target's centre. It orients the
                            // wave and the particle cone.
                            waveAngle = VectorUtils.getAngle(beam.getTo(), target.getLocation());
                        }
                        
                        // Create wave effect using MagicRender
                        Color waveColor = new Color(255, 211, 146, 155);
                        SpriteAPI waveSprite = Global.getSettings().getSprite("fx", "Moci_bullet_aura");
                        
                        if (waveSprite != null) {
                            // The last three values are fade-in 0, full 0 and fade-out 0.5
                            // seconds.
                            MagicRender.battlespace(
                                waveSprite,
                                beam.getTo(),
                                new Vector2f(),
                                new Vector2f(128, 4), // Start size: length (X) x height (Y)
                                new Vector2f(512, 16), // Growth
                                waveAngle, // Orientation
                                15, // Spin
                                waveColor,
                                true, // Additive
                                0f, 0f, 0.5f
                            );
                        }
                        
                        // Small burst of hit particles
                        Vector2f hitPoint = beam.getTo();
                        Vector2f vel = new Vector2f();
                        
                        for (int i = 0; i < 6; i++) {
                            // The velocity is reused, so it is reset before each particle to avoid
                            // adding ship velocity again.
                            vel.set(0, 0);
                            MathUtils.getRandomPointInCone(vel, 100f, waveAngle - 30f, waveAngle + 30f);
                            // Adding ship velocity makes the particles drift with the firing ship.
                            Vector2f.add(vel, weapon.getShip().getVelocity(), vel);
                            
                            engine.addHitParticle(
                                hitPoint,
                                vel,
                                5f,
                                1f,
                                MathUtils.getRandomNumberInRange(0.3f, 6f),
                                new Color(255, 211, 146, 255)
                            );
                        }
                        
                        // Play hit sound
                        Global.getSoundPlayer().playSound("Moci_beam_hit", 1f, 0.5f, point, new Vector2f());
                    }
                }
            }
        }
    }
    
    private void handleWeaponAnimation(float amount) {
        float shipFacing = weapon.getShip().getFacing();
        float weaponAngle = weapon.getCurrAngle();
        
        // Determine which arm this weapon is on (only once per firing cycle)
        if (weapon.getChargeLevel() > 0 && !hasDeterminedArm) {
            // Wrapped into -180..180. Example: weapon 350 and ship 10 give 340, then -20, which
            // sets isLeftArm.
            float angleFromCenter = weaponAngle - shipFacing;
            while (angleFromCenter > 180f) angleFromCenter -= 360f;
            while (angleFromCenter < -180f) angleFromCenter += 360f;
            
            isLeftArm = angleFromCenter < 0f;
            hasDeterminedArm = true;
        }
        
        // Reset arm determination when not firing
        if (weapon.getChargeLevel() <= 0) {
            hasDeterminedArm = false;
        }
        
        // Fixed weapon arc
        float arc = weapon.getArc();
        
        // Swing limits are taken from the weapon arc around the ship facing
        float baseAngle = shipFacing;
        // The limits are centred on the ship facing, not on the slot angle. Example: facing 90
        // with a 60 degree arc gives 60 to 120.
        float leftmostAngle = shipFacing - arc * 0.5f;   // Leftmost position of the fixed arc
        float rightmostAngle = shipFacing + arc * 0.5f;  // Rightmost position of the fixed arc
        
        // Handle weapon animation only when charging
        if (weapon.getChargeLevel() > 0) {
            if (!swinging && !cooldown) {
                // Start a new axe swing - move to outer edge first
                float currentRotation = MathUtils.getShortestRotation(leftmostAngle, weaponAngle);
                if (Math.abs(currentRotation) > 5f) {
                    // Smoothly move to the axe outer edge
                    float newRotation = lerp(currentRotation, 0f, 0.15f);
                    weapon.setCurrAngle(leftmostAngle + newRotation);
                    // Returning here skips the swing logic until the weapon is within 5 degrees of
                    // the left edge.
                    return;
                } else {
                    // Reached the axe outer edge, start the swing sequence
                    swinging = true;
                    cooldown = false;
                    axePhase = 0f;
                    firstSwingDone = false;
                    secondSwingDone = false;
                    swingTimer = 0f;
                    // Reset damage tracking for new attack
                    firstSwingDamageDealt.clear();
                    secondSwingDamageDealt.clear();
                    weapon.setCurrAngle(leftmostAngle);
                }
            }
            
            if (swinging) {
                swingTimer += amount;
                
                // Simple two-phase animation: outer edge to outer edge
                if (!firstSwingDone) {
                    // First phase: outer edge to outer edge (swing to rightmost)
                    float swingDuration = getSwingDuration();
                    float invSwingDuration = 1.0f / swingDuration;
                    float progress = Math.min(swingTimer * invSwingDuration, 1.0f);
                    float easedProgress = smoothStep(0.0f, 1.0f, progress);
                    float newAngle = leftmostAngle + easedProgress * (rightmostAngle - leftmostAngle);
                    weapon.setCurrAngle(newAngle);
                    
                    if (progress >= 1.0f) {
                        firstSwingDone = true;
                        // The timer restarts here, so the pause and the second swing are timed
                        // from the end of the first swing.
                        swingTimer = 0f; // Reset timer for second phase
                    }
                } else if (firstSwingDone && !secondSwingDone && swingTimer < PHASE_TRANSITION_PAUSE) {
                    // Brief pause at the outer edge at the end of first phase
                    weapon.setCurrAngle(rightmostAngle);
                } else if (firstSwingDone && !secondSwingDone) {
                    // Second phase: outer edge to outer edge (swing back to leftmost)
                    float swingDuration = getSwingDuration();
                    float invSwingDuration = 1.0f / swingDuration;
                    // The pause is subtracted, so the second swing's progress starts at 0 when the
                    // pause ends.
                    float progress = Math.min((swingTimer - PHASE_TRANSITION_PAUSE) * invSwingDuration, 1.0f);
                    
                    if (progress >= 0.0f) { // Only start moving after pause
                        float easedProgress = smoothStep(0.0f, 1.0f, progress);
                        float newAngle = rightmostAngle - easedProgress * (rightmostAngle - leftmostAngle);
                        weapon.setCurrAngle(newAngle);
                        
                        if (progress >= 1.0f) {
                            secondSwingDone = true;
                            swingTimer = 0f;
                            // Cooldown holds until the charge level drops to 0, so there is only
                            // one two-way swing per charge cycle.
                            cooldown = true;
                            swinging = false;
                        }
                    }
                }
            }
        } else {
            // Weapon not charging, smoothly return to base position
            float currentRotation = MathUtils.getShortestRotation(baseAngle, weapon.getCurrAngle());
            // Each frame keeps 90% of the offset from the ship facing, so the weapon eases back
            // rather than snapping.
            float newRotation = currentRotation * 0.9f; // Smooth return
            weapon.setCurrAngle(baseAngle + newRotation);
            
            // Reset swing state
            swinging = false;
            cooldown = false;
            firstSwingDone = false;
            secondSwingDone = false;
            swingTimer = 0f;
            // Clear damage tracking when not firing
            firstSwingDamageDealt.clear();
            secondSwingDamageDealt.clear();
        }
    }
    

    
    // Easing functions for smooth animation
    private float smoothStep(float edge0, float edge1, float x) {
        // The input is clamped to 0..1, and edge1 must differ from edge0.
        x = Math.max(0, Math.min(1, (x - edge0) / (edge1 - edge0)));
        // Examples: an input of 0.5 gives 0.5, and 0.25 gives about 0.156, so motion is slow at
        // both ends.
        return x * x * (3 - 2 * x);
    }
    
    private float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }
    
    /**
     * Each swing lasts as long as the beam charge-up time. Specs that are not beam specs use 0.4
     * seconds.
     */
    private float getSwingDuration() {
        // Use the weapon's actual beam charge time
        if (weapon != null && weapon.getSpec() != null && 
            weapon.getSpec() instanceof BeamWeaponSpecAPI) {
            float chargeTime = ((BeamWeaponSpecAPI) weapon.getSpec()).getBeamChargeupTime();
            return chargeTime;
        }
        return 0.4f; // fallback to reasonable default
    }
    
    // Damage budget per target for the current burst, split between the two swings
    private float calculateOptimalAxeDamage(CombatEngineAPI engine, CombatEntityAPI target, float distance, boolean isFirstSwing) {
        if (weapon == null || weapon.getShip() == null) return 0f;
        
        // Check if this counts as a new burst
        float currentTime = engine.getTotalElapsedTime(false);
        Float lastBurstTime = lastBurstStartTime.get(target);
        // Both times are at or before now, so this is true exactly when the current burst began
        // after the one recorded for this target. It then restarts both swing totals for the
        // target at zero.
        boolean isNewBurst = (lastBurstTime == null || 
                             Math.abs(currentTime - currentBurstStartTime) < Math.abs(currentTime - lastBurstTime));
        
        // Use the main burst start time if this is a new burst
        if (isNewBurst) {
            // Create new damage tracking for this burst
            firstSwingDamageDealt.put(target, 0f);
            secondSwingDamageDealt.put(target, 0f);
            lastBurstStartTime.put(target, currentBurstStartTime);
        }
        
        // Damage per shot × burst duration
        float baseDamage = weapon.getDamage().getDamage();
        float burstDuration = weapon.getSpec().getBurstDuration();
        
        // Apply damage multipliers
        float ballisticMult = weapon.getShip().getMutableStats().getBallisticWeaponDamageMult().computeMultMod()
                + weapon.getShip().getMutableStats().getBallisticWeaponDamageMult().getPercentMod() * 0.01f;
        float energyMult = weapon.getShip().getMutableStats().getEnergyWeaponDamageMult().computeMultMod()
                + weapon.getShip().getMutableStats().getBeamWeaponDamageMult().getPercentMod() * 0.01f;
        
        // Full potential damage for this attack
        float fullDamage = Math.max(baseDamage, baseDamage * burstDuration * ballisticMult * energyMult);
        
        // Apply flux-based bonus
        float mag = weapon.getShip().getFluxBasedEnergyWeaponDamageMultiplier() - 1f;
        // Only a multiplier above 1 changes damage. A value of 1 or below leaves it as is.
        if (mag > 0f) fullDamage *= 1f + mag;
        
        // Apply distance-based damage multiplier using the same formula as blade weapons
        float baseRange = weapon.getSpec().getMaxRange();
        float distanceMultiplier = Moci_BladeEffectPlugin.calculateDistanceDamageMultiplier(distance, baseRange);
        float maxDamageAtCurrentDistance = fullDamage * distanceMultiplier;
        
        // Check how much damage we've already dealt in this phase of this burst
        Float firstSwingDealtFloat = firstSwingDamageDealt.get(target);
        Float secondSwingDealtFloat = secondSwingDamageDealt.get(target);
        float firstSwingDealt = (firstSwingDealtFloat != null) ? firstSwingDealtFloat.floatValue() : 0f;
        float secondSwingDealt = (secondSwingDealtFloat != null) ? secondSwingDealtFloat.floatValue() : 0f;
        
        float damageToApply = 0f;
        
        if (isFirstSwing) {
            // First swing can deal damage up to the distance-scaled maximum
            damageToApply = Math.max(0f, maxDamageAtCurrentDistance - firstSwingDealt);
            
            // Make sure we don't exceed total damage budget with first swing alone
            if (firstSwingDealt + damageToApply > fullDamage) {
                damageToApply = Math.max(0f, fullDamage - firstSwingDealt);
            }
        } else {
            // Second swing (return swing) has halved damage if first swing dealt damage
            float totalDealt = firstSwingDealt + secondSwingDealt;
            float secondSwingMaxDamage = maxDamageAtCurrentDistance;
            
            // If first swing dealt any damage, return swing only deals half damage
            if (firstSwingDealt > 0f) {
                // Example: fullDamage 750 and a distance multiplier of 0.8 give a cap of 600. If
                // the first swing dealt 600, the return cap is 300, and the 750 total limit trims
                // it to 150.
                secondSwingMaxDamage = maxDamageAtCurrentDistance * 0.5f;
            }
            
            damageToApply = Math.max(0f, secondSwingMaxDamage - secondSwingDealt);
            
            // Make sure total damage doesn't exceed budget
            if (totalDealt + damageToApply > fullDamage) {
                damageToApply = Math.max(0f, fullDamage - totalDealt);
            }
        }
        
        return damageToApply;
    }
    
    private void recordAxeDamageDealt(CombatEntityAPI target, float damage, boolean isFirstSwing, float currentTime) {
        if (isFirstSwing) {
            Float currentDamageFloat = firstSwingDamageDealt.get(target);
            float currentDamage = (currentDamageFloat != null) ? currentDamageFloat.floatValue() : 0f;
            firstSwingDamageDealt.put(target, currentDamage + damage);
        } else {
            Float currentDamageFloat = secondSwingDamageDealt.get(target);
            float currentDamage = (currentDamageFloat != null) ? currentDamageFloat.floatValue() : 0f;
            secondSwingDamageDealt.put(target, currentDamage + damage);
        }
        
        // Update the burst start time for this target
        lastBurstStartTime.put(target, currentBurstStartTime);
    }
    
    /**
     * Runs only when a new burst starts. Entries are dropped when their recorded burst start is
     * more than 3 seconds old, and the swing totals for that target go with them, keeping the maps
     * in step.
     */
    private void cleanupOldDamageRecords(float currentTime) {
        // Clean up damage records that are older than a reasonable threshold
        // This prevents memory leaks from targets that are no longer being tracked
        float cleanupThreshold = 3.0f; // 3 seconds old
        
        Iterator<Map.Entry<CombatEntityAPI, Float>> iter = lastBurstStartTime.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<CombatEntityAPI, Float> entry = iter.next();
            if (currentTime - entry.getValue() > cleanupThreshold) {
                iter.remove();
                firstSwingDamageDealt.remove(entry.getKey());
                secondSwingDamageDealt.remove(entry.getKey());
            }
        }
    }
}
