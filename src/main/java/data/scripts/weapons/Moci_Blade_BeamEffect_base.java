/*
 * Replaces a beam's own damage with a capped damage budget for each burst, and drives a
 * sword-swing animation on the firing weapon. Each frame, advance zeroes the beam's damage and
 * moves the weapon angle through align, charge, swing and cooldown phases. Once the beam is bright
 * enough, it applies only the part of the burst's damage not yet dealt to the target. Running
 * totals and burst start times live in two maps keyed by target; they reset when a new burst
 * begins and are pruned after 3 seconds. At full brightness, a wave sprite and a spray of
 * particles are drawn at the beam tip every 0.15 seconds.
 */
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

public class Moci_Blade_BeamEffect_base implements BeamEffectPlugin {
    private WeaponAPI weapon;


    private List<CombatEntityAPI> targets = new ArrayList<>();
    /**
     * Damage already applied to each target during its recorded burst; it is read and updated
     * together with lastBurstStartTime so the per-burst cap holds.
     */
    private Map<CombatEntityAPI, Float> damageDealtThisBurst = new HashMap<>();
    private Map<CombatEntityAPI, Float> lastBurstStartTime = new HashMap<>();
    /**
     * Game time at which the current firing began, or 0 while the weapon is not firing; it marks
     * which burst a target's record belongs to.
     */
    private float currentBurstStartTime = 0f;


    /**
     * Throttles the hit visuals to one spawn every 0.15 seconds.
     */
    private IntervalUtil effectInterval = new IntervalUtil(0.15f, 0.15f);


    private float swingLevel = 0f;
    private boolean swinging = false;
    private boolean cooldown = false;
    private float originalArmPos = 0f;
    private boolean charging = false;
    private float chargeTimer = 0f;

    /**
     * Chosen once per charge from the side the weapon points to relative to the ship; it decides
     * which edge of the arc the swing starts from.
     */
    private boolean isLeftArm = false;
    private boolean hasDeterminedArm = false;

    @Override
    public void advance(float amount, CombatEngineAPI engine, BeamAPI beam) {
        if (engine.isPaused()) return;

        weapon = beam.getWeapon();


        handleWeaponAnimation(amount);
        // The beam deals no damage by itself; all damage comes from applyDamage below, so the cap
        // for each burst can be enforced.
        beam.getDamage().setDamage(0);


        CombatEntityAPI target = beam.getDamageTarget();


        if (!targets.contains(target)) {
            targets.add(target);
        }


        if (weapon.getChargeLevel() > 0f && weapon.isFiring()) {
            // Only the first firing frame stamps the burst start, and old records are pruned at
            // that moment.
            if (currentBurstStartTime == 0f) {
                currentBurstStartTime = engine.getTotalElapsedTime(false);
                cleanupOldDamageRecords(engine.getTotalElapsedTime(false));
            }
        } else {
            // Clearing this to 0 lets the next firing frame start a new burst.
            currentBurstStartTime = 0f;
        }


        // Damage is applied only while the beam is at least 70 percent bright, so fade-in and
        // fade-out frames add nothing.
        if (beam.getBrightness() >= 0.7f && target != null) {

            // Distance from beam origin to tip, fed into the distance multiplier.
            float currentRange = Vector2f.sub(beam.getTo(), beam.getFrom(), new Vector2f()).length();


            float damageToApply = calculateOptimalDamage(engine, target, currentRange);

            if (damageToApply > 0) {

                // EMP equals the damage amount, and the damage is credited to the firing ship.
                engine.applyDamage(target, beam.getTo(), damageToApply, weapon.getDamageType(),
                        damageToApply, false, false, weapon.getShip());

                recordDamageDealt(target, damageToApply, engine.getTotalElapsedTime(false));
            }
        }


        effectInterval.advance(amount);


        if (target != null && beam.getBrightness() > 0.9f && effectInterval.intervalElapsed()) {
            Vector2f point = beam.getTo();


            Vector2f dir = Vector2f.sub(beam.getTo(), beam.getFrom(), new Vector2f());
            if (dir.lengthSquared() > 0) dir.normalise();
            dir.scale(50f);
            // Point 50 units back from the tip along the beam; it is used only for the on-screen
            // check, while the effects themselves are placed at the tip.
            point = Vector2f.sub(beam.getTo(), dir, new Vector2f());

            // The charge-level test passes for any level above 0 up to 1.
            if (MagicRender.screenCheck(0.2f, point) && (weapon.getChargeLevel() > 0 && weapon.getChargeLevel() < 1f || weapon.getChargeLevel() == 1f)) {
                float waveAngle = 0f;
                if (target != null) {
                    waveAngle = VectorUtils.getAngle(beam.getTo(), target.getLocation());
                }

                Color waveColor = new Color(179, 178, 178, 155);
                SpriteAPI waveSprite = Global.getSettings().getSprite("fx", "Moci_bullet_aura");

                if (waveSprite != null) {
                    // The wave sprite grows from 128x4 to 512x16 while fading, and is turned
                    // perpendicular to the line from the tip to the target's centre.
                    MagicRender.battlespace(
                            waveSprite,
                            beam.getTo(),
                            new Vector2f(),
                            new Vector2f(128f, 4f),
                            new Vector2f(512f, 16f),
                            waveAngle + 90f,
                            15f,
                            waveColor,
                            true,
                            0f,
                            0f,
                            0.5f
                    );
                }

                Vector2f hitPoint = beam.getTo();
                Vector2f vel = new Vector2f();
                // Six particles spray within 30 degrees either side of the wave angle at up to 200
                // speed, plus the ship's velocity so they keep pace with it.
                for (int i = 0; i < 6; i++) {
                    vel.set(0f, 0f);
                    MathUtils.getRandomPointInCone(vel, 200f,
                            waveAngle - 30f, waveAngle + 30f);
                    Vector2f.add(vel, weapon.getShip().getVelocity(), vel);
                    engine.addHitParticle(
                            hitPoint,
                            vel,
                            MathUtils.getRandomNumberInRange(3, 6),
                            1f,
                            MathUtils.getRandomNumberInRange(0.1f, 0.3f),
                            new Color(179, 157, 192, 255)
                    );
                }
            }
        }
    }

    /**
     * Moves the weapon angle by hand: on charge it snaps to one edge of its arc, holds there for
     * the beam charge-up time, then sweeps across the whole arc and stays in cooldown until the
     * charge level drops to 0. Example: facing 0 and arc 90 on the left side give a start angle of
     * -45 and a sweep of +90 ending at 45.
     */
    private void handleWeaponAnimation(float amount) {
        if (originalArmPos == 0f) {
            originalArmPos = weapon.getSprite().getCenterY();
        }

        float shipFacing = weapon.getShip().getFacing();
        float currentAngle = weapon.getCurrAngle();


        if (weapon.getChargeLevel() > 0f && !hasDeterminedArm) {

            // Offset of the aim from the ship's facing, wrapped into -180..180 so its sign
            // reliably gives the side.
            float angleOffset = currentAngle - shipFacing;

            while (angleOffset > 180f) angleOffset -= 360f;
            while (angleOffset < -180f) angleOffset += 360f;


            isLeftArm = angleOffset < 0f;  // 负值为左侧，正值为右侧

            hasDeterminedArm = true;
        }

        if (weapon.getChargeLevel() <= 0f) {
            hasDeterminedArm = false;
        }

        float arc = weapon.getArc();


        float baseAngle = shipFacing;
        float startAngle, targetRotation;

        if (isLeftArm) {
            startAngle = shipFacing - arc * 0.5f;
            targetRotation = arc;
        } else {
            startAngle = shipFacing + arc * 0.5f;
            targetRotation = -arc;
        }

        // How far the weapon still is from the start edge; charging begins only once this is under
        // 1 degree.
        float currentRotation = MathUtils.getShortestRotation(startAngle, currentAngle);


        if (!swinging && !cooldown && weapon.getChargeLevel() > 0f && !charging) {

            if (Math.abs(currentRotation) < 1f) {
                charging = true;
                chargeTimer = 0f;
                swingLevel = 0f;
            } else {
                // Snapping to the start edge here means the next frame normally sees a rotation
                // near 0 and begins charging.
                weapon.setCurrAngle(startAngle);
            }
        }


        if (charging) {
            weapon.setCurrAngle(startAngle);
            chargeTimer += amount;
            if (chargeTimer >= getChargeDuration()) {
                charging = false;
                swinging = true;
                swingLevel = 0f;
            }
        }


        if (swinging) {
            // The swing lasts 0.15 seconds longer than the charge; with the 0.33 fallback that is
            // 0.48 seconds.
            float swingDuration = getChargeDuration() + 0.15f;
            float invSwingDuration = 1f / swingDuration;

            swingLevel += amount * invSwingDuration;
            float t = Math.min(swingLevel, 1f);

            // Ease-in curve: tan(t·π/4) rises from 0 to 1, and dividing by tan(π/4), which is 1,
            // keeps it there. At t = 0.5 it is about 0.41, so half the time covers about 41
            // percent of the arc and the sweep speeds up toward the end.
            float tanNorm = (float) Math.tan(t * (Math.PI / 4));
            float invTanQuarter = 1f / (float) Math.tan(Math.PI / 4);
            tanNorm *= invTanQuarter;

            float newRotation = targetRotation * tanNorm;

            weapon.setCurrAngle(startAngle + newRotation);

            if (t >= 1f) {
                swinging = false;
                swingLevel = 0f;
                cooldown = true;
            }
        }


        // Releasing fire mid-swing ends the swing and enters cooldown.
        if (swinging && weapon.getChargeLevel() <= 0f) {
            swinging = false;
            swingLevel = 0f;
            cooldown = true;
        }


        if (!swinging && !charging) {
            swingLevel = 0f;
        }

        // A charge level of 0 clears all phase flags, so the next firing starts a fresh
        // align-and-charge cycle.
        if (weapon.getChargeLevel() <= 0f) {
            charging = false;
            chargeTimer = 0f;
            cooldown = false;
        }
    }


    /**
     * Uses the beam charge-up time from the weapon spec, or 0.33 seconds when the spec is not a
     * beam spec.
     */
    private float getChargeDuration() {
        if (weapon != null && weapon.getSpec() != null &&
                weapon.getSpec() instanceof BeamWeaponSpecAPI) {
            return ((BeamWeaponSpecAPI)weapon.getSpec()).getBeamChargeupTime();
        }
        return 0.33f;
    }

    /**
     * Returns how much damage to add this frame, so that the total dealt to a target in one burst
     * tracks the highest distance-scaled maximum seen so far. Example: full damage 200 with
     * multiplier 0.5 gives 100 on the first bright frame; a later multiplier of 0.8 gives 160 −
     * 100 = 60; the same or a lower multiplier gives 0.
     */
    private float calculateOptimalDamage(CombatEngineAPI engine, CombatEntityAPI target, float distance) {
        if (weapon == null || weapon.getShip() == null) return 0f;

        float currentTime = engine.getTotalElapsedTime(false);


        Float lastBurstTime = lastBurstStartTime.get(target);


        // A new burst is detected when the target has no record, or when the current burst began
        // closer to now than the recorded start; either case resets the target's running total.
        boolean isNewBurst = (lastBurstTime == null) ||
                (Math.abs(currentTime - currentBurstStartTime) < Math.abs(currentTime - lastBurstTime));


        if (isNewBurst) {
            damageDealtThisBurst.put(target, 0f);
            lastBurstStartTime.put(target, currentBurstStartTime);
        }


        // Full burst damage is the weapon damage times the burst duration times the sum of the
        // ship's energy multiplier and its beam percent bonus, but never less than the weapon
        // damage. Example: 100 damage, a 2 second burst, multiplier 1 and bonus 0 give 200.
        float fullDamage = Math.max(weapon.getDamage().getDamage(),
                weapon.getDamage().getDamage()
                        * weapon.getSpec().getBurstDuration()
                        * (weapon.getShip().getMutableStats().getEnergyWeaponDamageMult().computeMultMod()
                        + 0.01f * weapon.getShip().getMutableStats().getBeamWeaponDamageMult().getPercentMod()));

        float baseRange = weapon.getSpec().getMaxRange();
        float distanceMultiplier = Moci_BladeEffectPlugin.calculateDistanceDamageMultiplier(distance, baseRange);
        float maxDamageAtCurrentDistance = fullDamage * distanceMultiplier;

        Float damageDealtFloat = damageDealtThisBurst.get(target);
        float damageAlreadyDealt = damageDealtFloat != null ? damageDealtFloat : 0f;
        float damageToApply = Math.max(0f, maxDamageAtCurrentDistance - damageAlreadyDealt);

        // Clamps the running total to the full burst damage, which only matters when the distance
        // multiplier is above 1.
        if (damageAlreadyDealt + damageToApply > fullDamage) {
            damageToApply = Math.max(0f, fullDamage - damageAlreadyDealt);
        }

        return damageToApply;
    }


    private void recordDamageDealt(CombatEntityAPI target, float damage, float currentTime) {
        Float currentDamageFloat = damageDealtThisBurst.get(target);
        float currentDamage = currentDamageFloat != null ? currentDamageFloat : 0f;
        damageDealtThisBurst.put(target, currentDamage + damage);
        // Refreshing the start time keeps the record tied to the current burst, so the new-burst
        // test sees it as current.
        lastBurstStartTime.put(target, currentBurstStartTime);
    }


    /**
     * Drops records whose burst began more than 3 seconds ago, from both maps together; it is
     * called only when a burst starts.
     */
    private void cleanupOldDamageRecords(float currentTime) {
        float cleanupThreshold = 3.0f;
        Iterator<Map.Entry<CombatEntityAPI, Float>> iter = lastBurstStartTime.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<CombatEntityAPI, Float> entry = iter.next();
            if (currentTime - entry.getValue() > cleanupThreshold) {
                iter.remove();

                damageDealtThisBurst.remove(entry.getKey());
            }
        }
    }
}
