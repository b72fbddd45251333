/*
 * Runs a heat gauge for a weapon that sits next to a main gun. On the first frame with a live ship
 * it caches the nearest MAIN_ slot weapon and the nearest LIGHT_ slot weapon. Each frame after
 * that, it detects shots from the main weapon, adds 3 to a level capped at 24, and decays that
 * level by 1 per second. The level drives this weapon's animation frame, the alpha of the light
 * weapon's sprite, and random smoke particles. Detection and decay run before these outputs read
 * the level; a dead ship clears all cached state so it is rebuilt on the next live frame.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;

import org.lazywizard.lazylib.MathUtils;
import org.lazywizard.lazylib.VectorUtils;
import org.lwjgl.util.vector.Vector2f;

public class Moci_HeatSinkEffect implements EveryFrameWeaponEffectPlugin {

    // ====== 定数 ======
    private static final int MAX_LEVEL = 24;
    /**
     * Eight detected shots reach the cap, and with 1 per second decay each shot's contribution
     * fades over 3 s.
     */
    private static final int LEVEL_PER_SHOT = 3;
    private static final float LEVEL_DECAY_PER_SEC = 1.0f;
    /**
     * The frame is the level divided by 3, clamped to 7.
     */
    private static final int MAX_ANIMATION_FRAME = 7;
    
    // ====== スロットプレフィックス ======
    private static final String MAIN_SLOT_PREFIX = "MAIN_";
    private static final String LIGHT_SLOT_PREFIX = "LIGHT_";
    
    // ====== パーティクル設定 ======
    private static final float PARTICLE_BASE_SIZE = 8f;
    private static final float PARTICLE_SIZE_MULT = 2f;
    private static final float PARTICLE_SPEED = 60f;
    private static final float PARTICLE_DURATION = 1.2f;
    private static final Color PARTICLE_COLOR = new Color(255, 200, 100, 180);
    
    // ====== 状態変数 ======
    private float currentLevel = 0f;
    private boolean initialized = false;
    
    // ====== 参照キャッシュ ======
    private WeaponAPI nearestMainWeapon = null;
    private WeaponAPI lightWeapon = null;
    
    // ====== 発火検出 ======
    private int lastAmmo = -1;
    /**
     * Values of -1 mark "not read yet"; initialization overwrites them when a main weapon is
     * found.
     */
    private float lastChargeLevel = -1f;
    private boolean lastFiringState = false;

    @Override
    public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
        if (engine == null || engine.isPaused() || weapon == null) return;
                
        ShipAPI ship = weapon.getShip();
        // A missing or dead ship clears the cached references so they are searched again later.
        if (ship == null || !ship.isAlive()) {
            resetState();
            return;
        }
        
        if (!initialized) {
            initializeWeaponReferences(ship, weapon);
            initialized = true;
        }
        
        // Detection and decay must come first so the frame, alpha and particles reflect this
        // frame's level.
        detectFiring();        
        updateLevel(amount);
        updateAnimationFrame(weapon);
        updateLightWeaponAlpha();
        generateParticles(engine, weapon, amount);
    }
    
    private void initializeWeaponReferences(ShipAPI ship, WeaponAPI currentWeapon) {
        float minDistance = Float.MAX_VALUE;
        Vector2f currentLoc = currentWeapon.getLocation();
        
        // Keeps the MAIN_ weapon closest to this one; the strict comparison keeps the first found
        // on ties.
        for (WeaponAPI weapon : ship.getAllWeapons()) {
            if (weapon.getSlot().getId().startsWith(MAIN_SLOT_PREFIX)) {
                float distance = Misc.getDistance(currentLoc, weapon.getLocation());
                if (distance < minDistance) {
                    minDistance = distance;
                    nearestMainWeapon = weapon;
                }
            }
        }
        
        float minLightDistance = Float.MAX_VALUE;
        for (WeaponAPI weapon : ship.getAllWeapons()) {
            if (!weapon.getSlot().getId().startsWith(LIGHT_SLOT_PREFIX)) continue;
            float distance = Misc.getDistance(currentLoc, weapon.getLocation());
            if (distance < minLightDistance) {
                lightWeapon = weapon;
                minLightDistance = distance;
            }
        }
        
        // Seeding the last-seen values stops the first detectFiring call from counting a shot from
        // the initial -1 values.
        if (nearestMainWeapon != null) {
            lastAmmo = nearestMainWeapon.getAmmo();
            lastChargeLevel = nearestMainWeapon.getChargeLevel();
            lastFiringState = nearestMainWeapon.isFiring();
        }
    }
    
    private void detectFiring() {
        if (nearestMainWeapon == null) return;
        
        boolean fired = false;
        
        // For ammo weapons, any ammo drop between frames counts as one shot, however many rounds
        // it was; reloads that raise ammo count nothing.
        if (nearestMainWeapon.getMaxAmmo() > 0) {
            int currentAmmo = nearestMainWeapon.getAmmo();
            if (lastAmmo > currentAmmo) fired = true;
            lastAmmo = currentAmmo;
        } else {
            float currentCharge = nearestMainWeapon.getChargeLevel();
            boolean currentFiring = nearestMainWeapon.isFiring();
            // Without ammo, a shot is a charge drop from above 0.8 to below 0.2 between frames, or
            // firing switching on; both in one frame still count once.
            if (lastChargeLevel > 0.8f && currentCharge < 0.2f) fired = true;
            else if (currentFiring && !lastFiringState) fired = true;
            lastChargeLevel = currentCharge;
            lastFiringState = currentFiring;
        }
        
        if (fired) {
            // The cap means a level of 23 plus 3 becomes 24, not 26.
            currentLevel = Math.min(MAX_LEVEL, currentLevel + LEVEL_PER_SHOT);
        }
    }
    
    private void updateLevel(float amount) {
        if (currentLevel > 0f) {
            currentLevel = Math.max(0f, currentLevel - LEVEL_DECAY_PER_SEC * amount);
        }
    }
    
    private void updateAnimationFrame(WeaponAPI weapon) {
        if (weapon.getAnimation() == null) return;
        // Example: level 10 gives frame 3, and level 24 gives 8, clamped to 7.
        int frameIndex = Math.min(MAX_ANIMATION_FRAME, (int)(currentLevel / LEVEL_PER_SHOT));
        weapon.getAnimation().setFrame(frameIndex);
    }
    
    private void updateLightWeaponAlpha() {
        if (lightWeapon == null) return;
        
        // Alpha is linear in the level; level 12 gives 0.5 × 255 = 127.
        float alphaRatio = currentLevel / MAX_LEVEL;
        int alpha = (int)(alphaRatio * 255);
        alpha = Math.max(0, Math.min(255, alpha));
        
        // Only alpha changes; the existing RGB is kept, or white is used when the sprite has no
        // colour.
        Color currentColor = lightWeapon.getSprite().getColor();
        if (currentColor != null) {
            Color newColor = new Color(
                currentColor.getRed(),
                currentColor.getGreen(),
                currentColor.getBlue(),
                alpha
            );
            lightWeapon.getSprite().setColor(newColor);
        } else {
            lightWeapon.getSprite().setColor(new Color(255, 255, 255, alpha));
        }
    }
    
    private void generateParticles(CombatEngineAPI engine, WeaponAPI weapon, float amount) {
        if (currentLevel <= 0f) return;
        
        // At most 20 particles per second at full level. Each frame spawns one particle with
        // probability rate × amount, e.g. 20/60 ≈ 0.33 at 60 fps, so at most one per frame.
        float particleRate = (currentLevel / MAX_LEVEL) * 20f;
        float particlesThisFrame = particleRate * amount;
        
        if (Math.random() < particlesThisFrame) {
            generateSingleParticle(engine, weapon);
        }
    }
    
    private void generateSingleParticle(CombatEngineAPI engine, WeaponAPI weapon) {
        ShipAPI ship = weapon.getShip();
        if (ship == null) return;
        
        Vector2f weaponLoc = weapon.getLocation();
        float randomAngle = (float)(Math.random() * 360.0);
        // Particles start within 15 units of the weapon centre.
        float randomDistance = (float)(Math.random() * 15.0);
        
        Vector2f particleLoc = MathUtils.getPointOnCircumference(
            weaponLoc,
            randomDistance,
            randomAngle
        );
        
        // Velocity points outward from the weapon centre at 60–80 units per second, plus the
        // ship's velocity so the smoke drifts with the ship.
        Vector2f particleVel = VectorUtils.getDirectionalVector(weaponLoc, particleLoc);
        particleVel.scale(PARTICLE_SPEED + (float)(Math.random() * 20.0));
        Vector2f.add(particleVel, ship.getVelocity(), particleVel);
        
        // Particle size grows from 8 at zero level to 12 at full.
        float sizeMultiplier = 1f + (currentLevel / MAX_LEVEL) * 0.5f;
        float particleSize = PARTICLE_BASE_SIZE * sizeMultiplier;
        
        engine.addNebulaSmokeParticle(
            particleLoc,
            particleVel,
            particleSize,
            2f,
            0.1f,
            0.3f,
            PARTICLE_DURATION,
            PARTICLE_COLOR
        );
    }
    
    /**
     * Clears initialized so the next live frame searches for weapons again.
     */
    private void resetState() {
        currentLevel = 0f;
        nearestMainWeapon = null;
        lightWeapon = null;
        lastAmmo = -1;
        lastChargeLevel = -1f;
        lastFiringState = false;
        initialized = false;
    }
}
