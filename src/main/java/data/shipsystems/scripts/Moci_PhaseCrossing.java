/*
 * Runs a ship system that charges up, teleports the ship, and optionally leaves an explosion
 * behind. During the IN state, apply draws sprite layers and lens flares at the ship, fades the
 * ship's alpha toward zero, and adds wave distortions at both the ship and the landing point. It
 * also fixes the landing point from the mouse target, or the ship's own position when an AI flies
 * it. On the first OUT call it moves a player-controlled ship to that point, then reverses and
 * fades the distortions. Fields carry this state between apply calls. When the ship has the named
 * hull mod, OUT records the arrival point and unapply spawns an energy explosion and ripple there.
 * Private helpers search for a landing spot that stays inside the map and clear of other ships.
 */
package data.shipsystems.scripts;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.graphics.SpriteAPI;
import com.fs.starfarer.api.impl.combat.BaseShipSystemScript;
import com.fs.starfarer.api.loading.DamagingExplosionSpec;
import com.fs.starfarer.api.plugins.ShipSystemStatsScript;
import com.fs.starfarer.api.util.Misc;

import data.scripts.MathPersonal;

import java.awt.Color;

import org.dark.shaders.distortion.DistortionShader;
import org.dark.shaders.distortion.RippleDistortion;
import org.dark.shaders.distortion.WaveDistortion;
import org.lazywizard.lazylib.MathUtils;
import org.lazywizard.lazylib.VectorUtils;
import org.lwjgl.util.vector.Vector2f;
import org.magiclib.util.MagicLensFlare;
import org.magiclib.util.MagicRender;

/**
 * Every field below persists across apply calls. Correct behaviour depends on the per-frame order
 * inside apply, and on the reset that apply performs at low effectLevel during IN.
 */
public class Moci_PhaseCrossing extends BaseShipSystemScript {

    /**
     * Distortion centred on the ship. It is created the first IN frame effectLevel reaches 0.85,
     * resized each frame after that, and handed to a size fade and dropped during OUT.
     */
    private WaveDistortion wave = null;


    public static final Color GLOW_1 = new Color(68,82,255,100);
    public static final Color GLOW_2 = new Color(58,150,255,150);
    public static final Color GLOW_CORE = new Color(161,216,255,150);
    // 彩虹烟雾颜色
    public static final Color RAINBOW_COLOR_1 = new Color(255, 100, 100, 40);    // 红色
    public static final Color RAINBOW_COLOR_2 = new Color(100, 255, 100, 30);    // 绿色
    public static final Color RAINBOW_COLOR_3 = new Color(100, 100, 255, 35);    // 蓝色

    /**
     * Used as both the core and fringe colour of the damaging explosion in unapply; its alpha of
     * 75 keeps the particles translucent.
     */
    private static final Color EXPLODE_COLOR = new Color(62, 123, 237, 75);
    /**
     * Upper bound on how far a player jump lands from the ship. It is also the full distance used
     * along the ship's facing when no mouse target exists.
     */
    private static final float JUMP_DISTANCE = 2000f; // 跳跃距离
    
    // AI跳跃参数
    private static final float AI_JUMP_DISTANCE = 1000f; // AI跳跃距离

    /**
     * Amount findSafeJumpLocation removes from the jump distance on each retry along the original
     * direction.
     */
    private static final float AI_DISTANCE_REDUCTION_STEP = 100f; // 每次缩短步长：100
    /**
     * The shortening loop keeps going while the distance is at least this value, then subtracts
     * one more step. Starting at 450, it tests 350 and then 250 before giving up on that
     * direction.
     */
    private static final float AI_MIN_JUMP_DISTANCE = 300f; // 最小跳跃距离阈值：300
    /**
     * Padding added both to the distance kept from the map edge and to the required gap between
     * two ships' collision radii.
     */
    private static final float AI_SAFETY_MARGIN = 50f; // 安全边距：50f
    private static final float FINAL_BURST_MULTIPLIER = 2.5f; // 终点闪现最大倍率

    // 配置开关与常量
    private static final int DISTORTION_MODE = 1; // 扭曲模式 1：船周围扭曲
    /**
     * With 0 here, flareProgress in apply equals effectLevel exactly.
     */
    private static final float FLARE_START_TIME = 0.0f; // 光环开始渐现时间（基于effectLevel）
    /**
     * With 0 here, flareSizeMultiplier equals flareProgress, so the ship's fx_6 grows linearly
     * from nothing as the system charges.
     */
    private static final float FLARE_MIN_SIZE_MULTIPLIER = 0.0f; // 光环初始尺寸倍数
    private static final int FLARE_RENDERING_MODE = 3; // 渲染模式
    private static final float SIMPLE_FLARE_SIZE_MULTIPLIER = 0.5f; // 简单光环尺寸倍数
    private static final float FX6_SIZE_MULTIPLIER = 1.5f; // fx_6尺寸倍数
    private static final float FX6_BURST_MULTIPLIER = 4.5f; // fx_6爆发倍率（随effectLevel渐变）
    private static final Color FX6_SHIP_COLOR = new Color(100, 150, 255, 200); // 船体fx_6颜色（渐亮版）
    private static final Color FX6_TARGET_COLOR = new Color(150, 100, 255, 180); // 目标点fx_6颜色（渐亮版）
    private static final float HYBRID_FLARE_START_TIME = 0.9f; // 混合光环起始effectLevel
    private static final float HYBRID_FLARE_SIZE_MULTIPLIER = 0.8f; // 混合光环尺寸倍数
    private static final Color HYBRID_GLOW_1 = new Color(100, 149, 255, 120); // 混合光环外层颜色（渐亮版）
    private static final Color HYBRID_GLOW_2 = new Color(150, 236, 255, 180); // 混合光环内层颜色（渐亮版）
    private static final Color HYBRID_GLOW_CORE = new Color(200, 253, 255, 200); // 混合光环核心颜色（渐亮版）
    private static final boolean ENABLE_SMOKE_EFFECTS = false; // 禁用烟雾效果

    //记录飞升位置
    private Vector2f recordedLocation = new Vector2f();

    /**
     * Landing point, computed once per activation during IN. Both the target-point visuals and the
     * OUT teleport read it.
     */
    private Vector2f targetLocation = new Vector2f();
    /**
     * Mouse target captured in the frame the landing point is computed; it is cleared together
     * with targetCalculated.
     */
    private Vector2f storedMousePos = null;
    private WaveDistortion targetWave = null;
    /**
     * Set to false on every IN frame and to true on the first OUT frame, so the teleport block
     * runs once per OUT phase.
     */
    private boolean hasJumped = false;
    /**
     * Latch between apply and unapply. OUT sets it when the hull mod is present, and unapply
     * clears it after spawning the explosion, which limits the explosion to one per jump.
     */
    private boolean Once = false;
    /**
     * Guards the landing-point calculation so it runs only once while effectLevel stays at or
     * above 0.1.
     */
    private boolean targetCalculated = false;

    // fx_1-fx_6贴图渲染控制变量
    private float fx1Size = 0f; // 从0开始放大
    private float fx3Size = 0f; // 从0开始放大
    private float fx2Size = 1f; // 呼吸放大缩小效果
    private float fx4Size = 1f; // 呼吸放大缩小效果
    private float fx2Alpha = 0f; // 0.5~0.95由150升到255，0.95~1渐退到0
    private float fx4Alpha = 0f; // 0.5~0.95由150升到255，0.95~1渐退到0
    private float fx5Alpha = 0f; // 0~0.5由155升到255，0.95~1从255缩放到0
    private float breathingTimer = 0f; // 呼吸计时器
    /**
     * Once true, updateFxEffects only decays the current values. Only resetFxEffects clears it.
     */
    private boolean isEffectLevel1Reached = false; // 标记是否达到effectLevel=1
    private float originalShipColorMult = 1.0f; // 原始船体颜色倍率

    /**
     * FX编号说明
     * - fx_1：船体位置闪画层，effectLevel 0~0.5放大到1，0.9~0.95爆发放大，之后缩小消失
     * - fx_2：呼吸放大缩小效果，effectLevel>=0.5时出现，0.95~1渐退
     * - fx_3：与fx_1同样的效果
     * - fx_4：与fx_2同样的效果
     * - fx_5：线框图，随船体朝向旋转，0.95~1渐退
     * - fx_6：船体位置与目标点的大光团，先放大后渐弱
     */

    @Override
    public void apply(MutableShipStatsAPI stats, String id, State state, float effectLevel) {
        // Assumes the stats entity is a ship; the cast throws for any other entity.
        ShipAPI the_ship = (ShipAPI) stats.getEntity();
        Vector2f ship_loc = the_ship.getLocation();
        CombatEngineAPI engine = Global.getCombatEngine();
        // Frame time in seconds, used for the breathing timer and the time-based fades.
        float amount = engine.getElapsedInLastFrame();

        if (engine != null) {
            // 在IN状态下也渲染FX效果，确保能量充能过程中的视觉效果正常
            if (state == State.IN) {
                // The update must come before the render so this frame draws the sizes and alphas
                // just computed for the current effectLevel.
                updateFxEffects(amount, effectLevel);
                renderFxEffects(engine, the_ship, effectLevel);
            }
            
            // IN阶段：船体位置fx_6与光环渐现
            if (state == State.IN && effectLevel >= 0.0f) {
                // 光环渐现进度（FLARE_START_TIME->1.0 渐现到最大）
                float flareProgress = (effectLevel - FLARE_START_TIME) / (1.0f - FLARE_START_TIME);
                // Because both constants are 0, this is simply effectLevel. For example, 0.5 gives
                // a half-size flare.
                float flareSizeMultiplier = FLARE_MIN_SIZE_MULTIPLIER + (1.0f - FLARE_MIN_SIZE_MULTIPLIER) * flareProgress;
                
                // 计算爆发效果：effectLevel>=0.9时开始放大，0.95时最大
                float flareMultiplier = 1.0f;
                float flareAlphaMultiplier = 1.0f;
                // Burst curve: from 0.9 to 0.95 the multiplier rises from 1 to 2.5, so 0.925 gives
                // 1.75. From 0.95 to 1 it falls from 2.5 to 0 while the alpha multiplier falls
                // from 1 to 0.
                if (effectLevel >= 0.9f && effectLevel < 0.95f) {
                    float burstProgress = (effectLevel - 0.9f) / 0.05f;
                    flareMultiplier = 1.0f + 1.5f * burstProgress;
                } else if (effectLevel >= 0.95f) {
                    float shrinkProgress = (effectLevel - 0.95f) / 0.05f;
                    flareMultiplier = 2.5f * (1.0f - shrinkProgress);
                    flareAlphaMultiplier = 1.0f - shrinkProgress;
                }
                float totalSizeMultiplier = flareSizeMultiplier * flareMultiplier;
                
                // fx_6：船体位置大光球
                SpriteAPI fx6Sprite = Global.getSettings().getSprite("fx", "Moci_Nadesico_fx_6");
                // The sprite lookup is null-checked, so a missing sprite skips fx_6 and the hybrid
                // flares but leaves the rest of the frame's logic intact.
                if (fx6Sprite != null) {
                    // fx_6爆发效果
                    float fx6BurstMultiplier = 1.0f;
                    float fx6AlphaMultiplier = 1.0f;
                    // fx_6 uses a stronger burst, rising from 1 to 4.5 between 0.9 and 0.95; at
                    // 0.925 it is 2.75. After 0.95 it collapses back to 0 and its alpha fades with
                    // it.
                    if (effectLevel >= 0.9f && effectLevel < 0.95f) {
                        float burstProgress = (effectLevel - 0.9f) / 0.05f;
                        fx6BurstMultiplier = 1.0f + 3.5f * burstProgress;
                    } else if (effectLevel >= 0.95f) {
                        float shrinkProgress = (effectLevel - 0.95f) / 0.05f;
                        fx6BurstMultiplier = 4.5f * (1.0f - shrinkProgress);
                        fx6AlphaMultiplier = 1.0f - shrinkProgress;
                    }
                    // The final scale combines fade-in, burst and the 1.5 base factor. At
                    // effectLevel 0.5 that is 0.5 × 1 × 1.5 = 0.75 of the sprite's native size.
                    float fx6TotalSize = flareSizeMultiplier * fx6BurstMultiplier * FX6_SIZE_MULTIPLIER;
                    float fx6Width = fx6Sprite.getWidth() * fx6TotalSize;
                    float fx6Height = fx6Sprite.getHeight() * fx6TotalSize;
                    // The alpha scales with charge progress and the late fade. At 0.5 it is 200 ×
                    // 0.5 = 100; at 0.975 it is 200 × 0.975 × 0.5 ≈ 97.
                    Color fx6Color = new Color(FX6_SHIP_COLOR.getRed(), FX6_SHIP_COLOR.getGreen(), FX6_SHIP_COLOR.getBlue(), 
                        (int)(FX6_SHIP_COLOR.getAlpha() * flareProgress * fx6AlphaMultiplier));
                    // Rotated to the ship's facing plus 90 degrees, so the sprite turns with the
                    // hull.
                    MagicRender.singleframe(fx6Sprite, ship_loc, new Vector2f(fx6Width, fx6Height), the_ship.getFacing() + 90f, fx6Color, true);
                    
                    // 混合光环和核心光环
                    if (effectLevel >= HYBRID_FLARE_START_TIME) {
                        // 渐亮进度
                        float hybridFlareProgress = (effectLevel - HYBRID_FLARE_START_TIME) / (1.0f - HYBRID_FLARE_START_TIME);
                        
                        // 爆发效果
                        float hybridFlareMultiplier = 1.0f;
                        float hybridAlphaMultiplier = 1.0f;
                        // The enclosing check already guarantees at least 0.9. Unlike the other
                        // bursts, this multiplier starts at 0 rather than 1, so the hybrid flare
                        // grows from nothing: at 0.92 the progress is 0.4 and the multiplier is
                        // 1.0.
                        if (effectLevel >= 0.9f && effectLevel < 0.95f) {
                            float burstProgress = (effectLevel - 0.9f) / 0.05f;
                            hybridFlareMultiplier = burstProgress * 2.5f;
                        } else if (effectLevel >= 0.95f) {
                            float shrinkProgress = (effectLevel - 0.95f) / 0.05f;
                            hybridFlareMultiplier = 2.5f * (1.0f - shrinkProgress);
                            hybridAlphaMultiplier = 1.0f - shrinkProgress;
                        }
                        // Sets the flare length as collisionRadius × 3.5 × this value. For a
                        // collision radius of 100 at effectLevel 0.95, this value is 2.5 × 0.8 =
                        // 2, giving a 700-unit outer flare.
                        float hybridTotalSizeMultiplier = hybridFlareMultiplier * HYBRID_FLARE_SIZE_MULTIPLIER;
                        
                        // 渐亮效果：颜色随effectLevel渐变
                        Color hybridGlow1 = new Color(HYBRID_GLOW_1.getRed(), HYBRID_GLOW_1.getGreen(), HYBRID_GLOW_1.getBlue(), 
                            (int)(HYBRID_GLOW_1.getAlpha() * hybridFlareProgress * hybridAlphaMultiplier));
                        Color hybridGlow2 = new Color(HYBRID_GLOW_2.getRed(), HYBRID_GLOW_2.getGreen(), HYBRID_GLOW_2.getBlue(), 
                            (int)(HYBRID_GLOW_2.getAlpha() * hybridFlareProgress * hybridAlphaMultiplier));
                        // The outer flare is 9 units thick and uses two separately faded colours.
                        // The core flare below is 5 units thick and one fifth as long, drawn in a
                        // single colour.
                        MagicLensFlare.createSharpFlare(engine, the_ship, ship_loc, 9f, the_ship.getCollisionRadius() * 3.5f * hybridTotalSizeMultiplier, the_ship.getFacing() + 90f, hybridGlow1, hybridGlow2);
                        Color hybridCore = new Color(HYBRID_GLOW_CORE.getRed(), HYBRID_GLOW_CORE.getGreen(), HYBRID_GLOW_CORE.getBlue(), 
                            (int)(HYBRID_GLOW_CORE.getAlpha() * hybridFlareProgress * hybridAlphaMultiplier));
                        MagicLensFlare.createSharpFlare(engine, the_ship, ship_loc, 5f, the_ship.getCollisionRadius() * 3.5f * 0.2f * hybridTotalSizeMultiplier, the_ship.getFacing() + 90f, hybridCore, hybridCore);
                    }
                }
                
                // 目标点：随effectLevel渐强出现
                if (targetCalculated && effectLevel < 1.0f) {
                    // Runs only after the landing point exists. On the first IN frame the point is
                    // computed further down, so these visuals start on the following frame.
                    createTargetLocationEffects(engine, the_ship, effectLevel);
                }
            }
            
            //渐隐ship
            the_ship.setExtraAlphaMult(1 - effectLevel);

            // This IN block sets the landing point and drives both distortions. It runs after the
            // visuals, which is why target visuals lag by one frame.
            if (state == State.IN) {

                // The point is recomputed on every IN frame below effectLevel 0.1, because the
                // reset near the end of apply clears the flag again. The position that sticks is
                // the one from the first frame at or above 0.1.
                if (!targetCalculated) {
                    // 计算跳跃落点
                    boolean isPlayerControlled = (the_ship.getShipAI() == null);
                    
                    // A ship with no AI is treated as player-controlled. The AI branch copies the
                    // current position, so an AI ship never moves during the teleport.
                    if (isPlayerControlled) {
                        // 玩家：在IN状态下立即记录鼠标位置
                        storedMousePos = the_ship.getMouseTarget();
                        // 没有鼠标位置时使用默认方向
                        if (storedMousePos != null) {
                            // Offset from the ship to the cursor; its length is the requested jump
                            // distance.
                            Vector2f toMouse = Vector2f.sub(storedMousePos, ship_loc, null);
                            float distanceToMouse = toMouse.length();
                            
                            // 确保跳跃距离不超过2000
                            float jumpDistance = MathPersonal.clamp(0f, JUMP_DISTANCE, distanceToMouse);
                            // normalise on a zero-length vector would divide by zero. When the
                            // cursor sits exactly on the ship, the facing direction is used
                            // instead.
                            if (distanceToMouse > 0) {
                                toMouse.normalise();
                                // Rescales the unit direction to the clamped distance. A cursor
                                // 3000 units away therefore lands the ship JUMP_DISTANCE along the
                                // same line, while a cursor 800 away lands it exactly on the
                                // cursor.
                                toMouse.scale(jumpDistance);
                                targetLocation = Vector2f.add(ship_loc, toMouse, null);
                            } else {
                                // 如果鼠标位置和船体位置重合，沿船体朝向计算落点
                                Vector2f direction = Misc.getUnitVectorAtDegreeAngle(the_ship.getFacing());
                                Vector2f jumpOffset = new Vector2f(direction.x * jumpDistance, direction.y * jumpDistance);
                                targetLocation = Vector2f.add(ship_loc, jumpOffset, null);
                            }
                        } else {
                            // 没有鼠标位置时使用默认方向
                            Vector2f direction = Misc.getUnitVectorAtDegreeAngle(the_ship.getFacing());
                            // With no mouse target, the jump covers the full JUMP_DISTANCE
                            // straight ahead. Misc.getUnitVectorAtDegreeAngle turns the facing in
                            // degrees into a unit vector.
                            Vector2f jumpOffset = new Vector2f(direction.x * JUMP_DISTANCE, direction.y * JUMP_DISTANCE);
                            targetLocation = Vector2f.add(ship_loc, jumpOffset, null);
                        }
                    } else {
                        // AI：落点为原地
                        targetLocation = new Vector2f(ship_loc);
                    }
                    
                    // Setting the flag after either branch means later IN frames keep this point
                    // until the low-level reset clears it.
                    targetCalculated = true;
                }
                
                // IN阶段船体扭曲效果
                if (effectLevel >= 0.85f) {
                    // Maps 0.85–1.0 onto 0–1; for example, 0.925 gives 0.5.
                    float distortionProgress = (effectLevel - 0.85f) / 0.15f;
                    {
                        // The first qualifying frame creates and registers the wave at twice the
                        // collision radius. Later frames switch to radius minus progress × 50, so
                        // a radius-100 ship at progress 0.5 has size 75 and intensity 52.5.
                        if (wave == null) {
                            wave = new WaveDistortion(ship_loc, new Vector2f(0, 0));
                            wave.setSize(the_ship.getCollisionRadius() * 2f);
                            wave.setIntensity(15f);
                            wave.setArc(0f, 360f);
                            wave.flip(true); // 向外扩散
                            DistortionShader.addDistortion(wave);
                        } else {
                            // 扭曲强度随effectLevel持续增加
                            wave.setIntensity(15f + distortionProgress * 75f);
                            // ship_loc is the ship's live location vector, so the wave follows the
                            // ship as it drifts.
                            wave.setLocation(ship_loc);
                            wave.setSize(the_ship.getCollisionRadius() - distortionProgress * 50f);
                        }
                    }
                }
                
                // IN阶段落点扭曲效果
                if (effectLevel >= 0.85f) {
                    float distortionProgress = (effectLevel - 0.85f) / 0.15f;
                    // The landing-point wave follows the same create-then-update pattern.
                    // Intensity ramps from 10 to 60 and size from 1.5 to 2 collision radii as
                    // progress goes from 0 to 1.
                    if (targetWave == null) {
                        targetWave = new WaveDistortion(targetLocation, new Vector2f(0, 0));
                        targetWave.setSize(the_ship.getCollisionRadius() * 1.5f);
                        targetWave.setIntensity(10f);
                        targetWave.setArc(0f, 360f);
                        targetWave.flip(true); // 向外扩散 
                        DistortionShader.addDistortion(targetWave);
                    } else {
                        // 扭曲强度随effectLevel持续增加
                        targetWave.setIntensity(10f + distortionProgress * 50f);
                        targetWave.setLocation(targetLocation);
                        targetWave.setSize(the_ship.getCollisionRadius() * (1.5f + distortionProgress * 0.5f));
                    }
                }
            }
        }
        // The jump fires on the first OUT call only; hasJumped stays true until IN starts again.
        if (state == State.OUT && !hasJumped) {
            hasJumped = true;
            boolean isPlayerControlled = (the_ship.getShipAI() == null);
            if (isPlayerControlled) {
                // Writes into the ship's own location vector rather than replacing it. Velocity is
                // zeroed so the ship arrives stationary.
                the_ship.getLocation().set(targetLocation);
                the_ship.getVelocity().set(0f, 0f);
            }
            ShipAPI ship = (ShipAPI) stats.getEntity();
            // Records the post-jump position for unapply, which for an AI ship is its unchanged
            // position. Once prevents a second recording before unapply consumes it.
            if (ship.getVariant().hasHullMod("Moci_PhaseShiftArmor") && !Once)
            {
                recordedLocation = new Vector2f(the_ship.getLocation());
                Once = true;
            }
        }

        // OUT阶段fx_5快速渐隐
        if (state == State.OUT) {
            float fadeSpeed = 8f;
            // Fades at 8 × 255 alpha per second, so a full 255 reaches 0 in about 0.125 s.
            fx5Alpha = MathPersonal.clamp(0f, 255f, fx5Alpha - amount * fadeSpeed * 255f);
        }

        // OUT阶段扭曲效果
        if (state == State.OUT) {

            float intensity; // 扭曲强度

            // hasJumped was already set earlier in this same call. As a result, the first OUT
            // frame reaches the else branch, which starts a 0.2-second size fade and drops the
            // reference so later frames skip this block.
            if (wave != null) {
                if (!hasJumped) {
                    // 跳跃前：强度随effectLevel减小
                    intensity = (1f - effectLevel) * 60f; // 强度从大变小
                    wave.setLocation(ship_loc);
                    wave.setIntensity(intensity);
                } else {
                    wave.fadeOutSize(0.2f);
                    wave = null;
                }
            }

            // 落点扭曲效果
            if (targetWave != null) {
                // After the jump, the landing-point wave flips to the inverse direction and moves
                // onto the ship. With effectLevel 0.6, intensity is 20 and size is 1.4 collision
                // radii.
                if (hasJumped) {
                    targetWave.flip(false); // 反向扭曲
                    intensity = (1f - effectLevel) * 50f;
                    targetWave.setLocation(the_ship.getLocation());
                    targetWave.setSize(the_ship.getCollisionRadius() * (2f - effectLevel));
                    targetWave.setIntensity(intensity);
                } else {
                    intensity = effectLevel * 50f;
                    targetWave.setIntensity(10f + intensity);
                }
                // Once effectLevel drops below 0.1, the wave is faded out and nulled, so the null
                // check stops any further updates.
                if (effectLevel < 0.1f) {
                    targetWave.fadeOutSize(0.2f);
                    targetWave = null;
                }
            }
        }

        if (state == State.IN) {
            // Re-arms the teleport for the next OUT phase.
            hasJumped = false;
        }

        // IN状态下effectLevel较低时重置状态
        if (state == State.IN && effectLevel < 0.1f) {
            // The same check also fires during the first frames of every charge. It clears the
            // landing point and animation state each frame until effectLevel reaches 0.1, which
            // leaves a clean slate for the visible part of the charge.
            targetCalculated = false;
            storedMousePos = null;
            // 重置FX效果，为下次充能做准备
            resetFxEffects();
        }
    }
    
    /**
     * 创建彩虹烟雾环效果
     */
    private void createRainbowSmokeRing(CombatEngineAPI engine, Vector2f center, float radius, float intensity) {
        // Base spacing is 360/15 = 24 degrees per particle with ±25 degrees of jitter, so
        // neighbouring particles can overlap or swap order.
        int particleCount = 15; // 粒子数量
        
        for (int i = 0; i < particleCount; i++) {
            float angle = (360f / particleCount) * i + MathPersonal.randBetween(-25f, 25f); // 添加随机偏差
            // The ring distance varies by ±40 % of the radius; with radius 100, particles spawn 60
            // to 140 units out.
            float distance = radius + MathPersonal.randBetween(-radius * 0.4f, radius * 0.4f);
            Vector2f particlePos = MathPersonal.getVector(center, angle, distance);
            
            // Velocity points from the centre through the spawn point, so every particle drifts
            // outward at 15–35 units per second.
            Vector2f velocity = Vector2f.sub(particlePos, center, null);
            velocity.normalise();
            velocity.scale(MathPersonal.randBetween(15f, 35f)); // 向外扩散
            
            float duration = MathPersonal.randBetween(1.0f, 1.8f);
            
            // 随机选择彩虹颜色
            Color particleColor;
            // A uniform roll split into thirds picks red, green or blue with roughly equal odds.
            float colorChoice = MathPersonal.randBetween(0f, 1f);
            if (colorChoice < 0.33f) {
                particleColor = RAINBOW_COLOR_1;
            } else if (colorChoice < 0.66f) {
                particleColor = RAINBOW_COLOR_2;
            } else {
                particleColor = RAINBOW_COLOR_3;
            }
            
            // 根据强度调整颜色透明度
            particleColor = new Color(particleColor.getRed(), particleColor.getGreen(), 
                                    particleColor.getBlue(), (int)(particleColor.getAlpha() * intensity));
            
            // Particle size is 30–60 % of the ring radius. The alpha was scaled by intensity
            // above, so intensity must keep it within 0–255 or Color rejects it.
            engine.addSmoothParticle(particlePos, velocity,
                    MathPersonal.randBetween(radius * 0.3f, radius * 0.6f), // 粒子大小
                    MathPersonal.randBetween(0.7f, 1.1f), // 明亮度
                    duration, particleColor);
        }
    }
    
    /**
     * 创建目标位置光效：fx_6与混合光环
     */
    private void createTargetLocationEffects(CombatEngineAPI engine, ShipAPI ship, float effectLevel) {
        // 爆发倍率：0.85~0.95放大，0.95~1缩小并渐隐
        float targetFlareMultiplier = 1.0f;
        // The landing point bursts earlier and over a wider window than the ship. The multiplier
        // goes from 1 to 2.5 across 0.85–0.95 (0.9 gives 1.75), then drops to 0 with the alpha
        // fading over 0.95–1.
        float targetAlphaMultiplier = 1.0f;
        if (effectLevel >= 0.85f && effectLevel < 0.95f) {
            float burstProgress = (effectLevel - 0.85f) / 0.10f;
            targetFlareMultiplier = 1.0f + 1.5f * burstProgress;
        } else if (effectLevel >= 0.95f) {
            float shrinkProgress = (effectLevel - 0.95f) / 0.05f;
            targetFlareMultiplier = 2.5f * (1.0f - shrinkProgress);
            targetAlphaMultiplier = 1.0f - shrinkProgress;
        }
        
        // 目标点fx_6渐亮过程
        SpriteAPI fx6Sprite = Global.getSettings().getSprite("fx", "Moci_Nadesico_fx_6");
        // Called only during IN with effectLevel below 1, so the late shrink never quite reaches
        // zero here.
        if (fx6Sprite != null) {
            float targetFx6BurstMultiplier = 1.0f;
            if (effectLevel >= 0.85f && effectLevel < 0.95f) {
                float burstProgress = (effectLevel - 0.85f) / 0.10f;
                // The target fx_6 burst rises from 1 to 4.5 over 0.85–0.95; at 0.9 it is 2.75.
                targetFx6BurstMultiplier = 1.0f + 3.5f * burstProgress;
            } else if (effectLevel >= 0.95f) {
                float shrinkProgress = (effectLevel - 0.95f) / 0.05f;
                targetFx6BurstMultiplier = 4.5f * (1.0f - shrinkProgress);
            }
            // There is no charge-progress factor, so below 0.85 the sprite already sits at a full
            // 1.5 × native size. Its fade-in comes only from the alpha below.
            float targetFx6TotalSize = targetFx6BurstMultiplier * FX6_SIZE_MULTIPLIER;
            float fx6Width = fx6Sprite.getWidth() * targetFx6TotalSize;
            float fx6Height = fx6Sprite.getHeight() * targetFx6TotalSize;
            // The alpha is 180 × effectLevel × fade; at 0.5 that is 90, and at 0.975 it is about
            // 88.
            Color fx6Color = new Color(FX6_TARGET_COLOR.getRed(), FX6_TARGET_COLOR.getGreen(), FX6_TARGET_COLOR.getBlue(), 
                (int)(FX6_TARGET_COLOR.getAlpha() * effectLevel * targetAlphaMultiplier));
            // Fixed 90-degree rotation, independent of the ship's facing, unlike the ship-side
            // fx_6.
            MagicRender.singleframe(fx6Sprite, targetLocation, new Vector2f(fx6Width, fx6Height), 90f, fx6Color, true);
            
            // 混合光环和核心光环（渐亮过程）
            if (effectLevel >= 0.85f) {
                // 渐亮进度
                float targetHybridFlareProgress = (effectLevel - 0.85f) / (1.0f - 0.85f);
                
                // 渐亮效果：颜色随effectLevel渐变
                Color targetHybridGlow1 = new Color(180, 100, 255, (int)(120 * targetHybridFlareProgress * targetAlphaMultiplier));
                // Purple-tinted counterparts of the hybrid colours. Each is scaled by progress
                // from 0.85 and by the late fade.
                Color targetHybridGlow2 = new Color(150, 150, 255, (int)(180 * targetHybridFlareProgress * targetAlphaMultiplier));
                Color targetHybridCore = new Color(200, 180, 255, (int)(200 * targetHybridFlareProgress * targetAlphaMultiplier));
                // For a radius-100 ship at effectLevel 0.9, the outer flare length is 100 × 3.5 ×
                // 1.75 × 0.8 = 490.
                MagicLensFlare.createSharpFlare(engine, ship, targetLocation, 9f, ship.getCollisionRadius() * 3.5f * targetFlareMultiplier * HYBRID_FLARE_SIZE_MULTIPLIER, 90f, targetHybridGlow1, targetHybridGlow2);
                MagicLensFlare.createSharpFlare(engine, ship, targetLocation, 5f, ship.getCollisionRadius() * 3.5f * 0.2f * targetFlareMultiplier * HYBRID_FLARE_SIZE_MULTIPLIER, 90f, targetHybridCore, targetHybridCore);
            }
        }
    }
    
    /**
     * 创建目标点集合小烟雾环
     */
    private void createTargetSmokeRing(CombatEngineAPI engine, Vector2f center, float radius, float intensity) {
        // Eight particles at 45-degree base spacing with ±30 degrees of jitter.
        int particleCount = 8;
        
        // 目标点烟雾颜色
        Color targetSmoke1 = new Color(180, 150, 255, (int)(60 * intensity)); // 紫色闪光
        // Both colours take their alpha from intensity, so intensity above about 4.25 would push
        // the first past 255, which Color rejects.
        Color targetSmoke2 = new Color(150, 200, 255, (int)(50 * intensity)); // 蓝色闪光
        
        for (int i = 0; i < particleCount; i++) {
            float angle = (360f / particleCount) * i + MathPersonal.randBetween(-30f, 30f); // 添加随机偏差
            float distance = radius + MathPersonal.randBetween(-radius * 0.5f, radius * 0.5f);
            Vector2f particlePos = MathPersonal.getVector(center, angle, distance);
            
            Vector2f velocity = Vector2f.sub(particlePos, center, null);
            velocity.normalise();
            velocity.scale(MathPersonal.randBetween(8f, 20f)); // 缓慢向外扩散
            
            float duration = MathPersonal.randBetween(1.2f, 2.0f);
            // A coin flip chooses between the two tints for each particle.
            Color particleColor = (MathPersonal.randBetween(0f, 1f) < 0.5f) ? targetSmoke1 : targetSmoke2;
            
            engine.addSmoothParticle(particlePos, velocity,
                    MathPersonal.randBetween(radius * 0.4f, radius * 0.8f), // 粒子大小
                    MathPersonal.randBetween(0.5f, 0.8f), // 明亮度
                    duration, particleColor);
        }
    }

    /**
     * Runs when the system ends. The explosion and ripple happen only when the hull mod is present
     * and an OUT phase has recorded a location since the last call.
     */
    @Override
    public void unapply(MutableShipStatsAPI stats, String id) {

        // Same ship cast as in apply.
        ShipAPI ship=(ShipAPI) stats.getEntity();
        CombatEngineAPI engine = Global.getCombatEngine();
        // Checking Once ties the explosion to a completed jump; clearing it first keeps a repeated
        // unapply call from firing again.
        if(ship.getVariant().hasHullMod("Moci_PhaseShiftArmor") && Once)
        {
        Once = false;
        // Explosion shape: 400-unit outer radius and 200-unit core, lasting 1 second, with maximum
        // damage 1500 and minimum 0 passed below.
        float radius = 400f;
        float coreRadius = 200;
        float duration = 1f;
        float maxDamage = 1500;
        float particleSizeMin = 6;
        float particleSizeRange = 10;
        float particleDuration = 0.5f;
        int particleCount = 150;
        // Both collision classes are PROJECTILE_NO_FF. The spec also carries 150 particles of size
        // 6–16 lasting 0.5 s in the explosion colour.
        DamagingExplosionSpec explosionSpec = new DamagingExplosionSpec(
        duration, radius, coreRadius, maxDamage, 0f,
        CollisionClass.PROJECTILE_NO_FF, CollisionClass.PROJECTILE_NO_FF,
        particleSizeMin, particleSizeRange, particleDuration, particleCount,
        EXPLODE_COLOR, EXPLODE_COLOR);
        // Deals ENERGY damage, uses the detailed explosion visuals, and plays the named sound set.
        explosionSpec.setDamageType(DamageType.ENERGY);
        explosionSpec.setUseDetailedExplosion(true);
        explosionSpec.setSoundSetId("Moci_WarpSound");
        // The ship is the source, and the centre is the position recorded at the jump.
        engine.spawnDamagingExplosion(explosionSpec, ship, recordedLocation);

        int particleBurstCount = 200;
        for (int i = 0; i < particleBurstCount; i++) {
            Vector2f point = MathPersonal.getVector(recordedLocation, MathPersonal.getRandomAngle(), MathPersonal.randBetween(50f, 200f));
            Vector2f vel = Vector2f.sub(point, recordedLocation, null);
            float dur = MathPersonal.randBetween(0.3f, 0.6f);
            vel.scale(1 / dur); // 快速散开
            Vector2f size = new Vector2f(MathPersonal.randBetween(80f, 160f), MathPersonal.randBetween(20f, 30f));
            Vector2f growth = new Vector2f(MathPersonal.randBetween(-4f, -8f), MathPersonal.randBetween(-2f, 0f));
            float angle = VectorUtils.getFacing(vel);
            
        }

        float lifetime = 0.8f;
        // Ripple timing: a 0.8-second lifetime at 60/0.8 = 75 frames per second. Its size fades in
        // over the first 0.2 s and its intensity fades across the whole lifetime, with the same
        // 400-unit radius as the explosion.
        RippleDistortion Rip = new RippleDistortion();
        Rip.setLocation(recordedLocation);
        Rip.setIntensity(150f);
        Rip.setLifetime(lifetime);
        Rip.setFrameRate(60 / lifetime);
        Rip.setCurrentFrame(0);
        Rip.setSize(radius);
        Rip.fadeInSize(lifetime * 0.25f);
        Rip.fadeOutIntensity(lifetime);
        Rip.flip(true);
        DistortionShader.addDistortion(Rip);
        }

    }

    @Override
    public StatusData getStatusData(int index, State state, float effectLevel) {

        // Only slot 0 shows a status line, flagged as not a debuff. Every other index returns
        // null, which ends the list.
        if (index == 0) {
            return new StatusData("玻色子跳跃 - 跳跃中", false);

        }
        return null;
    }

    /**
     * 更新FX效果的动画
     */
    private void updateFxEffects(float amount, float effectLevel) {
        // 检查是否达到effectLevel=1，标记状态
        if (effectLevel >= 1.0f && !isEffectLevel1Reached) {
            // A one-way latch. After effectLevel touches 1, later calls only decay the values
            // until resetFxEffects clears the flag.
            isEffectLevel1Reached = true;
        }
        
        // 如果已经达到effectLevel=1，只做平滑渐变，不突变
        if (isEffectLevel1Reached) {
            // 平滑缩小fx1/fx3（从当前值逐渐到0）
            float shrinkSpeed = 8f;
            // Shrinks at 8 size units per second, so a size of 1 reaches 0 in 0.125 s. The clamp
            // keeps it from going negative.
            fx1Size = MathPersonal.clamp(0f, Float.MAX_VALUE, fx1Size - amount * shrinkSpeed);
            fx3Size = MathPersonal.clamp(0f, Float.MAX_VALUE, fx3Size - amount * shrinkSpeed);

            // 平滑渐弱fx_2/fx_4和fx_5：从当前值逐渐到0
            fx2Alpha = MathPersonal.clamp(0f, 255f, fx2Alpha - amount * shrinkSpeed * 255f);
            fx4Alpha = MathPersonal.clamp(0f, 255f, fx4Alpha - amount * shrinkSpeed * 255f);
            fx5Alpha = MathPersonal.clamp(0f, 255f, fx5Alpha - amount * shrinkSpeed * 255f);
            // Returning here skips the effectLevel-based schedule, so the visuals cannot jump back
            // up when effectLevel reads exactly 1.
            return;
        }
        
        // effectLevel<1时正常动画
        // fx_1/3放大效果：0->0.5放大(0->1)，0.5->0.9保持，0.9->0.95爆发放大(1->2.5)，0.95->1快速缩小(2.5->0)
        if (effectLevel <= 0.5f) {
            // Linear growth: effectLevel 0.25 gives size 0.5.
            fx1Size = effectLevel / 0.5f;
            fx3Size = effectLevel / 0.5f;
        } else if (effectLevel <= 0.9f) {
            fx1Size = 1.0f;
            fx3Size = 1.0f;
        } else if (effectLevel <= 0.95f) {
            // At 0.92 the progress is 0.4, giving size 1 + 1.5 × 0.4 = 1.6.
            float burstProgress = (effectLevel - 0.9f) / 0.05f;
            float burstMultiplier = 1.0f + 1.5f * burstProgress;
            fx1Size = burstMultiplier;
            fx3Size = burstMultiplier;
        } else {
            // At 0.975 the progress is 0.5, giving size 2.5 × 0.5 = 1.25.
            float shrinkProgress = (effectLevel - 0.95f) / 0.05f;
            float burstMultiplier = 2.5f * (1.0f - shrinkProgress);
            fx1Size = burstMultiplier;
            fx3Size = burstMultiplier;
        }
        
        // fx_5: 0->0.5由155升到255
        // 0.5->0.95: 保持255不变
        // 0.95->1: 线框图从255缩放到0（和fx_2/fx_4同步）
        if (effectLevel <= 0.5f) {
            // At 0.25 the alpha is 155 + 100 × 0.5 = 205.
            fx5Alpha = 155f + 100f * (effectLevel / 0.5f);
        } else if (effectLevel <= 0.95f) {
            fx5Alpha = 255f;
        } else {
            float shrinkProgress = (effectLevel - 0.95f) / 0.05f;
            fx5Alpha = 255f * (1.0f - shrinkProgress);
        }
        
        // fx_2/4呼吸效果：effectLevel>=0.5时生效
        if (effectLevel >= 0.5f) {
            // 更新呼吸计时器
            breathingTimer += amount * 4.0f; // 约1.57秒呼吸周期
            // The timer advances only while effectLevel is at least 0.5, so breathing starts at
            // phase 0 each charge after resetFxEffects.
            float breathingEffect = 1.0f + 0.2f * (float)Math.sin(breathingTimer); // 呼吸缩放0.8~1.2
            
            // 爆发效果：0.9->0.95放大到2.5，0.95->1快速渐弱到0
            if (effectLevel >= 0.9f && effectLevel <= 0.95f) {
                float burstProgress = (effectLevel - 0.9f) / 0.05f;
                float burstMultiplier = 1.0f + 1.5f * burstProgress;
                fx2Size = breathingEffect * burstMultiplier;
                fx4Size = breathingEffect * burstMultiplier;
            } else if (effectLevel > 0.95f) {
                float shrinkProgress = (effectLevel - 0.95f) / 0.05f;
                float burstMultiplier = 2.5f * (1.0f - shrinkProgress);
                fx2Size = breathingEffect * burstMultiplier;
                fx4Size = breathingEffect * burstMultiplier;
            } else {
                fx2Size = breathingEffect;
                fx4Size = breathingEffect;
            }
            
            // fx_2/4亮度：0.5->0.95由150升到255，之后渐弱到0
            if (effectLevel <= 0.95f) {
                // Maps 0.5–0.95 onto 0–1; at 0.725 the progress is 0.5 and the alpha is 202.5.
                float fadeInProgress = (effectLevel - 0.5f) / 0.45f;
                fx2Alpha = 150f + 105f * fadeInProgress; // 150->255
                fx4Alpha = 150f + 105f * fadeInProgress; // 150->255
            } else {
                // 0.95->1: alpha从255到0渐弱
                float shrinkProgress = (effectLevel - 0.95f) / 0.05f;
                // At 0.975 both alphas are 255 × 0.5 = 127.5.
                fx2Alpha = 255f * (1.0f - shrinkProgress); // 255->0
                fx4Alpha = 255f * (1.0f - shrinkProgress); // 255->0
            }
        } else {
            // 0.5阶段之前fx_2/4不可见
            fx2Alpha = 0f;
            // fx_2 and fx_4 are hidden purely through alpha; their sizes keep the last breathing
            // value.
            fx4Alpha = 0f;
        }
    }
    
    /**
     * 渲染FX效果
     */
    private void renderFxEffects(CombatEngineAPI engine, ShipAPI ship, float effectLevel) {
        // Every layer is centred on the live ship location. Only fx_5 rotates with the ship.
        Vector2f shipCenter = ship.getLocation();
        // 所有FX使用相同缩放和位置
        float fx1Scale = 1.0f;
        float fx2Scale = 1.0f;
        float fx3Scale = 1.0f;
        float fx4Scale = 1.0f;
        float fx5Scale = 1.0f;
        
        // 渲染fx_1
        if (fx1Size > 0) {
            // The alpha rises from 150 to 255 with effectLevel, and the int cast truncates, so 0.5
            // gives 202.
            float fx1Alpha = 150f + 105f * effectLevel; // 150~255全程可见
            Color fx1Color = new Color(255, 255, 255, (int)(fx1Alpha));
            
            SpriteAPI fx1Sprite = Global.getSettings().getSprite("fx", "Moci_Nadesico_fx_1");
            if (fx1Sprite != null) {
                float fx1Width = fx1Sprite.getWidth() * fx1Scale * fx1Size;
                float fx1Height = fx1Sprite.getHeight() * fx1Scale * fx1Size;
                // Rotation 0 keeps fx_1 screen-aligned, and the last argument renders it
                // additively, like fx_2, fx_3, fx_4 and fx_6.
                MagicRender.singleframe(fx1Sprite, shipCenter, new Vector2f(fx1Width, fx1Height), 0f, fx1Color, true);
            }
        }
        
        // 渲染fx_3 - 与fx_1同样的放大效果
        if (fx3Size > 0) {
            float fx3Alpha = 150f + 105f * effectLevel; // 150~255全程可见
            Color fx3Color = new Color(255, 255, 255, (int)(fx3Alpha));
            
            SpriteAPI fx3Sprite = Global.getSettings().getSprite("fx", "Moci_Nadesico_fx_3");
            if (fx3Sprite != null) {
                float fx3Width = fx3Sprite.getWidth() * fx3Scale * fx3Size;
                float fx3Height = fx3Sprite.getHeight() * fx3Scale * fx3Size;
                MagicRender.singleframe(fx3Sprite, shipCenter, new Vector2f(fx3Width, fx3Height), 0f, fx3Color, true);
            }
        }
        
        // 渲染fx_2 - 呼吸放大缩小效果
        if (fx2Alpha > 0) {
            // Visibility is controlled by alpha rather than size, so fx_2 is skipped entirely
            // until effectLevel reaches 0.5.
            Color fx2Color = new Color(255, 255, 255, (int)(fx2Alpha));
            SpriteAPI fx2Sprite = Global.getSettings().getSprite("fx", "Moci_Nadesico_fx_2");
            if (fx2Sprite != null) {
                float fx2Width = fx2Sprite.getWidth() * fx2Scale * fx2Size;
                float fx2Height = fx2Sprite.getHeight() * fx2Scale * fx2Size;
                MagicRender.singleframe(fx2Sprite, shipCenter, new Vector2f(fx2Width, fx2Height), 0f, fx2Color, true);
            }
        }
        
        // 渲染fx_4 - 呼吸放大缩小效果
        if (fx4Alpha > 0) {
            Color fx4Color = new Color(255, 255, 255, (int)(fx4Alpha));
            SpriteAPI fx4Sprite = Global.getSettings().getSprite("fx", "Moci_Nadesico_fx_4");
            if (fx4Sprite != null) {
                float fx4Width = fx4Sprite.getWidth() * fx4Scale * fx4Size;
                float fx4Height = fx4Sprite.getHeight() * fx4Scale * fx4Size;
                MagicRender.singleframe(fx4Sprite, shipCenter, new Vector2f(fx4Width, fx4Height), 0f, fx4Color, true);
            }
        }
        
        // 渲染fx_5 - 线框图，随船体朝向旋转
        if (fx5Alpha > 0) {
            Color fx5Color = new Color(255, 255, 255, (int)(fx5Alpha));
            SpriteAPI fx5Sprite = Global.getSettings().getSprite("fx", "Moci_Nadesico_fx_5");
            if (fx5Sprite != null) {
                // 保持贴图原始尺寸比例
                float fx5Width = fx5Sprite.getWidth() * fx5Scale;
                float fx5Height = fx5Sprite.getHeight() * fx5Scale;
                // fx_5 keeps its native size and tracks facing minus 90 degrees. It is the one
                // layer passed false for the final additive flag.
                MagicRender.singleframe(fx5Sprite, shipCenter, new Vector2f(fx5Width, fx5Height), ship.getFacing() - 90f, fx5Color, false);
            }
        }
    }
    
    /**
     * 重置FX效果变量
     */
    private void resetFxEffects() {
        // Restores every animation field to its declared starting value.
        fx1Size = 0f;
        fx3Size = 0f;
        fx2Size = 1f;
        fx4Size = 1f;
        fx2Alpha = 0f;
        fx4Alpha = 0f;
        fx5Alpha = 0f;
        breathingTimer = 0f;
        isEffectLevel1Reached = false;
        originalShipColorMult = 1.0f;
    }
    
    /**
     * 寻找安全的跳跃位置
     */
    private Vector2f findSafeJumpLocation(CombatEngineAPI engine, ShipAPI ship, Vector2f startPos, Vector2f originalTarget) {
        // 计算原始跳跃方向
        Vector2f jumpDirection = Vector2f.sub(originalTarget, startPos, null);
        // The unit direction and this distance define every candidate on the original line.
        float originalDistance = jumpDirection.length();
        
        // A zero-length offset cannot be normalised, so the requested point is returned unchanged.
        if (originalDistance <= 0) {
            return originalTarget;
        }
        
        jumpDirection.normalise();
        
        // 首先检查原始位置是否安全
        if (isLocationSafe(engine, ship, originalTarget)) {
            // The requested point is used as-is whenever it passes the map and overlap check.
            return originalTarget;
        }
        
        // 优先沿原方向逐步缩短距离
        float currentDistance = originalDistance;
        // Starting at 1000, the loop tests 900, 800, 700, 600, 500, 400, 300 and 200. That is
        // eight attempts before it falls back to the angle search at AI_MIN_JUMP_DISTANCE.
        while (currentDistance >= AI_MIN_JUMP_DISTANCE) {
            currentDistance -= AI_DISTANCE_REDUCTION_STEP;
            Vector2f testTarget = new Vector2f(
                startPos.x + jumpDirection.x * currentDistance,
                startPos.y + jumpDirection.y * currentDistance
            );

            if (isLocationSafe(engine, ship, testTarget)) {
                return testTarget;
            }
        }

        // 如果沿原方向都找不到安全位置，使用扇区搜索作为最后手段
        return findAlternativeSafeLocation(engine, ship, startPos, jumpDirection, AI_MIN_JUMP_DISTANCE);
    }
    
    /**
     * 检查指定位置是否安全（不超出地图且不与其他舰船重叠）
     */
    private boolean isLocationSafe(CombatEngineAPI engine, ShipAPI ship, Vector2f targetPos) {
        // Half extents, with the map treated as centred on the origin. A point must stay collision
        // radius plus 50 inside each edge.
        float mapWidth = engine.getMapWidth() * 0.5f;
        float mapHeight = engine.getMapHeight() * 0.5f;
        float safetyMargin = ship.getCollisionRadius() + AI_SAFETY_MARGIN;
        
        // 检查是否在地图范围内
        if (Math.abs(targetPos.x) > mapWidth - safetyMargin || 
            Math.abs(targetPos.y) > mapHeight - safetyMargin) {
            return false;
        }
        
        // 检查是否会与其他舰船碰撞
        for (ShipAPI otherShip : engine.getShips()) {
            // Ignores the ship itself, hulks, and anything whose collision class is not SHIP.
            if (otherShip == ship || otherShip.isHulk() || 
                otherShip.getCollisionClass() != CollisionClass.SHIP) {
                continue;
            }
            
            float distance = MathUtils.getDistance(targetPos, otherShip.getLocation());
            // For radii of 100 and 150, the centres must be at least 300 apart.
            float requiredDistance = ship.getCollisionRadius() + otherShip.getCollisionRadius() + AI_SAFETY_MARGIN;
            
            if (distance < requiredDistance) {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * 寻找替代的传送位置
     */
    private Vector2f findAlternativeSafeLocation(CombatEngineAPI engine, ShipAPI ship, Vector2f startPos, Vector2f preferredDirection, float distance) {
        // 尝试多个角度偏移
        float[] angleOffsets = {0f, 30f, -30f, 60f, -60f, 90f, -90f, 120f, -120f, 150f, -150f, 180f};
        
        // Twelve offsets alternate sides in 30-degree steps, from straight ahead to directly
        // behind.
        for (float angleOffset : angleOffsets) {
            // VectorUtils.getFacing returns the direction's angle in degrees, so the offsets
            // rotate around the preferred heading.
            float newAngle = VectorUtils.getFacing(preferredDirection) + angleOffset;
            Vector2f newDirection = Misc.getUnitVectorAtDegreeAngle(newAngle);
            Vector2f testTarget = new Vector2f(
                startPos.x + newDirection.x * distance,
                startPos.y + newDirection.y * distance
            );

            if (isLocationSafe(engine, ship, testTarget)) {
                return testTarget;
            }
        }

        // 如果所有方向都不安全，尝试更短的距离
        for (float testDistance = 200f; testDistance >= 100f; testDistance -= 50f) {
            // The fallback ignores the preferred direction. It tries 8 absolute angles at each of
            // 200, 150 and 100 units, 24 points in all, before returning a copy of the start
            // position.
            for (float angle = 0f; angle < 360f; angle += 45f) {
                Vector2f direction = Misc.getUnitVectorAtDegreeAngle(angle);
                Vector2f testTarget = new Vector2f(
                    startPos.x + direction.x * testDistance,
                    startPos.y + direction.y * testDistance
                );
                
                if (isLocationSafe(engine, ship, testTarget)) {
                    return testTarget;
                }
            }
        }
        
        // 最后：返回起始位置
        return new Vector2f(startPos);
    }
}
