/*
 * Replaces the beam's built-in damage with damage applied by hand. Each target gets a per-burst
 * total capped at a full-burst value, scaled by the beam's current length. The plugin also drives
 * a recenter, hold and swing animation for arm slots, and spawns throttled hit visuals and sound.
 * advance refreshes the weapon field before any helper runs. Two maps keyed by target hold the
 * damage dealt and the burst stamp, and together they let calculateOptimalDamage and
 * recordDamageDealt spread one burst's allowance across frames.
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

public class Moci_Blade_BeamEffect implements BeamEffectPlugin {
    private WeaponAPI weapon;
    /**
     * Each distinct damage target seen is appended once, and a null target can be appended too.
     */
    private List<CombatEntityAPI> targets = new ArrayList<>();
    /**
     * Damage applied to each target since its recorded burst began; calculateOptimalDamage
     * compares it against the full-burst cap.
     */
    private Map<CombatEntityAPI, Float> damageDealtThisBurst = new HashMap<>();
    /**
     * Burst start stamp per target, used to detect a new burst and to age out records after 3
     * seconds.
     */
    private Map<CombatEntityAPI, Float> lastBurstStartTime = new HashMap<>();
    /**
     * Game time of the first firing frame of the current burst; 0 means the weapon is not firing.
     */
    private float currentBurstStartTime = 0f;
    /**
     * A fixed 0.15 second interval that throttles the hit visuals and sound.
     */
    private IntervalUtil effectInterval = new IntervalUtil(0.15f, 0.15f);
    
    // Подпружиненные анимации для левой и правой руки
    private float swingLevel = 0f;
    private boolean swinging = false;
    private boolean cooldown = false;
    /**
     * Sprite center Y captured once; 0 means not yet captured.
     */
    private float originalArmPos = 0f;
    
    // Переменные для системы анимации
    private boolean charging = false;           // Флаг фазы зарядки
    /**
     * Seconds spent holding still in the charging phase, compared against getChargeDuration.
     */
    private float chargeTimer = 0f;             // Таймер зарядки
    
    @Override
    public void advance(float amount, CombatEngineAPI engine, BeamAPI beam) {
        if (engine.isPaused()) {
            return;
        }
        
        // Refreshed every frame, because every helper reads this field.
        weapon = beam.getWeapon();
        
        // Отключаем базовую систему урона оружия - мы будем применять урон вручную
        beam.getDamage().setDamage(0f);
        
        // May be null when the beam hits nothing.
        CombatEntityAPI target = beam.getDamageTarget();
        
        // Отслеживание начала нового залпа для сброса накопленного урона
        if (weapon.getChargeLevel() > 0 && weapon.isFiring()) {
            // Stamped only on the first firing frame, so every later frame of the same burst
            // shares one start time.
            if (currentBurstStartTime == 0) {
                currentBurstStartTime = engine.getTotalElapsedTime(false);
                // Очистка записей об уроне по старым целям
                cleanupOldDamageRecords(engine.getTotalElapsedTime(false));
            }
        } else {
            currentBurstStartTime = 0;
        }
        
        if (!targets.contains(target)) {
            targets.add(target);
        }
        
        // === СИСТЕМА УРОНА С ДАЛЬНОБОЙНОСТЬЮ ===
        if (beam.getBrightness() >= 0.7f && target != null) {
            // The beam's actual length from origin to endpoint, not the weapon's maximum range.
            float currentRange = Vector2f.sub(beam.getTo(), beam.getFrom(), new Vector2f()).length();
            float damageToApply = calculateOptimalDamage(engine, target, currentRange);
            
            // Zero once this target's burst allowance is used up.
            if (damageToApply > 0f) {
                // The same amount is passed as EMP, without shield bypass and as hard flux.
                engine.applyDamage(target, beam.getTo(), damageToApply, weapon.getDamageType(),
                                 damageToApply, false, false, weapon.getShip());
                
                // Stamps the current burst on the target so that later frames do not count as a
                // new burst.
                recordDamageDealt(target, damageToApply, engine.getTotalElapsedTime(false));
            }
        }
        
        // === СИСТЕМА АНИМАЦИИ РУК ===
        if (weapon.getSlot().getId().endsWith("_L_SOURCE") || weapon.getSlot().getId().endsWith("_R_SOURCE")) {   
            handleWeaponAnimation(amount);
        }
        
        // === ЭФФЕКТЫ ОГНЯ ===
        effectInterval.advance(amount);
        
        // The instanceof test also rules out a null target.
        if (target instanceof CombatEntityAPI && beam.getBrightness() > 0.9f && effectInterval.intervalElapsed()) {
            Vector2f point = beam.getTo();
            Vector2f dir = Vector2f.sub(beam.getTo(), beam.getFrom(), new Vector2f());
            // Guards against normalising a zero-length vector when the beam has no length.
            if (dir.lengthSquared() > 0) {
                dir.normalise();
            }
            dir.scale(50f);
            // A point 50 units back from the endpoint toward the origin, used for the screen check
            // and the sound position.
            point = Vector2f.sub(beam.getTo(), dir, new Vector2f());
            
            // Taken together, the charge conditions accept any charge level above 0 and up to 1.
            if (MagicRender.screenCheck(0.2f, point) && 
                ((weapon.getChargeLevel() > 0 && weapon.getChargeLevel() < 1) || weapon.getChargeLevel() == 1)) {
                
                float waveAngle = 0f;
                
                if (target != null) {
                    waveAngle = VectorUtils.getAngle(beam.getTo(), target.getLocation());
                }
                
                Color waveColor = new Color(169, 147, 182, 155);
                
                SpriteAPI waveSprite = Global.getSettings().getSprite("fx", "Moci_bullet_aura");
                if (waveSprite != null) {
                    // The sprite starts at 128 by 4, grows by 512 by 16, is rotated 90 degrees off
                    // the target angle, and fades out over 0.5.
                    MagicRender.battlespace(waveSprite, beam.getTo(),
                        new Vector2f(), new Vector2f(128f, 4f), new Vector2f(512f, 16f),
                        waveAngle + 90f, 15f, waveColor, true, 0, 0, 0.5f);
                }
                
                Vector2f hitPoint = beam.getTo();
                Vector2f vel = new Vector2f();
                
                for (int i = 0; i < 6; i++) {
                    // Reset each pass, so the ship velocity added below does not pile up across
                    // particles.
                    vel.set(0f, 0f);
                    MathUtils.getRandomPointInCone(vel, 200f, waveAngle - 30f, waveAngle + 30f);
                    Vector2f.add(vel, weapon.getShip().getVelocity(), vel);
                    engine.addHitParticle(hitPoint, vel, 4f, 1f, MathUtils.getRandomNumberInRange(0.1f, 0.3f), 
                                    new Color(179, 157, 192, 255));
                }
                
                Global.getSoundPlayer().playSound("Moci_beam_hit", 1f, 0.5f, point, new Vector2f());
            }
        }
    }
    
    // === СИСТЕМА АНИМАЦИИ РУК ===
    private void handleWeaponAnimation(float amount) {
        if (originalArmPos == 0f) {
            originalArmPos = weapon.getSprite().getCenterY();
        }
        
        float global = weapon.getShip().getFacing();
        boolean isLeftArm = weapon.getSlot().getId().endsWith("_L_SOURCE");
        float arc = weapon.getArc();
        
        float baseAngle = global;
        float startAngle, targetRotation;
        
        // The left arm starts half an arc to one side of the ship facing and sweeps through the
        // whole arc; the right arm mirrors it. For example, with facing 90 and arc 60, the left
        // arm goes from 60 to 120.
        if (isLeftArm) {
            startAngle = global - arc * 0.5f;
            targetRotation = arc;
        } else {
            startAngle = global + arc * 0.5f;
            targetRotation = -arc;
        }
        
        // Signed offset of the current angle from the start angle.
        float currentRotation = MathUtils.getShortestRotation(startAngle, weapon.getCurrAngle());
        
        // Фаза 1: Возврат в исходную позицию (центрирование)
        if (!swinging && !cooldown && weapon.getChargeLevel() > 0 && !charging) {
            if (Math.abs(currentRotation) < 1f) {
                // Переход в состояние зарядки
                charging = true;
                chargeTimer = 0f;
                swingLevel = 0f;
            } else {
                float newRotation = lerp(currentRotation, 0f, 0.35f);
                weapon.setCurrAngle(startAngle + newRotation);
            }
        }
        
        // Фаза 2: Зарядка - оружие стоит на месте, ждет полной зарядки
        if (charging) {
            weapon.setCurrAngle(startAngle);
            chargeTimer += amount;
            
            // Полная зарядка - переход к взмаху
            if (chargeTimer >= getChargeDuration()) {
                charging = false;
                swinging = true;
                swingLevel = 0f;
            }
        }
        
        // Фаза 3: Быстрый взмах
        if (swinging) {
            // With the default 0.33 chargeup, the swing lasts 0.48 seconds.
            float swingDuration = getChargeDuration() + 0.15f;
            float invSwingDuration = 1f / swingDuration;
            swingLevel += amount * invSwingDuration;
            
            float t = Math.min(swingLevel, 1f);
            // tan(pi/4) is 1, so tanNorm rises from 0 to 1, slowly at first and faster near the
            // end; at t = 0.5 it is about 0.414.
            float tanNorm = (float) Math.tan(Math.PI * 0.25f * t) * (1f / (float) Math.tan(Math.PI * 0.25f));
            float newRotation = targetRotation * tanNorm;
            
            weapon.setCurrAngle(startAngle + newRotation);
            
            if (t >= 1f) {
                swinging = false;
                swingLevel = 0f;
                cooldown = true;
            }
        }
        
        // If firing stops mid-swing, the swing ends and cooldown starts.
        if (swinging && weapon.getChargeLevel() <= 0) {
            swinging = false;
            swingLevel = 0f;
            cooldown = true;
        }
        
        if (!swinging && !charging) {
            swingLevel = 0f;
        }
        
        // Сброс всех состояний при полном остывании
        if (weapon.getChargeLevel() <= 0) {
            charging = false;
            chargeTimer = 0f;
            cooldown = false;
        }
    }
    
    // Вспомогательный метод для линейной интерполяции
    private float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }
    
    // Получение общего времени зарядки
    private float getChargeDuration() {
        // Uses the beam spec's chargeup time when available, otherwise 0.33 seconds.
        if (weapon != null && weapon.getSpec() != null && weapon.getSpec() instanceof BeamWeaponSpecAPI) {
            return ((BeamWeaponSpecAPI) weapon.getSpec()).getBeamChargeupTime();
        }
        return 0.33f; // Значение по умолчанию
    }
    
    private float calculateOptimalDamage(CombatEngineAPI engine, CombatEntityAPI target, float distance) {
        if (weapon == null || weapon.getShip() == null) return 0f;
        
        float currentTime = engine.getTotalElapsedTime(false);
        Float lastBurstTime = lastBurstStartTime.get(target);
        
        // A burst is new when no stamp exists, or when the current burst start is nearer to now
        // than the stored one. For example, at time 10 with the current start 9 and the stored
        // start 4, 1 is less than 6, so it is new. An equal stamp is not new.
        boolean isNewBurst = (lastBurstTime == null) ||
                            (Math.abs(currentTime - currentBurstStartTime) < Math.abs(currentTime - lastBurstTime));
        
        if (isNewBurst) {
            if (lastBurstTime != null) {
                Global.getLogger(Moci_Blade_BeamEffect.class).info("RESET TARGET DMG - Target: " + target.getClass().getSimpleName());
            }
            damageDealtThisBurst.put(target, 0f);
            lastBurstStartTime.put(target, currentBurstStartTime);
        }
        
        // The whole-burst budget, never below one hit's base damage. For example, damage 100,
        // burst duration 2, energy multiplier 1 and beam percent 10 give 100 × 2 × 1.1 = 220.
        float fullDamage = Math.max(weapon.getDamage().getDamage(), 
          weapon.getDamage().getDamage() * weapon.getSpec().getBurstDuration() * (weapon.getShip().getMutableStats().
                getEnergyWeaponDamageMult().computeMultMod() + weapon.getShip().getMutableStats().
                    getBeamWeaponDamageMult().getPercentMod() * 0.01f));
        float baseRange = weapon.getSpec().getMaxRange();
        float distanceMultiplier = Moci_BladeEffectPlugin.calculateDistanceDamageMultiplier(distance, baseRange);
        float maxDamageAtCurrentDistance = fullDamage * distanceMultiplier;
        
        Float damageDealtFloat = damageDealtThisBurst.get(target);
        float damageAlreadyDealt = (damageDealtFloat != null) ? damageDealtFloat : 0f;
        // The first frame delivers the whole allowance for the current distance; later frames add
        // only what a larger distance allowance exceeds beyond what was already dealt.
        float damageToApply = Math.max(0f, maxDamageAtCurrentDistance - damageAlreadyDealt);
        
        // Caps the burst total at the full budget. For example, with full 220, 150 already dealt
        // and 300 allowed at this distance, 150 is clipped to 70.
        if (damageAlreadyDealt + damageToApply > fullDamage) {
            damageToApply = Math.max(0f, fullDamage - damageAlreadyDealt);
        }
        
        return damageToApply;
    }
    
    private void recordDamageDealt(CombatEntityAPI target, float damage, float currentTime) {
        Float currentDamageFloat = damageDealtThisBurst.get(target);
        float currentDamage = (currentDamageFloat != null) ? currentDamageFloat : 0f;
        damageDealtThisBurst.put(target, currentDamage + damage);
        lastBurstStartTime.put(target, currentBurstStartTime);
    }
    
    private void cleanupOldDamageRecords(float currentTime) {
        // Runs once per burst start. Records whose stamp is more than 3 seconds old are dropped
        // from both maps; for example, a stamp of 4 is removed at time 7.5.
        float cleanupThreshold = 3f;
        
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
