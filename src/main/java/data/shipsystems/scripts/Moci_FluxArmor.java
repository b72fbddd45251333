/*
 * A combat ship-system script that, while active, speeds up the ship's own clock, cuts the damage
 * it takes, and raises its top speed while slowing its turning and braking. It also tints the hull
 * red, adds jitter and leaves fading afterimages. On activation, apply reloads ammo and clears
 * weapon cooldowns once per use. It recomputes every modifier each frame from effectLevel, and
 * unapply removes them all under the same id and restores the saved sprite color. The flag and
 * color fields persist between calls, so one instance tracks one activation cycle.
 */
package data.shipsystems.scripts;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.CombatEngineLayers;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.graphics.SpriteAPI;
import com.fs.starfarer.api.impl.combat.BaseShipSystemScript;
import com.fs.starfarer.api.plugins.ShipSystemStatsScript;

import java.awt.Color;

import org.lwjgl.util.vector.Vector2f;
import org.magiclib.util.MagicRender;

public class Moci_FluxArmor extends BaseShipSystemScript {
    // 基础参数
    public static final float INCOMING_DAMAGE_MULT = 0.3f; // 受到伤害倍率
    public static final float TIME_MULT = 3f;         // 3倍时间流速
    /**
     * Added as a flat bonus scaled by effectLevel, so at level 0.5 the ship gains 75 top speed.
     */
    public static final float SPEED_BONUS = 150f;            // 最大速度提升
    public static final float ACCEL_BONUS = 300f;            // 加速度提升
    /**
     * Applied as percent modifiers, so at full level turning drops by 75% to a quarter of normal
     * and braking to half.
     */
    public static final float TURN_PENALTY = -75f;          // 转向速度惩罚
    public static final float DECEL_PENALTY = -50f;        // 减速度惩罚

    // 视觉效果参数
    public static final Color JITTER_COLOR = new Color(255,100,100,75);
    public static final Color JITTER_UNDER_COLOR = new Color(255,255,255,125);
    public static final Color ENGINE_COLOR = new Color(255,100,100,255);
    /**
     * Compared against effect-weighted frame time rather than wall time, so afterimages come less
     * often while the system is still powering up.
     */
    public static final float AFTERIMAGE_INTERVAL = 0.25f;    // 残影生成间隔
    public static final float AFTERIMAGE_FADE_IN = 0f;      // 残影淡入时间
    public static final float AFTERIMAGE_FADE_OUT = 0.3f;     // 残影淡出时间
    public static final float AFTERIMAGE_ALPHA_START = 0.8f;  // 残影初始透明度
    public static final float AFTERIMAGE_ALPHA_END = 0.2f;    // 残影结束透明度

    /**
     * Captured on the first apply and never cleared, so the tint is always computed from this base
     * color and never compounds frame after frame.
     */
    private Color originalShipColor;
    private static final String AFTERIMAGE_TRACKER_ID = "moci_fluxarmor_afterimage";
    private float afterimageAccumulator = 0f;
    /**
     * Gates the one-time ammo reload, cooldown reset and sound for each activation; unapply clears
     * it.
     */
    private boolean playedSound = false;

    @Override
    public void apply(MutableShipStatsAPI stats, String id, ShipSystemStatsScript.State state, float effectLevel) {
        ShipAPI ship = null;

        // 确认是战舰实体
        if (stats.getEntity() instanceof ShipAPI) {
            ship = (ShipAPI) stats.getEntity();

            // 保存原始颜色
            if (originalShipColor == null) {
                originalShipColor = ship.getSpriteAPI().getColor();
            }

            // 系统激活时
            if (state == ShipSystemStatsScript.State.IN && effectLevel > 0.1f) {
                if (!playedSound) {
                    // 重置弹药和武器冷却
                    for (WeaponAPI weapon : ship.getAllWeapons()) {
                        if (weapon.usesAmmo()) {
                            weapon.resetAmmo(); // Refill ammo
                        }
                        weapon.setRemainingCooldownTo(0f);
                    }

                    // 播放启激活音效
                    Global.getSoundPlayer().playSound("lidar_windup", 1f, 1f,
                            ship.getLocation(), ship.getVelocity());
                    playedSound = true;
                }
            }

            // 时间膨胀效果
            float timeMult = 1f + 2f * effectLevel;
            stats.getTimeMult().modifyMult(id, timeMult);
            // For the player's ship, the engine clock is divided by the same factor (1/3 at full),
            // so the player sees normal speed while everything else slows. Otherwise the engine
            // modifier is removed so it does not linger.
            if (ship == Global.getCombatEngine().getPlayerShip()) {
                Global.getCombatEngine().getTimeMult().modifyMult(id, 1f / timeMult);
            } else {
                Global.getCombatEngine().getTimeMult().unmodify(id);
            }

            // 减伤效果(70%)
            stats.getHullDamageTakenMult().modifyMult(id, 1f - 0.7f * effectLevel);
            stats.getArmorDamageTakenMult().modifyMult(id, 1f - 0.7f * effectLevel);
            stats.getEmpDamageTakenMult().modifyMult(id, 1f - 0.7f * effectLevel);

            // 速度和加速度加成
            stats.getMaxSpeed().modifyFlat(id, SPEED_BONUS * effectLevel);
            stats.getAcceleration().modifyFlat(id, ACCEL_BONUS * effectLevel);

            // 转向和减速惩罚
            stats.getTurnAcceleration().modifyPercent(id, TURN_PENALTY * effectLevel);
            stats.getDeceleration().modifyPercent(id, DECEL_PENALTY * effectLevel);
            stats.getMaxTurnRate().modifyPercent(id, TURN_PENALTY * effectLevel);

            // 改变战舰颜色(偏红色)
            if (effectLevel > 0) {
                // The tint is not scaled by effectLevel, so it applies at full strength as soon as
                // the level is above zero. For a white base (255,255,255) it yields (254,102,102)
                // with the alpha kept.
                ship.getSpriteAPI().setColor(new Color(
                        Math.min(255, (int)(originalShipColor.getRed() * 0.7f + 76)),  // 增加红色
                        Math.min(255, (int)(originalShipColor.getGreen() * 0.4f)),       // 减少绿色
                        Math.min(255, (int)(originalShipColor.getBlue() * 0.4f)),       // 减少蓝色
                        originalShipColor.getAlpha()
                ));

                // 抖动效果
                ship.setJitterUnder(ship, JITTER_UNDER_COLOR, effectLevel, 15, 0f, 10f);
                ship.setJitter(ship, JITTER_COLOR, effectLevel, 5, 0f, 5f);

                // 残影效果
                afterimageAccumulator += effectLevel * Global.getCombatEngine().getElapsedInLastFrame();
                if (afterimageAccumulator > AFTERIMAGE_INTERVAL) {
                    createAdvancedAfterimages(ship);
                    afterimageAccumulator = 0f;
                }
            }
        }
    }

    @Override
    public void unapply(MutableShipStatsAPI stats, String id) {
        // Every modifier set in apply is keyed by the same id, so each one is removed here,
        // including the engine clock whether or not this was the player's ship.
        stats.getTimeMult().unmodify(id);
        Global.getCombatEngine().getTimeMult().unmodify(id);
        stats.getMaxSpeed().unmodify(id);
        stats.getAcceleration().unmodify(id);
        stats.getTurnAcceleration().unmodify(id);
        stats.getDeceleration().unmodify(id);
        stats.getMaxTurnRate().unmodify(id);
        stats.getHullDamageTakenMult().unmodify(id);
        stats.getArmorDamageTakenMult().unmodify(id);
        stats.getEmpDamageTakenMult().unmodify(id);

        // 恢复战舰颜色
        ShipAPI ship = (ShipAPI) stats.getEntity();
        if (ship != null && originalShipColor != null) {
            ship.getSpriteAPI().setColor(originalShipColor);
        }
        // Clearing the flag lets the next activation reload ammo and play the sound again.
        playedSound = false;
    }

    @Override
    public StatusData getStatusData(int index, ShipSystemStatsScript.State state, float effectLevel) {
        if (index == 0) {
            return new StatusData("决战形态", false);
        } else if (index == 1) {
            float percent = 70f;
            return new StatusData((int)percent + "% 伤害减免", false);
        } else if (index == 2) {
            return new StatusData("时间流速 x" + String.format("%.1f", 1f + 2f * effectLevel), false);
        } else if (index == 3) {
            return new StatusData("+" + (int)(SPEED_BONUS * effectLevel) + " 最大速度", false);
        }
        return null;
    }

    /**
     * Stamps a stationary copy of the hull sprite and of each weapon sprite at their current
     * positions. Each copy is drawn in additive red under the ships and then fades.
     */
    private void createAdvancedAfterimages(ShipAPI ship) {
        SpriteAPI sprite = ship.getSpriteAPI();

        // Calculate sprite offset (important for non-centered sprites)
        float offsetX = sprite.getWidth()/2 - sprite.getCenterX();
        float offsetY = sprite.getHeight()/2 - sprite.getCenterY();

        // Adjust for ship's rotation
        float trueOffsetX = (float)Math.cos(Math.toRadians(ship.getFacing() - 90)) * offsetX -
                (float)Math.sin(Math.toRadians(ship.getFacing() - 90)) * offsetY;
        float trueOffsetY = (float)Math.sin(Math.toRadians(ship.getFacing() - 90)) * offsetX +
                (float)Math.cos(Math.toRadians(ship.getFacing() - 90)) * offsetY;

        // Hull afterimage
        MagicRender.battlespace(
                ship.getSpriteAPI(), // Original sprite (kept as reference)
                new Vector2f(ship.getLocation().x + trueOffsetX, ship.getLocation().y + trueOffsetY), // Position with offset
                new Vector2f(0, 0), // Velocity
                new Vector2f(sprite.getWidth(), sprite.getHeight()), // Size
                new Vector2f(0, 0), // Growth
                ship.getFacing() - 90, // Angle
                0f, // Spin
                new Color(255, 100, 100, 204), // Color
                true, // Additive blending
                0f, 0f, 0f, 0f, 0f, 0f, // Jitter, flicker, delay and fade-in
                0f + 0.3f, // Full duration
                0.2f, // Fade-out duration
                CombatEngineLayers.BELOW_SHIPS_LAYER
        );

        // Weapon afterimages with offset
        for (WeaponAPI weapon : ship.getAllWeapons()) {
            // Weapons with no sprite are skipped so that MagicRender is never given a null sprite.
            if (weapon.getSprite() == null) continue;

            // Each weapon copy reuses the hull's rotated offset and follows the weapon's current
            // aim angle, not the hull facing.
            MagicRender.battlespace(
                    weapon.getSprite(), // Weapon sprite
                    new Vector2f(weapon.getLocation().x + trueOffsetX, weapon.getLocation().y + trueOffsetY), // Weapon position with offset
                    new Vector2f(0, 0),
                    new Vector2f(weapon.getSprite().getWidth(), weapon.getSprite().getHeight()),
                    new Vector2f(0, 0),
                    weapon.getCurrAngle() - 90,
                    0f,
                    new Color(255, 150, 150, 204), // Lighter red
                    true,
                    0f, 0f, 0f, 0f, 0f, 0f,
                    0.3f,
                    0.2f,
                    CombatEngineLayers.BELOW_SHIPS_LAYER
            );
        }
    }
}
