/*
 * Cycles the weapon's animation frames at a speed set by the animation's frame rate, and holds
 * frame 0 when the ship is a hulk, venting or dead. While the ship is overloaded, activity is
 * rerolled every frame with a one-in-four chance, so the animation stutters and resets at random.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;

import java.util.Random;

/*
    黯火 蓝闪 闪烁动画
 */
public class Moci_BlinkerEffect_Remnants implements EveryFrameWeaponEffectPlugin {

    private float elapsed = 0f;
    /**
     * Recomputed every frame by checkShipStates before it is read.
     */
    private boolean isActive = true;
    private int currentFrame = 0;

    private static final float MAX_FPS = 30f;
    private static final float MIN_FPS = 1f;

    @Override
    public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
        if (engine.isPaused() || weapon.getAnimation() == null) return;

        int totalFrames = weapon.getAnimation().getNumFrames();
        if (totalFrames < 1) return;

        ShipAPI ship = weapon.getShip();

        // 状态检查
        checkShipStates(ship);

        if (shouldAnimate(ship)) {
            updateAnimation(amount, weapon, totalFrames);
        } else {
            resetAnimation(weapon);
        }
    }


    private void checkShipStates(ShipAPI ship) {

        if (ship.isHulk()) {
            isActive = false;
            return;
        }

        if (ship.getFluxTracker().isVenting()) {
            isActive = false;
            return;
        }

        if (ship.getFluxTracker().isOverloaded()) {
            // Each frame has a 1 in 4 chance to stay active; inactive frames snap back to frame 0,
            // which gives the flicker.
            isActive = new Random().nextInt(4) == 3;
            return;
        }

        isActive = true;
    }

    private boolean shouldAnimate(ShipAPI ship) {
        return isActive && ship.isAlive() && !ship.isHulk();
    }

    /**
     * The animation's frame rate is treated as a slowness factor in the range 0..1.
     */
    private float getAdjustedFrameRate(WeaponAPI weapon) {
        float frameRate = weapon.getAnimation().getFrameRate();
        return Math.max(0f, Math.min(1f, frameRate));
    }

    /**
     * Maps 0 to 30 fps and 1 to 1 fps linearly; 0.5 gives 15.5 fps, an interval of about 0.065
     * seconds.
     */
    private float calculateFrameInterval(float frameRate) {
        float actualFPS = MAX_FPS - (MAX_FPS - MIN_FPS) * frameRate;
        return 1f / actualFPS;
    }

    private void updateAnimation(float deltaTime, WeaponAPI weapon, int totalFrames) {
        float frameRate = getAdjustedFrameRate(weapon);
        float frameInterval = calculateFrameInterval(frameRate);

        elapsed += deltaTime;


        // Advances several frames when one game frame spans more than one interval, and keeps the
        // leftover time for the next call.
        while (elapsed >= frameInterval) {
            currentFrame = (currentFrame + 1) % totalFrames;
            elapsed -= frameInterval;
        }


        weapon.getAnimation().setFrame(currentFrame);
    }

    private void resetAnimation(WeaponAPI weapon) {
        elapsed = 0f;
        currentFrame = 0;
        weapon.getAnimation().setFrame(0);
    }
}
