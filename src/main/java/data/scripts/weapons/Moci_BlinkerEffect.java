/*
 * Shows a glow on the weapon whose opacity follows a buff timer stored in the ship's custom data
 * under LIDAR_BUFF_DURATION. While that value is present and the ship is alive, the sprite is
 * tinted white with an alpha taken from the timer, and the animation shows frame 1. Otherwise the
 * sprite goes fully transparent on frame 0.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;

import java.awt.Color;

/*
    黯火 蓝闪UV
 */
public class Moci_BlinkerEffect implements EveryFrameWeaponEffectPlugin {

    private static final float MIN_ALPHA = 0.0f;
    private static final float PEAK_DURATION = 15f;
    private static final float FADE_RATE = 0.1f;

    @Override
    public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
        if (engine == null || engine.isPaused() || weapon == null) return;

        ShipAPI ship = weapon.getShip();
        if (ship == null || !ship.isAlive()) {
            resetWeaponAppearance(weapon);
            return;
        }

        Float duration = getBuffDuration(ship);
        if (duration == null) {
            resetWeaponAppearance(weapon);
            return;
        }

        float alpha = calculateDynamicAlpha(duration, amount);
        applyVisualEffect(weapon, alpha);
    }

    /**
     * Returns null when the key is missing or not a Float, which hides the effect.
     */
    private Float getBuffDuration(ShipAPI ship) {
        Object buffData = ship.getCustomData().get("LIDAR_BUFF_DURATION");
        return (buffData instanceof Float) ? (Float) buffData : null;
    }

    /**
     * Alpha rises linearly to 1 as the timer nears 15, then falls by 0.1 per unit above 15,
     * reaching 0 at 25. Example: 7.5 and 20 both give 0.5.
     */
    private float calculateDynamicAlpha(float duration, float amount) {
        if (duration <= PEAK_DURATION) {
            return Math.max(MIN_ALPHA, duration / PEAK_DURATION);
        } else {
            float overtime = duration - PEAK_DURATION;
            return Math.max(MIN_ALPHA, 1.0f - overtime * FADE_RATE);
        }
    }

    private void applyVisualEffect(WeaponAPI weapon, float alpha) {
        // Clamped to 0..1 so the alpha channel stays within 0..255.
        alpha = Math.max(0, Math.min(1, alpha));
        int alphaChannel = (int) (alpha * 255);

        Color color = new Color(255, 255, 255, alphaChannel);
        weapon.getSprite().setColor(color);

        // 动画控制
        if (weapon.getAnimation() != null) {
            weapon.getAnimation().setFrame(1);
        }
    }

    private void resetWeaponAppearance(WeaponAPI weapon) {
        Color color = new Color(255, 255, 255, 0);
        weapon.getSprite().setColor(color);

        if (weapon.getAnimation() != null) {
            weapon.getAnimation().setFrame(0);
        }
    }
}
