package data.scripts.weapons;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.WeaponAPI;

import java.awt.Color;

import org.lazywizard.lazylib.MathUtils;
import org.lwjgl.util.vector.Vector2f;

/**
 * Turns a rifle weapon into a rocket launcher whenever its magazine runs dry. Cycle: rifle,
 * transform, rocket burst, transform back, reload, rifle. Every stage is timed by frame time
 * passed to advance.
 */
public class Moci_DualModeCombineWeaponEffect implements EveryFrameWeaponEffectPlugin {
	private int rocketBurstSize = 3;           // Number of rockets in a salvo
    private float rocketBurstDelay = 0.4f;     // Time between rockets in salvo
    private int rifleMaxAmmo = 20;             // Max ammo for rifle mode
    private float rifleReloadTime = 3.0f;      // Reload time when in rifle mode after rockets
    private float transformFrameRate = 7.0f;   // Animation frame rate for transformation
    private static final int RIFLE_FRAME = 0;
    private static final int TRANSFORM_START = 1;
    /**
     * Animation frame layout: frame 0 is the rifle, frames 1 to 5 are the transformation, and
     * frame 6 is the rocket launcher.
     */
    private static final int TRANSFORM_END = 5;    private static final int ROCKET_FRAME = 6;
    
    private enum WeaponState {
        RIFLE,
        TRANSFORMING_TO_ROCKET,
        ROCKET,
        TRANSFORMING_TO_RIFLE,
        RELOADING
    }
    
    private WeaponState currentState = WeaponState.RIFLE;
    private int currentRifleAmmo;
    private int remainingRockets;
    private float transformTimer = 0f;
    private float rocketBurstTimer = 0f;
    private float reloadTimer = 0f;
    private int currentAnimFrame = 0;
    private boolean initialized = false;
    private String rocketProjectileId = "RX_93_v2_arm_right_gun_bazooka";
    private String rocketSoundId = "hammer_fire";
    
    // Store original sprite dimensions
    private float originalSpriteWidth = -1f;
    private float originalSpriteHeight = -1f;
    private float originalBarrelWidth = -1f;
    private float originalBarrelHeight = -1f;
    
    @Override
    public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
        // Returning while paused also freezes every state timer, so pausing never shortens a
        // transform, burst or reload.
        if (engine == null || engine.isPaused() || weapon == null) {
            return;
        }
        
        // Initialize once
        if (!initialized) {
            initialize(weapon);
            // The spec's max ammo replaces the field default and is the amount restored on every
            // reload.
            rifleMaxAmmo = weapon.getSpec().getMaxAmmo();
        }
        
        // State machine for weapon behavior
        switch (currentState) {
            case RIFLE:
                handleRifleState(amount, engine, weapon);
                break;
                
            case TRANSFORMING_TO_ROCKET:
                handleTransformToRocketState(amount, engine, weapon);
                break;
                
            case ROCKET:
                handleRocketState(amount, engine, weapon);
                break;
                
            case TRANSFORMING_TO_RIFLE:
                handleTransformToRifleState(amount, engine, weapon);
                break;
                
            case RELOADING:
                handleReloadingState(amount, engine, weapon);
                break;
        }
        
        // Update animation frame
        updateAnimationFrame(weapon);
    }
    
    /**
     * Tags with the dualmode_ prefixes override the field defaults. If a prefix appears twice, the
     * later tag wins. A numeric suffix that does not parse throws NumberFormatException.
     */
    private void initialize(WeaponAPI weapon) {
        // Get settings from weapon tags
        for (String tag : weapon.getSpec().getTags()) {
            if (tag.startsWith("dualmode_rocket_count_")) {
                rocketBurstSize = Integer.parseInt(tag.substring("dualmode_rocket_count_".length()));
            }
            else if (tag.startsWith("dualmode_rocket_delay_")) {
                rocketBurstDelay = Float.parseFloat(tag.substring("dualmode_rocket_delay_".length()));
            }
            else if (tag.startsWith("dualmode_rifle_reload_")) {
                rifleReloadTime = Float.parseFloat(tag.substring("dualmode_rifle_reload_".length()));
            }
            else if (tag.startsWith("dualmode_rocket_projectile_")) {
                rocketProjectileId = tag.substring("dualmode_rocket_projectile_".length());
            }
            else if (tag.startsWith("dualmode_rocket_sound_")) {
                rocketSoundId = tag.substring("dualmode_rocket_sound_".length());
            }
        }
        
        // Initialize state
        currentRifleAmmo = rifleMaxAmmo;
        remainingRockets = rocketBurstSize;
        
        initialized = true;
    }
    
    /**
     * Ammo is read from the weapon itself, so shots fired by the engine drain it and trigger the
     * switch at zero.
     */
    private void handleRifleState(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
        // Check rifle ammo
        currentRifleAmmo = weapon.getAmmo();
        
        // If out of ammo, transform to rocket - will be automatic
        if (currentRifleAmmo <= 0) {
            currentState = WeaponState.TRANSFORMING_TO_ROCKET;
            transformTimer = 0f;
            currentAnimFrame = TRANSFORM_START;
        }
    }
    
    private void handleTransformToRocketState(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
        // Animate transformation to rocket mode
        transformTimer += amount * transformFrameRate;
        // At 7 frames per second the frame moves from 1 to 5 once transformTimer reaches 4, about
        // 0.57 s after the switch.
        int frameOffset = (int)transformTimer;
        currentAnimFrame = TRANSFORM_START + frameOffset;
        
        // If animation complete, switch to rocket mode
        if (currentAnimFrame >= TRANSFORM_END) {
            currentState = WeaponState.ROCKET;
            currentAnimFrame = ROCKET_FRAME;
            // The burst timer starts at 0, so the first rocket launches on the first frame in
            // rocket mode.
            remainingRockets = rocketBurstSize;
            rocketBurstTimer = 0f;
        }
    }
    
    private void handleRocketState(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
        // If we have rockets remaining in this burst
        if (remainingRockets > 0) {
            rocketBurstTimer -= amount;
            
            // Check if it's time to fire the next rocket
            if (rocketBurstTimer <= 0) {
                // Launch a rocket
                launchRocket(engine, weapon);
                remainingRockets--;
                // With 3 rockets and a 0.4 s delay, rockets launch at about 0, 0.4 and 0.8 s into
                // the burst.
                rocketBurstTimer = rocketBurstDelay;
            }
        } 
        // If we've fired all rockets in the burst, transform back
        else {
            // This runs on the frame after the last rocket, without waiting out the burst delay.
            currentState = WeaponState.TRANSFORMING_TO_RIFLE;
            transformTimer = 0f;
            currentAnimFrame = TRANSFORM_END;
        }
    }
    
    private void handleTransformToRifleState(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
        // Animate transformation back to rifle mode
        transformTimer += amount * transformFrameRate;
        int frameOffset = (int)transformTimer;
        // This mirrors the outgoing animation. It counts down from frame 5 and ends after about
        // 0.57 s at 7 frames per second.
        currentAnimFrame = TRANSFORM_END - frameOffset;
        
        // If animation complete, switch to reloading
        if (currentAnimFrame <= TRANSFORM_START) {
            currentState = WeaponState.RELOADING;
            currentAnimFrame = RIFLE_FRAME;
            // The reload countdown only starts once the return animation has finished.
            reloadTimer = rifleReloadTime;
        }
    }
    
    private void handleReloadingState(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
        // Count down reload timer
        reloadTimer -= amount;
        
        // If reload complete, return to rifle mode
        if (reloadTimer <= 0) {
            currentState = WeaponState.RIFLE;
            currentRifleAmmo = rifleMaxAmmo;
            // Ammo must be written back to the weapon. The rifle state reads weapon.getAmmo(), and
            // at zero it would transform again straight away.
            weapon.setAmmo(rifleMaxAmmo);
        }
    }
    
    /**
     * Frame 0 shows only the barrel sprite, and every other frame shows only the main sprite.
     * Sizes are zeroed rather than the sprites hidden.
     */
    private void updateAnimationFrame(WeaponAPI weapon) {
        // Apply the current animation frame
        if (weapon.getAnimation() != null) {
            weapon.getAnimation().setFrame(currentAnimFrame);
            
            // Store original sprite dimensions on first call if not already stored
            if (originalSpriteWidth < 0 && weapon.getSprite() != null) {
                // Sizes are captured before any setSize in this method, so the stored values are
                // the real ones. -1 marks "not yet captured".
                originalSpriteWidth = weapon.getSprite().getWidth();
                originalSpriteHeight = weapon.getSprite().getHeight();
            }
            
            // Store original barrel dimensions on first call if not already stored
            if (originalBarrelWidth < 0 && weapon.getBarrelSpriteAPI() != null) {
                originalBarrelWidth = weapon.getBarrelSpriteAPI().getWidth();
                originalBarrelHeight = weapon.getBarrelSpriteAPI().getHeight();
            }
            
            // When in frame 0, scale the sprite to 0 and show the barrel
            if (currentAnimFrame == 0) {
                if (weapon.getSprite() != null) {
                    // Scale to 0 instead of hiding
                    weapon.getSprite().setSize(0f, 0f);
                }
                
                // Restore the barrel to its original size
                if (weapon.getBarrelSpriteAPI() != null && originalBarrelWidth > 0) {
                    // Skipped until a positive barrel size has been captured, so the barrel is
                    // never "restored" to the -1 sentinel.
                    weapon.getBarrelSpriteAPI().setSize(originalBarrelWidth, originalBarrelHeight);
                }
            } else {
                // When showing the weapon, restore original size
                if (weapon.getSprite() != null && originalSpriteWidth > 0) {
                    weapon.getSprite().setSize(originalSpriteWidth, originalSpriteHeight);
                }
                
                // Also hide the barrel sprite
                if (weapon.getBarrelSpriteAPI() != null) {
                    weapon.getBarrelSpriteAPI().setSize(0f, 0f);
                }
            }
        }
    }
    
    /**
     * Spawns one rocket along the weapon's current angle, carrying the ship's velocity, then adds
     * smoke and sound at the same point.
     */
    private void launchRocket(CombatEngineAPI engine, WeaponAPI weapon) {
        // Calculate launch position and vector
        float facing = weapon.getCurrAngle();
        // The rocket appears 20 units beyond fire point 0, in front of the barrel tip.
        float distance = 20f;
        Vector2f launchPos = MathUtils.getPoint(
            weapon.getFirePoint(0), distance, facing
        );
        
        // Create the rocket projectile
        DamagingProjectileAPI rocket = (DamagingProjectileAPI) engine.spawnProjectile(
            weapon.getShip(), weapon, rocketProjectileId, 
            launchPos, facing, weapon.getShip().getVelocity()
        );
        
        // Calculate vector for smoke puff
        org.lwjgl.util.vector.Vector2f vel = new org.lwjgl.util.vector.Vector2f(rocket.getVelocity());
        // The smoke drifts with a fifth of the rocket's velocity plus the ship's. Example: 500
        // forward plus a ship at 100 gives 200.
        vel.scale(0.2f);
        vel.setX(vel.getX() + weapon.getShip().getVelocity().getX());
        vel.setY(vel.getY() + weapon.getShip().getVelocity().getY());
        
        // Add smoke effect
        engine.addSmokeParticle(
            launchPos,
            vel,
            20f,
            160f,
            1f,
            new Color(140,140,140,180)
        );
        
        // Play rocket launch sound - after smoke effect
        Global.getSoundPlayer().playSound(
            rocketSoundId,
            1f,
            0.5f,
            launchPos,
            vel
        );
    }
}
