/*
 * Drives a weapon's LED sprite and a matching dynamic light from whether any MAINGUN_ slot weapon
 * on the same ship is charging or firing. On its first call, advance sets up the fader, interval,
 * frame bounds and light. On every call it reads the time step and the maingun state and passes
 * both to two parts: the blink fader, which sets sprite alpha and light strength, and a manual
 * frame stepper, which walks the paused animation toward its first or last frame.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.util.FaderUtil;
import com.fs.starfarer.api.util.IntervalUtil;

import java.awt.Color;

import org.dark.shaders.light.LightShader;
import org.dark.shaders.light.StandardLight;
import org.lwjgl.util.vector.Vector2f;

//=============================================================
//led active or inactive effect code, driven by the maingun state
//=============================================================

public class Moci_PendingBill_LED implements EveryFrameWeaponEffectPlugin {
    /**
     * True until the first advance call, because setup reads from the weapon passed to advance.
     */
    private boolean once = true;
    private FaderUtil blinker;
    private IntervalUtil timer;
    private final boolean withLight = true;
    private StandardLight light;
    private Color glowColor;
    
    private int currentFrame = 0;
    private int targetFrame = 0;
    private float frameTimer = 0f;

    private float weaponFrameRate = 10f; // Default animation playback rate in fps

    /**
     * Inactive is always frame 0 and active is the last frame, so with 5 frames maxFrame and
     * activeFrame are both 4.
     */
    private int maxFrame = 0;
    private int inactiveFrame = 0;
    private int activeFrame = 0;

    private static final float DEFAULT_INTERVAL = 4f;
    private static final float DEFAULT_BLINK_TIME = 4f;
    private static final float DEFAULT_LIGHT_INTENSITY = 0.8f;
    private static final float DEFAULT_LIGHT_SIZE = 250f;

    @Override
    public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
        if (once) {
            initializeBlinker(weapon);
            once = false;
        }

        // Pausing stops the engine from cycling frames itself; the frame changes only through
        // setFrame.
        weapon.getAnimation().pause();
        
        // Once the ship is dead the light is removed and neither the sprite nor the animation is
        // updated again.
        if (weapon.getShip() != null && !weapon.getShip().isAlive()) {
            cleanupLight();
            return;
        }

        float timeAdvancement = calculateTimeAdvancement(amount, weapon);
        boolean hasActiveMaingun = checkForActiveMaingun(weapon);

        processBlinkerLogic(timeAdvancement, weapon, hasActiveMaingun);
        processMaingunFrameAnimation(timeAdvancement, weapon, hasActiveMaingun);
    }

    private void initializeBlinker(WeaponAPI weapon) {
        glowColor = weapon.getSpec().getGlowColor();
        timer = new IntervalUtil(DEFAULT_INTERVAL, DEFAULT_INTERVAL);
        // Brightness starts at 0 with 2-second fades, and fadeIn makes the first blink begin at
        // once.
        blinker = new FaderUtil(0f, 2f, 2f, false, true);
        blinker.fadeIn();

        initializeFrameAnimation(weapon);
        
        if (withLight) {
            createLight(weapon);
        }
    }

    private void initializeFrameAnimation(WeaponAPI weapon) {
        if (weapon.getAnimation() != null) {
            weaponFrameRate = weapon.getAnimation().getFrameRate();
            if (weaponFrameRate <= 0) {
                weaponFrameRate = 10f;
            }

            int totalFrames = weapon.getAnimation().getNumFrames();
            if (totalFrames > 0) {
                maxFrame = totalFrames - 1;
                inactiveFrame = 0;
                activeFrame = maxFrame;
            } else {
                maxFrame = 0;
                inactiveFrame = 0;
                activeFrame = 0;
            }
        } else {
            weaponFrameRate = 10f;
            maxFrame = 0;
            inactiveFrame = 0;
            activeFrame = 0;
        }

        // currentFrame starts at the inactive frame even if the maingun is already active, so the
        // LED steps up to activeFrame instead of jumping there.
        boolean hasActiveMaingun = checkForActiveMaingun(weapon);
        currentFrame = inactiveFrame;
        targetFrame = hasActiveMaingun ? activeFrame : inactiveFrame;
        frameTimer = 0f;
        
        weapon.getAnimation().setFrame(currentFrame);
    }

    private void createLight(WeaponAPI weapon) {
        light = new StandardLight(weapon.getLocation(), new Vector2f(0, 0), new Vector2f(0, 0), weapon.getShip());
        light.makePermanent();
        LightShader.addLight(light);
    }

    private void cleanupLight() {
        if (light != null) {
            LightShader.removeLight(light);
            light = null;
        }
    }

    private float calculateTimeAdvancement(float amount, WeaponAPI weapon) {
        float timeAdvancement = amount;
        // The step doubles while overloaded or venting: an amount of about 0.0167 becomes 0.0333,
        // speeding up both blinking and frame stepping.
        if (weapon.getShip() != null && weapon.getShip().getFluxTracker().isOverloadedOrVenting()) {
            timeAdvancement = 2f * amount;
        }
        return timeAdvancement;
    }

    private void processBlinkerLogic(float timeAdvancement, WeaponAPI weapon, boolean hasActiveMaingun) {
        if (hasActiveMaingun) {
            // While the maingun is active the LED is held fully lit, and the interval is rebuilt
            // every frame so the 4-second pause restarts from zero once it stops.
            if (!blinker.isFadedIn() || blinker.getBrightness() < 1f) {
                blinker.forceIn();
            }
            timer = new IntervalUtil(DEFAULT_BLINK_TIME, DEFAULT_BLINK_TIME);
        } else {
            // When inactive, the fader runs until fully out, then 4 seconds of scaled time must
            // elapse before the next fadeIn, giving a blink-then-pause rhythm.
            if (blinker.isFadedOut()) {
                timer.advance(timeAdvancement);
                if (timer.intervalElapsed()) {
                    blinker.fadeIn();
                }
            } else {
                blinker.advance(timeAdvancement);
            }
        }

        updateWeaponSprite(weapon);
        updateLight(weapon);
    }

    private void updateWeaponSprite(WeaponAPI weapon) {
        Color currentColor = weapon.getSprite().getColor();
        // Brightness maps to alpha with truncation, so 0.5 gives 127; the sprite's RGB is kept.
        int alpha = (int) (blinker.getBrightness() * 255f);
        Color newColor = new Color(
            currentColor.getRed(),
            currentColor.getGreen(),
            currentColor.getBlue(),
            alpha
        );
        weapon.getSprite().setColor(newColor);
    }

    private void updateLight(WeaponAPI weapon) {
        if (!withLight || light == null) return;

        float brightness = blinker.getBrightness();
        // As brightness goes from 0 to 1, intensity ranges from 0.8 to 1.6 and size from 250 to
        // 500; at 0.5 they are 1.2 and 375.
        float intensity = DEFAULT_LIGHT_INTENSITY + DEFAULT_LIGHT_INTENSITY * brightness;
        float size = DEFAULT_LIGHT_SIZE + DEFAULT_LIGHT_SIZE * brightness;

        if (glowColor != null) {
            light.setColor(glowColor);
        }
        light.setIntensity(intensity);
        light.setSize(size);
        light.setLocation(weapon.getLocation());
    }

    private void processMaingunFrameAnimation(float timeAdvancement, WeaponAPI weapon, boolean hasActiveMaingun) {
        if (weapon.getShip() == null) {
            return;
        }

        int newTargetFrame = hasActiveMaingun ? activeFrame : inactiveFrame;

        if (newTargetFrame != targetFrame) {
            targetFrame = newTargetFrame;
        }

        handleFrameTransition(timeAdvancement, weapon);
    }

    private boolean checkForActiveMaingun(WeaponAPI weapon) {
        // Returns true at the first MAINGUN_ slot weapon that has charge and is either off
        // cooldown or mid-burst; with no such slot the LED stays inactive.
        for (WeaponAPI shipWeapon : weapon.getShip().getAllWeapons()) {
            if (shipWeapon.getSlot() != null && shipWeapon.getSlot().getId() != null) {
                String slotId = shipWeapon.getSlot().getId();
                
                if (slotId.startsWith("MAINGUN_")) {
                    if (shipWeapon.getChargeLevel() > 0f && 
                        (shipWeapon.getCooldownRemaining() == 0f || shipWeapon.isInBurst())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void handleFrameTransition(float timeAdvancement, WeaponAPI weapon) {
        if (currentFrame == targetFrame) {
            return;
        }

        // Progress is counted in frames: at 10 fps and 1/60 s steps each tick adds about 0.167, so
        // a frame change happens roughly every sixth tick.
        frameTimer += timeAdvancement * weaponFrameRate;
        
        if (frameTimer >= 1f) {
            // Resetting to 0 rather than subtracting 1 drops any overshoot, so only one frame is
            // stepped per tick however large the step.
            frameTimer = 0f;
            int nextFrame = calculateNextFrame();
            
            currentFrame = nextFrame;
            weapon.getAnimation().setFrame(currentFrame);
        }
    }

    /**
     * Moves one frame toward targetFrame, so going from frame 0 to frame 4 takes four steps; if
     * the target changes partway, the direction simply reverses.
     */
    private int calculateNextFrame() {
        if (currentFrame < targetFrame) {
            return currentFrame + 1;
        } else if (currentFrame > targetFrame) {
            return currentFrame - 1;
        }
        return currentFrame;
    }
}
