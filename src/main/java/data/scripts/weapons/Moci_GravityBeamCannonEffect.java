/*
 * Charges up a beam weapon's visuals and, once the beam is fully bright, lays a short sequence of
 * gravity mines that are spawned as GRAVITY_ANOMALY_ID projectiles. The weapon-side advance tracks
 * a 0 to 1 charge level while the weapon fires with no cooldown left. On timers it draws lens
 * flares, ripple distortion and arcs from the fire point to the ship's LIGHT_ slots. The beam-side
 * advance spawns negative particles and path arcs along the beam. It also steps the mine sequence:
 * the mine count comes from how much range the beam leaves unused, and later mines wind around the
 * struck target's edge one spacing at a time. Mine state lives in fields that advance,
 * getNextGravityMineLocation, getGravityMineSizeMult and spawnGravityMine read and write in that
 * order within a frame, so the order of those calls matters.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.BeamAPI;
import com.fs.starfarer.api.combat.BeamEffectPlugin;
import com.fs.starfarer.api.combat.BoundsAPI;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.loading.MissileSpecAPI;
import com.fs.starfarer.api.loading.WeaponSlotAPI;
import com.fs.starfarer.api.util.IntervalUtil;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import org.dark.shaders.distortion.DistortionShader;
import org.dark.shaders.distortion.RippleDistortion;
import org.lazywizard.lazylib.MathUtils;
import org.lazywizard.lazylib.VectorUtils;
import org.lwjgl.util.vector.Vector2f;
import org.magiclib.util.MagicLensFlare;
import org.magiclib.util.MagicRender;

public class Moci_GravityBeamCannonEffect
        implements EveryFrameWeaponEffectPlugin, BeamEffectPlugin {

    // ===== 干扰控制参数 =====
    // 路径地雷生成开关（沿梁路径投放地雷链）
    private static final boolean ENABLE_PATH_MINES = false;

    // 路径引力弧生成开关：
    //  - true：每隔一段时间在梁路径上生成引力弧（纯视觉）
    //  - false：禁用路径引力弧，仅保留蓄力/命中点视觉效果
    private static final boolean ENABLE_PATH_ARCS = true;

    // ===== 视觉效果参数 =====
    // 常量定义
    private static final float CHARGE_ARC_INTERVAL = 0.25f; // 蓄力电弧生成间隔时间
    /**
     * Each charging frame adds amount / CHARGE_DURATION to effectLevel, so the charge reaches 1.0
     * after 1.2 seconds of continuous charging, for example 12 frames of 0.1 s.
     */
    private static final float CHARGE_DURATION = 1.2f; // 蓄力持续时间

    // 引力蓄力效果参数
    private static final Color GRAVITY_DARK = new Color(75, 0, 130, 100);        // 深紫
    /**
     * The dark arc colour and the light core colour are used for the arcs drawn between
     * consecutive mines on the target.
     */
    private static final Color GRAVITY_LIGHT = new Color(138, 43, 226, 80);      // 淡紫
    private static final Color GRAVITY_CORE_DARK = new Color(100, 20, 150, 140); // 深紫白芯
    private static final Color GRAVITY_CORE_LIGHT = new Color(180, 100, 255, 120); // 亮紫白芯

    // flare效果颜色（蓄力从深到亮，接近白色）
    private static final Color FLARE_OUTER = new Color(75, 0, 130, 80);         // 深紫外层
    /**
     * Only the RGB channels of the two flare colours are read; createGravityChargingFlare replaces
     * their alpha with a value derived from the charge level.
     */
    private static final Color FLARE_MIDDLE = new Color(138, 43, 226, 100);     // 淡紫中层
    private static final Color FLARE_INNER = new Color(255, 255, 255, 200);     // 白色内层

    // flare尺寸渐起参数
    private static final float FLARE_BASE_SIZE = 20f; // 起始尺寸
    /**
     * The flare base size is interpolated linearly from FLARE_BASE_SIZE to this value by charge
     * level, so at charge 0.5 it is 20 + 80 * 0.5 = 60.
     */
    private static final float FLARE_MAX_SIZE = 100f; // 最大尺寸
    // 引力地雷密度与范围参数（统一控制数量与间距）
    private static final int   MAX_GRAVITY_MINES = 12;      // 每次开火允许生成的最大引力地雷数（密度，越小越稀疏）
    /**
     * Worked example: with range 1000 and a beam that stops at 600, (1000 - 600) / 75 = 5.33
     * truncates to 5, plus 1 gives 6 mines. MAX_GRAVITY_MINES caps the result, and a beam stopping
     * at full range gives 1.
     */
    private static final float UNUSED_RANGE_PER_SPAWN = 75f; // 武器射程未被命中部分，每生成1个地雷折算多少“未使用射程”
    /**
     * Besides spacing the mines along the arc, twice this value (250) is the longest gap that
     * still gets a connecting arc drawn. On a shield hit, the spacing is scaled by 0.67 to about
     * 84.
     */
    private static final float MINE_SPACING = 125f; // 目标附近沿弧线的地雷间隔距离（越大地雷越稀疏）
    /**
     * This delay is restored after every mine attempt, including attempts that place nothing, so
     * the mine logic re-checks at most about 12 times a second.
     */
    private static final float MINE_SPAWN_INTERVAL = 0.08f; // 每颗地雷之间的生成间隔（越小密度越高，单位：秒）

    /**
     * The same weapon id spawns each mine and supplies the projectile spec whose explosionSpec
     * coreRadius decides how far a mine sits off the hull. Its projectile must therefore be a
     * missile spec for the offset to be applied.
     */
    private static final String GRAVITY_ANOMALY_ID = "Moci_GravityWaveCannon_minelayer";

    // 负向粒子颜色（深紫色）
    private static final Color NEGATIVE_GRAVITY_COLOR = new Color(75, 0, 130, 100);

    // 状态跟踪
    private float effectLevel = 0f;
    /**
     * The equal min and max give a fixed 0.25 s period between bursts of charging arcs.
     */
    private final IntervalUtil chargeArcTimer = new IntervalUtil(CHARGE_ARC_INTERVAL, CHARGE_ARC_INTERVAL);
    /**
     * Drives createGravityChargingFlare every 0.1 s while charging.
     */
    private final IntervalUtil flareTimer = new IntervalUtil(0.1f, 0.1f);
    /**
     * Records whether the previous weapon frame was charging, so the charge level is reset only
     * once, on the first frame after charging stops.
     */
    private boolean wasCharging = false;

    // FX效果控制变量
    private float fx1Size = 0f; // fx1当前尺寸倍数（独立渐起）
    private float fx3Size = 0f; // fx3当前尺寸倍数（独立渐起）
    private float fx2Rotation = 0f; // fx2当前旋转角度
    private float fx4Rotation = 0f; // fx4当前旋转角度
    private float fx2Alpha = 0f; // fx2当前透明度
    private float fx4Alpha = 0f; // fx4当前透明度
    /**
     * The random 0.15 to 0.25 s period sets how often the fx2 and fx4 alphas are re-rolled in
     * updateFxEffects.
     */
    private final IntervalUtil fxBlinkTimer = new IntervalUtil(0.15f, 0.25f); // fx闪烁计时器

    // 负向粒子控制
    private final IntervalUtil negativeParticleTimer = new IntervalUtil(0.1f, 0.15f); // 负向粒子生成计时器

    // 开火点涟漪和路径电弧控制
    private final IntervalUtil firePointRippleTimer = new IntervalUtil(0.5f, 0.5f); // 开火点涟漪计时器
    /**
     * Sets how often path arcs are drawn, which happens only while the beam brightness is at 1.
     */
    private final IntervalUtil beamArcTimer = new IntervalUtil(0.2f, 0.3f); // 路径电弧计时器

    // ===== 梁武器地雷生成相关 =====
    private Vector2f arcFrom = null;
    /**
     * Holds the location of the last mine placed by spawnGravityMine. getNextGravityMineLocation
     * measures from it when deciding whether the first arc point is far enough from an earlier
     * mine.
     */
    private Vector2f prevMineLoc = null;
    /**
     * Once spawned reaches numToSpawn this is set, and the beam advance returns before any mine
     * logic. Nothing in this class clears it.
     */
    private boolean doneSpawningMines = false;
    /**
     * Kept as a float so that getGravityMineSizeMult divides with floating-point arithmetic rather
     * than integer division.
     */
    private float spawned = 0f;
    /**
     * Stays 0 until the first frame on which the beam has a damage target. It is then computed
     * once, because the guard only recomputes it while it is 0 or less.
     */
    private int numToSpawn = 0;
    /**
     * This countdown is decremented by each frame's time, and a mine is attempted when it reaches
     * 0 or below.
     */
    private float untilNextSpawn = 0f;
    /**
     * Holds +1 or -1 and gives the direction in which successive mines step around the target's
     * centre. It is chosen from the turn direction between the beam angle and the angle to the
     * target's centre.
     */
    private float spawnDir = 0f; // 缠绕方向


    // ===== 梁武器路径地雷生成 =====
    private final IntervalUtil pathMineTimer = new IntervalUtil(1.5f, 2.0f); // 路径地雷链计时器
    private boolean pathMinesGenerated = false;

    /**
     * Weapon-side per-frame hook. It updates the charge level and emits charging flares and arcs
     * on their timers. When charging stops, it resets the charge level and timers so the next
     * charge starts from zero.
     */
    @Override
    public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
        // Paused frames and missing weapons or ships are skipped, so the charge level never
        // advances while the game is paused.
        if (engine.isPaused() || weapon == null || weapon.getShip() == null) return;

        ShipAPI ship = weapon.getShip();
        // Charging means the weapon reports firing while its cooldown is exactly zero. Any
        // remaining cooldown counts as not charging, and the else branch then resets state.
        boolean isCharging = weapon.isFiring() && weapon.getCooldownRemaining() == 0;

        if (isCharging) {
            // 蓄力状态：更新蓄力强度
            effectLevel = Math.min(1.0f, effectLevel + amount / CHARGE_DURATION);

            // 创建闪光效果（带尺寸渐起）
            flareTimer.advance(amount);
            // intervalElapsed is true once per completed 0.1 s, so a flare is drawn about ten
            // times a second and sized from the charge level at that moment.
            if (flareTimer.intervalElapsed()) {
                createGravityChargingFlare(engine, weapon, effectLevel);
            }



            // 创建蓄力电弧（连接到装甲结构）
            chargeArcTimer.advance(amount);
            // Arcs use the field effectLevel inside createGravityChargingArcs, which this same
            // branch has just updated.
            if (chargeArcTimer.intervalElapsed()) {
                createGravityChargingArcs(engine, weapon, ship);
            }

            // This is set on every charging frame so the release branch can tell the first
            // non-charging frame apart from idle frames.
            wasCharging = true;
        } else {
            // 释放状态：清理状态
            if (wasCharging) {
                // 从蓄力转为释放：重置蓄力强度
                effectLevel = 0f;
                // Clearing the flag makes the reset one-shot, so later idle frames only zero the
                // timers.
                wasCharging = false;
            }

            // 重置计时器
            chargeArcTimer.setElapsed(0f);
            // Zeroing the elapsed time means that, after a new charge begins, the first flare
            // appears only after one full 0.1 s interval and the first arc after one full 0.25 s
            // interval.
            flareTimer.setElapsed(0f);
        }
    }

    /**
     * Beam-side per-frame hook. It spawns negative particles and path arcs every frame. Once the
     * beam is fully bright and mines are not finished, it places at most one mine per
     * MINE_SPAWN_INTERVAL. The mine goes either at the beam tip when the beam reaches near full
     * range, or on a winding arc around the damage target.
     */
    @Override
    public void advance(float amount, CombatEngineAPI engine, BeamAPI beam) {
        if (engine.isPaused() || beam == null) {
            return;
        }

        // 每当梁完全激活时重置路径地雷标记
        if (beam.getBrightness() >= 1f) {
            if (!pathMinesGenerated) {
                pathMinesGenerated = false; // 允许重新生成路径地雷
            }
        }

        // 生成负向粒子（梁武器专用视觉效果）
        negativeParticleTimer.advance(amount);
        // Particles spawn on every timer tick regardless of brightness. Only the fire-point ripple
        // inside spawnGravityNegativeParticles waits for full brightness.
        if (negativeParticleTimer.intervalElapsed()) {
            spawnGravityNegativeParticles(engine, beam);
        }

        // 在梁路径上生成持续的引力弧
        if (ENABLE_PATH_ARCS) {
            beamArcTimer.advance(amount);
            // The timer keeps advancing while the beam fades in, so the first path arcs can appear
            // on the first fully bright frame.
            if (beamArcTimer.intervalElapsed() && beam.getBrightness() >= 1f) {
                createBeamPathContinuousArcs(beam, engine);
            }
        }

        // 梁沿路径生成引力地雷（从设备到命中点）

        if (beam.getBrightness() < 1f) return; // 梁展开完成之前不生成地雷
        // When the mine sequence is finished, the method returns here, after particles and arcs,
        // so those visuals continue.
        if (doneSpawningMines) return;

        // The mine count is fixed on the first fully bright frame that has a damage target. If the
        // beam reaches full range with no target first, numToSpawn stays 0, and the first tip mine
        // makes spawned (1) at least numToSpawn (0), which ends the sequence.
        if (numToSpawn <= 0 && beam.getDamageTarget() != null) {
            // 根据未使用射程的比例来决定要生成的地雷数量（按固定比例折算，但设置上限）
            float range = beam.getWeapon().getRange();
            float length = beam.getLengthPrevFrame();
            numToSpawn = (int) ((range - length) / UNUSED_RANGE_PER_SPAWN) + 1;
            if (numToSpawn > MAX_GRAVITY_MINES) {
                numToSpawn = MAX_GRAVITY_MINES;
            }
            // Zeroing the countdown lets the first mine be attempted on this same frame.
            untilNextSpawn = 0f;
        }

        // The countdown can go negative after a long frame. The subtraction carries no debt,
        // because the full interval is reassigned after each attempt.
        untilNextSpawn -= amount;
        if (untilNextSpawn > 0f) {
            return;
        }

        // The beam's source ship becomes the mine owner and the damage-modifier source in
        // spawnGravityMine.
        ShipAPI ship = beam.getSource();
        boolean spawnedMine = false;
        // A beam within 10 units of its weapon's range counts as reaching full range. This branch
        // is tested first, so a target struck at the very tip of the range still gets a tip mine
        // rather than an arc mine.
        if (beam.getLength() > beam.getWeapon().getRange() - 10f) {
            // 梁达到最大射程：在梁末端生成地雷
            float angle = Misc.getAngleInDegrees(beam.getFrom(), beam.getRayEndPrevFrame());
            // The tip is rebuilt from the angle toward last frame's ray end and the current
            // length. For example, from (0,0) at 90 degrees with length 500, the mine lands at
            // (0,500).
            Vector2f loc = Misc.getUnitVectorAtDegreeAngle(angle);
            loc.scale(beam.getLength());
            Vector2f.add(loc, beam.getFrom(), loc);
            spawnGravityMine(ship, loc);
            spawnedMine = true;
        } else if (beam.getDamageTarget() != null) {
            // 沿命中目标一侧的包围弧生成地雷，并在相邻地雷之间绘制引力弧
            Vector2f arcTo = getNextGravityMineLocation(engine, beam, MINE_SPACING);

            // 只有与上一个地雷距离较近（<2*MINE_SPACING）时才视为一段弧线：绘制主路径引力弧
            float dist = Misc.getDistance(arcFrom, arcTo);
            // The first arc mine returns arcFrom itself, so the distance is 0 and a zero-length
            // arc is drawn. Later gaps of up to 250 units are joined; larger jumps, such as those
            // after switching targets, are not.
            if (dist < MINE_SPACING * 2f) {
                engine.spawnEmpArcVisual(
                    arcFrom, null, arcTo, null,
                    beam.getWidth(),
                    GRAVITY_DARK,
                    GRAVITY_CORE_LIGHT
                );
            }

            // The mine is spawned after getNextGravityMineLocation has run. Both calls read the
            // same spawned value, so the hull offset and the mine size use the same size
            // multiplier.
            spawnGravityMine(ship, arcTo);
            spawnedMine = true;
            // The new point becomes the start of the next step, which makes each later mine
            // advance by one angular segment around the target.
            arcFrom = arcTo;
        }

        // The interval is restored even when no mine was placed, for example when the beam is
        // short of full range and has no target. Nothing is counted in that case.
        untilNextSpawn = MINE_SPAWN_INTERVAL;

        // Only actual placements count toward numToSpawn, so frames without a target or a tip mine
        // do not use up the mine budget.
        if (spawnedMine) {
            spawned++;
            if (spawned >= numToSpawn) {
                doneSpawningMines = true;
            }
        }
    }

    /**
     * 生成引力梁专用的负向粒子效果
     */
    private void spawnGravityNegativeParticles(CombatEngineAPI engine, BeamAPI beam) {
        // Very short beams, 10 units or less, are skipped completely, which also skips the
        // fire-point ripple below.
        float length = beam.getLengthPrevFrame();
        if (length <= 10f) return;

        // Each particle inherits the source ship's velocity, so the particles drift with the
        // firing ship rather than staying fixed in space.
        ShipAPI ship = beam.getSource();
        Vector2f from = beam.getFrom();
        Vector2f to = beam.getRayEndPrevFrame();

        // 负向粒子颜色和参数（无闪白效果）
        Color color = NEGATIVE_GRAVITY_COLOR;
        float sizeMult = 0.8f; // 适中大小
        // 根据射线长度动态决定粒子数量（射线越长，生成粒子越多）
        int particleCount = Math.max(3, (int)(length / 150f)); // 每150像素约1个粒子
        particleCount = Math.min(particleCount, 8); // 最多8个粒子，避免过多

        for (int i = 0; i < particleCount; i++) {
            // The ramp-up is passed as a fraction of the duration. For example, a 0.4 s ramp over
            // a 1.6 s life gives 0.25.
            float rampUp = 0.3f + (float)Math.random() * 0.2f;   // 渐起时间
            float dur = 1.2f + (float)Math.random() * 0.8f;      // 持续时间
            float size = 60f + (float)Math.random() * 40f;       // 粒子大小
            size *= sizeMult;

            // 在梁路径上随机分布
            float ratio = (float)Math.random();
            Vector2f beamPos = new Vector2f(
                from.x + (to.x - from.x) * ratio,
                from.y + (to.y - from.y) * ratio
            );

            // 给粒子位置添加一些随机偏移，避免完全重叠
            Vector2f loc = Misc.getPointWithinRadius(beamPos, size * 0.6f);

            // 随机选择颜色变化
            Color randomColor = getRandomGravityColor();

            engine.addNegativeParticle(
                loc,
                ship.getVelocity(),
                size,
                rampUp / dur, // 渐起时间比例
                dur,
                randomColor
            );
        }

        // 梁武器开火点涟漪（定期触发）
        if (beam.getBrightness() >= 1f) {
            // This timer advances only when the particle timer fires, and only by one frame's time
            // each call. At 60 fps with bursts about every 0.125 s, about 30 bursts, roughly 3.75
            // s, pass between ripples.
            firePointRippleTimer.advance(Global.getCombatEngine().getElapsedInLastFrame());
            if (firePointRippleTimer.intervalElapsed()) {
                createFirePointRipple(from, engine);
            }
        }
    }

    /**
     * 创建开火点局部扭曲（保证可见）
     */
    private void createFirePointRipple(Vector2f firePoint, CombatEngineAPI engine) {
        // Builds a one-off ripple at the beam origin and hands it to the distortion shader, which
        // owns it from then on.
        RippleDistortion ripple = new RippleDistortion();
        ripple.setLocation(firePoint);
        ripple.setIntensity(40f); // 适中的扭曲强度
        ripple.setLifetime(1.0f);
        ripple.setFrameRate(60f);
        ripple.setCurrentFrame(0f);
        ripple.setSize(80f); // 稍小的扭曲范围
        ripple.fadeInSize(0.2f);
        ripple.fadeOutIntensity(1.0f);
        // The random flip makes about half of the ripples play with the opposite orientation.
        ripple.flip(Math.random() > 0.5f); // 随机翻转方向

        DistortionShader.addDistortion(ripple);
    }

    /**
     * Returns the next mine point around the struck target. The first call returns the beam's hit
     * point and fixes the winding direction in spawnDir. Each later call rotates from arcFrom
     * about the target's centre by an angle equivalent to perSpawn of arc length, then moves the
     * point out to the target's edge with random jitter. For unshielded ship hits it also places
     * the point just off the nearest hull vertex.
     */
    private Vector2f getNextGravityMineLocation(CombatEngineAPI engine, BeamAPI beam, float perSpawn) {
        CombatEntityAPI target = beam.getDamageTarget();

        // 命中空间站模块时改为以母站为中心
        float radiusOverride = -1f;
        // A hit on a station module switches to the parent station. The winding radius is then
        // fixed at the hit point's distance from the station centre, so mines circle the whole
        // station.
        if (target instanceof ShipAPI) {
            ShipAPI ship = (ShipAPI) target;
            if (ship.getParentStation() != null && ship.getStationSlot() != null) {
                radiusOverride = Misc.getDistance(beam.getRayEndPrevFrame(), ship.getParentStation().getLocation()) + 0f;
                target = ship.getParentStation();
            }
        }

        // arcFrom is null only before the first arc mine, so this setup block runs once per mine
        // sequence.
        if (arcFrom == null) {
            arcFrom = new Vector2f(beam.getRayEndPrevFrame());

            float beamAngle = Misc.getAngleInDegrees(beam.getFrom(), beam.getRayEndPrevFrame());
            float beamSourceToTarget = Misc.getAngleInDegrees(beam.getFrom(), target.getLocation());

            // The winding direction is the shorter turn from the beam angle toward the angle to
            // the target's centre. An exact alignment (0) defaults to +1.
            spawnDir = Misc.getClosestTurnDirection(beamAngle, beamSourceToTarget);
            if (spawnDir == 0f) {
                spawnDir = 1f;
            }

            boolean computeNextLoc = false;
            // If an earlier mine, such as a tip mine, already lies within one spacing of the hit
            // point, the remaining spacing is shortened and a stepped point is computed instead of
            // reusing the hit point.
            if (prevMineLoc != null) {
                float dist = Misc.getDistance(arcFrom, prevMineLoc);
                if (dist < perSpawn) {
                    perSpawn -= dist;
                    computeNextLoc = true;
                }
            }

            if (!computeNextLoc) {
                return arcFrom;
            }
        }

        Vector2f targetLoc = target.getLocation();
        float targetRadius = target.getCollisionRadius();
        if (radiusOverride >= 0f) {
            targetRadius = radiusOverride;
        }

        // A shield counts as hit only when last frame's ray end lies inside its arc. Such hits use
        // 0.67 of the spacing and skip the hull-vertex adjustment.
        boolean hitShield = target.getShield() != null && target.getShield().isWithinArc(beam.getRayEndPrevFrame());
        if (hitShield) {
            perSpawn *= 0.67f;
        }

        float prevAngle = Misc.getAngleInDegrees(targetLoc, arcFrom);
        // Arc length is converted to degrees using 6.28 as an approximation of 2 pi. For example,
        // 125 units on a 250-radius target gives 360 * 125 / 1570, about 28.7 degrees. A 50-radius
        // target would give about 143 degrees, which is capped at 90.
        float anglePerSegment = 360f * perSpawn / (6.28f * targetRadius);
        if (anglePerSegment > 90f) {
            anglePerSegment = 90f;
        }

        float angle = prevAngle + anglePerSegment * spawnDir;
        Vector2f arcTo = Misc.getUnitVectorAtDegreeAngle(angle);
        arcTo.scale(targetRadius);
        Vector2f.add(targetLoc, arcTo, arcTo);

        // The targeting radius is sampled in the stepped direction, so non-circular hulls or
        // shields get a radius matching that side. A station override replaces it with the fixed
        // winding radius.
        float actualRadius = Global.getSettings().getTargetingRadius(arcTo, target, hitShield);
        if (radiusOverride >= 0f) {
            actualRadius = radiusOverride;
        }

        if (!hitShield) {
            //random: how far inside or outside the hull rect to go
            //higher number = more overhanging
            actualRadius += -30f + 50f * (float) Math.random();
        } else {
            actualRadius += -30f + 50f * (float) Math.random();
        }
        arcTo = Misc.getUnitVectorAtDegreeAngle(angle);
        arcTo.scale(actualRadius);
        Vector2f.add(targetLoc, arcTo, arcTo);

        if (target instanceof ShipAPI && !hitShield) {
            ShipAPI ship = (ShipAPI) target;
            BoundsAPI bounds = ship.getExactBounds();
            if (bounds != null) {
                Vector2f best = null;
                // Only the P1 endpoint of each bounds segment is tested, so the search returns the
                // hull vertex nearest the jittered point.
                float bestDist = Float.MAX_VALUE;
                for (BoundsAPI.SegmentAPI segment : bounds.getSegments()) {
                    float test = Misc.getDistance(segment.getP1(), arcTo);
                    if (test < bestDist) {
                        bestDist = test;
                        best = segment.getP1();
                    }
                }
                if (best != null) {
                    Object o = Global.getSettings().getWeaponSpec(GRAVITY_ANOMALY_ID).getProjectileSpec();
                    if (o instanceof MissileSpecAPI) {
                        MissileSpecAPI spec = (MissileSpecAPI) o;
                        // The core radius from the mine's explosion spec is scaled by the current
                        // size multiplier. The point is placed 0.9 times that distance from the
                        // vertex, in the direction of the jittered point.
                        float explosionRadius = (float) spec.getBehaviorJSON().optJSONObject("explosionSpec").optDouble("coreRadius");
                        float sizeMult = getGravityMineSizeMult();
                        explosionRadius *= sizeMult;
                        Vector2f dir = Misc.getUnitVectorAtDegreeAngle(Misc.getAngleInDegrees(best, arcTo));
                        dir.scale(explosionRadius * 0.9f);
                        Vector2f.add(best, dir, dir);
                        arcTo = dir;
                    }
                }
            }
        }

        return arcTo;
    }

    private void spawnGravityMine(ShipAPI source, Vector2f mineLoc) {
        CombatEngineAPI engine = Global.getCombatEngine();
        // The projectile is spawned with no weapon, at a random facing. A null result ends the
        // method before any state changes, so prevMineLoc keeps the previous mine.
        MissileAPI mine = (MissileAPI) engine.spawnProjectile(
            source,
            null,
            GRAVITY_ANOMALY_ID,
            mineLoc,
            (float) Math.random() * 360f,
            null
        );
        if (mine == null) {
            return;
        }

        float sizeMult = getGravityMineSizeMult();
        // The multiplier is stored on the mine under the key gravity_sizeMult and is also applied
        // below as a damage multiplier under the same key.
        mine.setCustomData("gravity_sizeMult", sizeMult);

        if (source != null) {
            // Source-ship energy-weapon damage modifiers are applied first, then the size
            // multiplier is stacked on top. A mine with a 1.2 multiplier therefore deals 1.2 times
            // the source-adjusted damage.
            engine.applyDamageModifiersToSpawnedProjectileWithNullWeapon(source, WeaponAPI.WeaponType.ENERGY, false, mine.getDamage());
        }
        mine.getDamage().getModifier().modifyMult("gravity_sizeMult", sizeMult);

        // 生成淡入效果并初始化
        float fadeInTime = 0.08f; // 快速淡入时间
        // The spawned velocity is zeroed, so the mine stays where it was placed.
        mine.getVelocity().scale(0);
        mine.fadeOutThenIn(fadeInTime);
        // Setting the flight time to its maximum puts the mine at the end of its flight time as
        // soon as it is spawned.
        mine.setFlightTime(mine.getMaxFlightTime()); // 飞行时间直接设为最大值
        mine.addDamagedAlready(source);
        mine.setNoMineFFConcerns(true);

        // 在地雷位置生成局部扭曲效果
        createMineSpawnDistortion(mineLoc, sizeMult);

        // 生成音效（适当降低音量，避免过于突兀）
        Global.getSoundPlayer().playSound("shield_burnout", 0.5f, 1.4f, mineLoc, new Vector2f(0, 0));

        // This records the mine for getNextGravityMineLocation's spacing check in a later sequence
        // setup.
        prevMineLoc = mineLoc;
    }

    /**
     * The result rises linearly from 0.8 for the first mine to 1.2 for the last. With numToSpawn =
     * 5, spawned 0, 2 and 4 give 0.8, 1.0 and 1.2. The max(1, ...) guard keeps the divisor at
     * least 1 when only one mine is planned; in that case the first mine is 0.8.
     */
    private float getGravityMineSizeMult() {
        float sizeMult = 1.0f - (spawned / Math.max(1, numToSpawn - 1));
        sizeMult = 0.8f + (1 - sizeMult) * 0.4f; // 适中尺寸系数
        return sizeMult;
    }

    /**
     * 生成地雷时创建局部扭曲效果
     */
    private void createMineSpawnDistortion(Vector2f location, float sizeMult) {
        // The ripple's intensity and size scale with the mine's multiplier. For example, a 1.2
        // mine gets intensity 42 and size 96.
        RippleDistortion ripple = new RippleDistortion();
        ripple.setLocation(location);
        ripple.setIntensity(35f * sizeMult); // 适中的扭曲强度
        ripple.setLifetime(1.2f);
        ripple.setFrameRate(49.999996f);
        ripple.setCurrentFrame(0f);
        ripple.setSize(80f * sizeMult); // 较小的扭曲范围
        ripple.fadeInSize(0.3f);
        ripple.fadeOutIntensity(1.2f);
        ripple.flip(Math.random() > 0.5f); // 随机翻转方向

        DistortionShader.addDistortion(ripple);
    }

    /**
     * 创建引力蓄力闪光效果（带尺寸渐起）
     *
     */
    private void createGravityChargingFlare(CombatEngineAPI engine, WeaponAPI weapon, float chargeLevel) {
        // 获取武器开火点
        Vector2f firePoint = weapon.getFirePoint(0);
        // The fire point at index 0 is used when available; otherwise the weapon's own location
        // serves as the flare centre.
        if (firePoint == null) {
            firePoint = weapon.getLocation();
        }

        // 计算当前flare尺寸（从小到大渐起）
        float baseSize = FLARE_BASE_SIZE + (FLARE_MAX_SIZE - FLARE_BASE_SIZE) * chargeLevel;

        // 外层紫色光晕（扩散最大，最先出现）
        if (chargeLevel > 0.1f) {
            // Outer alpha is 30 + 50 * charge, capped at 80. For example, charge 0.75 gives 67.5,
            // truncated to 67. At 0.75 the base size is 80, and the outer size is 80 * (0.4 + 0.6)
            // = 80.
            float outerAlpha = Math.min(80f, 30f + 50f * chargeLevel);
            Color outerColor = new Color(
                FLARE_OUTER.getRed(),
                FLARE_OUTER.getGreen(),
                FLARE_OUTER.getBlue(),
                (int)outerAlpha
            );

            // 计算外层尺寸
            float outerSize = baseSize * (0.4f + 0.8f * chargeLevel);

            // The flare angle is the weapon's aim plus 90 degrees, so the streak lies across the
            // firing direction.
            MagicLensFlare.createSharpFlare(
                engine, weapon.getShip(),
                firePoint,
                4f,         // 4倍比例
                outerSize,      // 使用计算出的尺寸
                weapon.getCurrAngle() + 90f,
                outerColor,
                outerColor
            );
        }

        // 中层淡紫光晕（扩散中等，第二个出现）
        if (chargeLevel > 0.5f) {
            // At charge 0.75 this gives progress 0.5, alpha 25 + 17.5 = 42.5, truncated to 42, and
            // size 80 * 0.35 = 28.
            float middleProgress = (chargeLevel - 0.5f) / 0.5f; // 0.5-1.0映射到0-1
            float middleAlpha = Math.min(60f, 25f + 35f * middleProgress);
            Color middleColor = new Color(
                FLARE_MIDDLE.getRed(),
                FLARE_MIDDLE.getGreen(),
                FLARE_MIDDLE.getBlue(),
                (int)middleAlpha
            );

            // 中层尺寸
            float middleSize = baseSize * (0.2f + 0.3f * middleProgress);

            MagicLensFlare.createSharpFlare(
                engine, weapon.getShip(),
                firePoint,
                3f,          // 3倍比例
                middleSize,      // 使用计算出的尺寸
                weapon.getCurrAngle() + 90f,
                middleColor,
                middleColor
            );
        }

        // 内层白色核心（扩散最小，最后出现）
        if (chargeLevel > 0.85f) {
            // The white core appears only above 0.85 charge. At full charge it has alpha 100 and
            // size 100 * 0.1 = 10 units.
            float innerProgress = (chargeLevel - 0.85f) / 0.15f; // 0.85-1.0映射到0-1
            Color innerColor = new Color(255, 255, 255, (int)(100f * innerProgress)); // 较低的透明度

            // 内层尺寸
            float innerSize = baseSize * (0.03f + 0.07f * innerProgress);

            MagicLensFlare.createSharpFlare(
                engine, weapon.getShip(),
                firePoint,
                1f,          // 1倍比例
                innerSize,      // 使用计算出的尺寸
                weapon.getCurrAngle() + 90f,
                innerColor,
                innerColor
            );
        }

        // 高强度蓄力时添加开火点扭曲效果
        if (chargeLevel > 0.8f) {
            // The distortion is added on each flare tick above 0.8 charge. That gives roughly two
            // ripples during the last 0.2 of charge and then one every 0.1 s while the charge is
            // held at full.
            createChargingDistortion(firePoint, chargeLevel);
        }
    }

    /**
     * 创建蓄力状态的开火点扭曲效果
     */
    private void createChargingDistortion(Vector2f firePoint, float chargeLevel) {
        // The ripple scales linearly with charge, so at 0.9 it has size 90 and intensity 22.5. Its
        // lifetime of 0.6 s means several ripples overlap while the charge is high.
        RippleDistortion ripple = new RippleDistortion();
        ripple.setLocation(firePoint);

        // 根据蓄力强度调整扭曲效果（尺寸随蓄力渐起）
        float size = 100f * chargeLevel;
        float intensity = 25f * chargeLevel;

        ripple.setSize(size);
        ripple.setIntensity(intensity);
        ripple.flip(true); // 向内收缩
        ripple.setLifetime(0.6f);
        ripple.setFrameRate(99.99999f);
        ripple.setCurrentFrame(0f);
        ripple.fadeInSize(0.1f); // 快速渐入
        ripple.fadeOutIntensity(0.6f);

        DistortionShader.addDistortion(ripple);
    }

    /**
     * 获取随机的引力粒子颜色变化
     */
    private Color getRandomGravityColor() {
        // All three variants keep the base colour's alpha of 100 and change only the hue. The last
        // branch covers 0.66 to 1, which makes it slightly more likely than the other two.
        int alpha = NEGATIVE_GRAVITY_COLOR.getAlpha();
        float colorVariation = (float) Math.random();

        if (colorVariation < 0.33f) {
            // 深紫色变体
            return new Color(75, 0, 130, alpha);
        } else if (colorVariation < 0.66f) {
            // 紫罗兰变体
            return new Color(100, 20, 150, alpha);
        } else {
            // 紫蓝色变体
            return new Color(50, 25, 120, alpha);
        }
    }

    /**
     * 随机选择引力弧颜色组合
     * @return [arcColor, coreColor] 数组
     */
    private Color[] getRandomArcColors() {
        // Five bands of 0.2 each make every colour pair equally likely. A new two-element array is
        // built on every call.
        float colorVariation = (float) Math.random();

        Color arcColor, coreColor;

        if (colorVariation < 0.2f) {
            // 深紫组合
            arcColor = new Color(75, 0, 130, 200);
            coreColor = new Color(100, 20, 150, 240);
        } else if (colorVariation < 0.4f) {
            // 淡紫组合
            arcColor = new Color(138, 43, 226, 180);
            coreColor = new Color(180, 100, 255, 220);
        } else if (colorVariation < 0.6f) {
            // 烟紫组合
            arcColor = new Color(106, 90, 205, 190);
            coreColor = new Color(147, 112, 219, 230);
        } else if (colorVariation < 0.8f) {
            // 深蓝组合
            arcColor = new Color(65, 105, 225, 185);
            coreColor = new Color(100, 149, 237, 225);
        } else {
            // 午夜蓝组合
            arcColor = new Color(25, 25, 112, 195);
            coreColor = new Color(72, 61, 139, 235);
        }

        return new Color[]{arcColor, coreColor};
    }

    /**
     * 创建蓄力时连接到装甲结构的引力弧
     *
     */
    private void createGravityChargingArcs(CombatEngineAPI engine, WeaponAPI sourceWeapon, ShipAPI ship) {
        // 获取武器开火点作为弧起始点
        Vector2f firePoint = sourceWeapon.getFirePoint(0);
        // The fire point falls back to the weapon location, as in the flare code, so arcs still
        // have a start point.
        if (firePoint == null) {
            firePoint = sourceWeapon.getLocation();
        }

        // 查找所有LIGHT_武器槽位位置
        List<Vector2f> lightSlotLocations = findLightWeaponSlots(ship);

        if (lightSlotLocations.isEmpty()) {
            // 如果没有找到LIGHT_槽位，创建fallback效果
            createFallbackGravityEffect(engine, sourceWeapon, firePoint);
            return;
        }

        // 为每个LIGHT_槽位创建引力弧连接
        for (Vector2f targetPoint : lightSlotLocations) {
            // 随机选择颜色组合
            Color[] arcColors = getRandomArcColors();
            Color arcColor = arcColors[0];
            Color coreColor = arcColors[1];

            // 引力弧厚度随蓄力强度增加
            float thickness = 3f + 9f * effectLevel; // 3-12像素厚度

            // 创建连接到LIGHT_槽位的引力弧
            engine.spawnEmpArcVisual(
                firePoint,
                sourceWeapon.getShip(),
                targetPoint,
                ship,
                thickness,
                arcColor,
                coreColor
            );

            // 高强度蓄力时创建子弧效果
            if (effectLevel > 0.6f) {
                // Above 0.6 charge, each slot gets a second, thinner arc that ends at the midpoint
                // of the slot line, pushed up to 40 units to either side.
                Vector2f midPoint = getMidPointWithOffset(firePoint, targetPoint, MathUtils.getRandomNumberInRange(-40f, 40f));

                engine.spawnEmpArcVisual(
                    firePoint,
                    sourceWeapon.getShip(),
                    midPoint,
                    null,
                    thickness * 0.7f, // 子电弧略细
                    new Color(arcColor.getRed(), arcColor.getGreen(), arcColor.getBlue(), 140),
                    new Color(coreColor.getRed(), coreColor.getGreen(), coreColor.getBlue(), 170)
                );
            }
        }
    }

    /**
     * 查找所有LIGHT_武器槽位位置
     */
    private List<Vector2f> findLightWeaponSlots(ShipAPI ship) {
        // A new list is built on each call. Slots are matched by a case-sensitive LIGHT_ prefix on
        // the slot id.
        List<Vector2f> lightSlotLocations = new ArrayList<>();

        for (WeaponSlotAPI slot : ship.getHullSpec().getAllWeaponSlotsCopy()) {
            String slotId = slot.getId();
            if (slotId.startsWith("LIGHT_")) {
                Vector2f slotLocation = convertSlotLocationToWorld(ship, slot.getLocation());
                lightSlotLocations.add(slotLocation);
            }
        }

        return lightSlotLocations;
    }

    /**
     * 将槽位的本地坐标转换为世界坐标
     */
    private Vector2f convertSlotLocationToWorld(ShipAPI ship, Vector2f slotOffset) {
        // The slot offset is copied before being rotated by the ship's facing and translated by
        // its position, so the hull spec's vector is left unchanged. For example, slot (10,0) on a
        // ship facing 90 degrees at (100,100) maps to about (100,110).
        Vector2f loc = new Vector2f(slotOffset);
        VectorUtils.rotate(loc, ship.getFacing(), loc);
        Vector2f.add(loc, ship.getLocation(), loc);
        return loc;
    }

    /**
     * 创建fallback引力效果（当没有找到LIGHT_槽位时）
     */
    private void createFallbackGravityEffect(CombatEngineAPI engine, WeaponAPI weapon, Vector2f firePoint) {
        // 创建多条向外扩散的引力弧
        int arcCount = (int)(6f + effectLevel * 8f); // 6-14条引力弧

        for (int i = 0; i < arcCount; i++) {
            // The arcs are spaced evenly around the fire point, each jittered by up to 25 degrees.
            // The ring radius grows from 50 to 80 units as charge rises.
            float angle = (360f / arcCount) * i + MathUtils.getRandomNumberInRange(-25f, 25f);
            float distance = 50f + effectLevel * 30f; // 50-80像素距离

            Vector2f arcEnd = MathUtils.getPointOnCircumference(firePoint, distance, angle);

            // 随机选择颜色组合
            Color[] arcColors = getRandomArcColors();
            Color arcColor = arcColors[0];
            Color coreColor = arcColors[1];

            engine.spawnEmpArcVisual(
                firePoint,
                weapon.getShip(),
                arcEnd,
                weapon.getShip(),
                3f + effectLevel * 4f, // 引力弧厚度随蓄力增加
                arcColor,
                coreColor
            );
        }
    }

    /**
     * 颜色插值
     */
    private Color interpolateColor(Color color1, Color color2, float ratio) {
        // The ratio is clamped to 0 to 1 before blending, and each channel is truncated. For
        // example, a blend from (0,0,0,0) to (200,100,50,255) at 0.5 gives (100,50,25,127).
        ratio = Math.max(0f, Math.min(1f, ratio));

        int r = (int)(color1.getRed() + ratio * (color2.getRed() - color1.getRed()));
        int g = (int)(color1.getGreen() + ratio * (color2.getGreen() - color1.getGreen()));
        int b = (int)(color1.getBlue() + ratio * (color2.getBlue() - color1.getBlue()));
        int a = (int)(color1.getAlpha() + ratio * (color2.getAlpha() - color1.getAlpha()));

        return new Color(r, g, b, a);
    }

    /**
     * 获取中点并添加垂直偏移
     */
    private Vector2f getMidPointWithOffset(Vector2f start, Vector2f end, float offset) {
        // A positive offset moves the point to the left of the start-to-end direction, since (-dy,
        // dx) is that direction rotated 90 degrees counterclockwise. A negative offset moves it to
        // the right.
        Vector2f midPoint = new Vector2f((start.x + end.x) / 2f, (start.y + end.y) / 2f);

        // 计算垂直方向的偏移
        Vector2f direction = Vector2f.sub(end, start, null);
        Vector2f perpendicular = new Vector2f(-direction.y, direction.x);
        perpendicular.normalise();
        perpendicular.scale(offset);

        return Vector2f.add(midPoint, perpendicular, null);
    }

    /**
     * 创建梁路径上的连续引力弧（贯穿武器与目标的完整电弧链）
     */
    private void createBeamPathContinuousArcs(BeamAPI beam, CombatEngineAPI engine) {
        // The arcs span from the beam origin to last frame's ray end. The caller runs this only at
        // brightness 1, so the brightness terms below are at their maximum.
        Vector2f from = beam.getFrom();
        Vector2f to = beam.getRayEndPrevFrame();
        float length = beam.getLengthPrevFrame();

        // 只在足够长的梁上生成弧
        if (length < 100f) {
            return;
        }

        // 1. 创建主连续引力弧（从设备到终端）
        int continuousArcCount = MathUtils.getRandomNumberInRange(2, 3); // 2-3条连续弧

        for (int i = 0; i < continuousArcCount; i++) {
            // 随机选择颜色组合
            Color[] arcColors = getRandomArcColors();
            Color arcColor = arcColors[0];
            Color coreColor = arcColors[1];

            // 基于梁亮度调整效果强度
            float thickness = (3f + 5f * beam.getBrightness()) * (1f - i * 0.2f); // 多弧时逐渐变细

            // 计算电弧的起点和终点（添加随机偏移）
            Vector2f arcStart = new Vector2f(from);
            Vector2f arcEnd = new Vector2f(to);

            // 添加随机偏移点（使线条更自然）
            float offsetRadius = 15f + i * 10f; // 多弧时偏移半径逐渐增大
            Vector2f startOffset = MathUtils.getRandomPointInCircle(new Vector2f(0, 0), offsetRadius);
            Vector2f endOffset = MathUtils.getRandomPointInCircle(new Vector2f(0, 0), offsetRadius);

            Vector2f.add(arcStart, startOffset, arcStart);
            Vector2f.add(arcEnd, endOffset, arcEnd);

            // 生成主引力弧
            engine.spawnEmpArcVisual(
                arcStart,
                beam.getSource(),
                arcEnd,
                null, // 不连接到具体目标
                thickness,
                arcColor,
                coreColor
            );
        }

        // 2. 在路径上创建一些分支引力弧
        createBeamPathBranchArcs(beam, engine, from, to, length);
    }

    /**
     * 在梁路径上创建分支引力弧（模拟引力场扰动）
     */
    private void createBeamPathBranchArcs(BeamAPI beam, CombatEngineAPI engine, Vector2f from, Vector2f to, float length) {
        // 在路径上选择几个点生成分支弧
        int branchPointCount = MathUtils.getRandomNumberInRange(3, 5); // 3-5个分支点

        for (int i = 0; i < branchPointCount; i++) {
            // 在路径上等距选择点
            float ratio = (float)(i + 1) / (branchPointCount + 1);
            Vector2f branchCenter = new Vector2f(
                from.x + (to.x - from.x) * ratio,
                from.y + (to.y - from.y) * ratio
            );

            // 为每个分支点创建1-2个随机方向的引力弧
            int branchCount = MathUtils.getRandomNumberInRange(1, 2);
            for (int j = 0; j < branchCount; j++) {
                float branchLength = 25f + (float)Math.random() * 35f; // 25-60像素长度
                float branchAngle = (float)Math.random() * 360f;

                Vector2f branchEnd = MathUtils.getPointOnCircumference(
                    branchCenter,
                    branchLength,
                    branchAngle
                );

                // 随机颜色
                Color[] branchColors = getRandomArcColors();
                // Branch arcs keep the chosen hue at reduced opacity. For example, an arc alpha of
                // 200 becomes 140 and a core alpha of 240 becomes 192.
                Color branchArcColor = new Color(
                    branchColors[0].getRed(),
                    branchColors[0].getGreen(),
                    branchColors[0].getBlue(),
                    (int)(branchColors[0].getAlpha() * 0.7f) // 分支弧稍淡
                );
                Color branchCoreColor = new Color(
                    branchColors[1].getRed(),
                    branchColors[1].getGreen(),
                    branchColors[1].getBlue(),
                    (int)(branchColors[1].getAlpha() * 0.8f)
                );

                // 创建分支弧
                float branchThickness = 1.5f + 2f * beam.getBrightness(); // 分支弧较细

                engine.spawnEmpArcVisual(
                    branchCenter,
                    null, // 不连接到具体点
                    branchEnd,
                    null,
                    branchThickness,
                    branchArcColor,
                    branchCoreColor
                );
            }
        }
    }

    /**
     * 在梁路径上投放连续的地雷链（从设备到终端的完整地雷轨迹）
     */
    private void createContinuousPathMineChain(BeamAPI beam, CombatEngineAPI engine) {
        Vector2f from = beam.getFrom();
        Vector2f to = beam.getRayEndPrevFrame();
        float length = beam.getLengthPrevFrame();

        // 只在足够长的梁上生成地雷链
        if (length < 200f) {
            return;
        }

        // 计算地雷生成点数（基于梁长度）
        float mineSpacing = 125f; // 地雷间距，与主地雷保持一致
        // The count is length / 125, clamped to the range 2 to 8. For example, a 600-unit beam
        // gets 4 mines at ratios 0.2, 0.4, 0.6 and 0.8, and a 200-unit beam gets 1, raised to 2.
        int mineCount = (int)(length / mineSpacing);
        mineCount = Math.max(2, Math.min(mineCount, 8)); // 限制在2-8个地雷之间

        // 在梁路径上均匀分布地雷
        for (int i = 1; i <= mineCount; i++) {
            float ratio = (float)i / (mineCount + 1);

            // 计算地雷位置（添加随机偏移）
            Vector2f mineLocation = new Vector2f(
                from.x + (to.x - from.x) * ratio,
                from.y + (to.y - from.y) * ratio
            );

            // 添加随机偏移，避免地雷完全在直线上
            float offsetRadius = 25f + (float)Math.random() * 15f; // 25-40像素偏移
            Vector2f randomOffset = MathUtils.getRandomPointInCircle(new Vector2f(0, 0), offsetRadius);
            Vector2f.add(mineLocation, randomOffset, mineLocation);

            // 生成微型引力地雷
            spawnPathMine(beam.getSource(), mineLocation, engine, i, mineCount);
        }

        // 创建连接地雷的连续引力弧
        createPathMineConnectingArcs(beam, engine, from, to, mineCount);
    }

    /**
     * 创建路径地雷之间的连接引力弧
     */
    private void createPathMineConnectingArcs(BeamAPI beam, CombatEngineAPI engine, Vector2f from, Vector2f to, int mineCount) {
        // 沿梁路径从起点到终点创建连接引力弧
        int connectingArcCount = MathUtils.getRandomNumberInRange(1, 2);

        for (int i = 0; i < connectingArcCount; i++) {
            // 使用更暗的引力弧颜色，更像地雷链的连接
            Color[] arcColors = getRandomArcColors();
            Color arcColor = new Color(
                arcColors[0].getRed(),
                arcColors[0].getGreen(),
                arcColors[0].getBlue(),
                (int)(arcColors[0].getAlpha() * 0.6f) // 降低透明度，与主引力弧区分
            );
            Color coreColor = new Color(
                arcColors[1].getRed(),
                arcColors[1].getGreen(),
                arcColors[1].getBlue(),
                (int)(arcColors[1].getAlpha() * 0.7f)
            );

            // 添加随机偏移
            float offsetRadius = 20f + i * 15f;
            Vector2f arcStart = new Vector2f(from);
            Vector2f arcEnd = new Vector2f(to);

            Vector2f startOffset = MathUtils.getRandomPointInCircle(new Vector2f(0, 0), offsetRadius);
            Vector2f endOffset = MathUtils.getRandomPointInCircle(new Vector2f(0, 0), offsetRadius);

            Vector2f.add(arcStart, startOffset, arcStart);
            Vector2f.add(arcEnd, endOffset, arcEnd);

            // 生成连接弧
            float thickness = 2f + 3f * beam.getBrightness();
            engine.spawnEmpArcVisual(
                arcStart,
                beam.getSource(),
                arcEnd,
                null,
                thickness,
                arcColor,
                coreColor
            );
        }
    }

    /**
     * 生成路径地雷（梁轨迹上的微型引力井）
     */
    private void spawnPathMine(ShipAPI source, Vector2f mineLoc, CombatEngineAPI engine, int mineIndex, int totalMines) {
        // 生成地雷（使用现有的gravity mine机制）
        MissileAPI mine = (MissileAPI) engine.spawnProjectile(
            source,
            null,
            GRAVITY_ANOMALY_ID,
            mineLoc,
            (float) Math.random() * 360f,
            null
        );

        if (mine == null) {
            return;
        }

        // 路径地雷比主地雷略小，营造"梯度效果"
        float sizeMult = 1.0f - (float)mineIndex / (totalMines + 1) * 0.3f; // 逐渐递减30%
        mine.setCustomData("gravity_sizeMult", sizeMult);

        // 应用伤害修饰
        if (source != null) {
            engine.applyDamageModifiersToSpawnedProjectileWithNullWeapon(source, WeaponAPI.WeaponType.ENERGY, false, mine.getDamage());
        }
        mine.getDamage().getModifier().modifyMult("gravity_sizeMult", sizeMult);

        // 快速淡入（比主地雷略慢）
        float fadeInTime = 0.1f;
        // This uses the same zero-velocity and maximum-flight-time setup as spawnGravityMine, with
        // a slightly longer 0.1 s fade.
        mine.getVelocity().scale(0);
        mine.fadeOutThenIn(fadeInTime);
        mine.setFlightTime(mine.getMaxFlightTime());
        mine.addDamagedAlready(source);
        mine.setNoMineFFConcerns(true);

        // 生成较小的局部扭曲效果
        createMineSpawnDistortion(mineLoc, sizeMult);

        // 播放较轻的音效
        Global.getSoundPlayer().playSound("shield_burnout", 0.3f, 1.2f, mineLoc, new Vector2f(0, 0));
    }

    /**
     * 根据蓄力强度更新FX效果
     */
    private void updateFxEffects(float amount, float chargeLevel) {
        // fx1和fx3：独立的尺寸渐起效果
        if (chargeLevel <= 0.5f) {
            // 前半段：0%到50%蓄力时，从0渐起到最大尺寸
            fx1Size = chargeLevel / 0.5f;
            fx3Size = chargeLevel / 0.5f;
        } else {
            // 后半段：50%到100%蓄力时，fx1和fx3尺寸不变
            fx1Size = 1f;
            fx3Size = 1f;
        }

        // fx2、fx4：只在蓄力后半段启动
        if (chargeLevel >= 0.5f) {
            // fx2：全自由旋转
            fx2Rotation += amount * 120f; // 每秒旋转120度
            if (fx2Rotation >= 360f) fx2Rotation -= 360f;

            // fx4：全自由旋转（稍慢）
            fx4Rotation += amount * 90f; // 每秒旋转90度
            if (fx4Rotation >= 360f) fx4Rotation -= 360f;

            // 闪烁定时器
            fxBlinkTimer.advance(amount);
            // A new alpha from 180 to 255 is rolled on each blink tick. Until the next roll, the
            // stored value is the one multiplied on the previous call.
            if (fxBlinkTimer.intervalElapsed()) {
                // 随机透明度变化
                fx2Alpha = 180f + 75f * (float)Math.random(); // 180-255
                fx4Alpha = 180f + 75f * (float)Math.random(); // 180-255
            }

            // 透明度渐起效果（50%到100%蓄力时）
            float fadeInProgress = (chargeLevel - 0.5f) / 0.5f;
            fx2Alpha *= fadeInProgress;
            fx4Alpha *= fadeInProgress;
        } else {
            // 50%以下蓄力时，fx2和fx4不显示
            fx2Alpha = 0f;
            fx4Alpha = 0f;
        }
    }

    /**
     * 渲染FX效果
     */
    private void renderFxEffects(CombatEngineAPI engine, WeaponAPI weapon) {
        // 获取武器开火点
        Vector2f firePoint = weapon.getFirePoint(0);
        // The sprites centre on the fire point, or on the weapon location when no fire point is
        // available.
        if (firePoint == null) {
            firePoint = weapon.getLocation();
        }

        // fx的独立缩放倍数（1.5倍比例）
        final float fx1Scale = 1.5f; // fx1缩放倍数
        final float fx2Scale = 1.5f; // fx2缩放倍数
        final float fx3Scale = 1.5f; // fx3缩放倍数
        final float fx4Scale = 1.5f; // fx4缩放倍数

        // 渲染fx1（背景层，独立尺寸渐起）
        if (fx1Size > 0f) {
            // fx1 and fx3 share an opacity of 150 + 105 * effectLevel. For example, 0.5 charge
            // gives 202.
            float fx1Alpha = 150f + 105f * effectLevel; // 150-255
            Color fx1Color = new Color(255, 255, 255, (int)fx1Alpha);

            // 基础尺寸 * 缩放倍数 * 当前尺寸倍数
            float fx1Width = 294f * fx1Scale * fx1Size;
            float fx1Height = 294f * fx1Scale * fx1Size;

            // singleframe draws for one frame only, so every frame that should show the effect
            // must render it again.
            MagicRender.singleframe(
                Global.getSettings().getSprite("fx", "Moci_Nadesico_fx_1"),
                firePoint,
                new Vector2f(fx1Width, fx1Height),
                0f,
                fx1Color,
                true
            );
        }

        // 渲染fx3（前景层，独立尺寸渐起）
        if (fx3Size > 0f) {
            float fx3Alpha = 150f + 105f * effectLevel; // 150-255
            Color fx3Color = new Color(255, 255, 255, (int)fx3Alpha);

            // 基础尺寸 * 缩放倍数 * 当前尺寸倍数
            float fx3Width = 44f * fx3Scale * fx3Size;
            float fx3Height = 44f * fx3Scale * fx3Size;

            MagicRender.singleframe(
                Global.getSettings().getSprite("fx", "Moci_Nadesico_fx_3"),
                firePoint,
                new Vector2f(fx3Width, fx3Height),
                0f,
                fx3Color,
                true
            );
        }

        // 渲染fx2（旋转效果）
        if (fx2Alpha > 0f) {
            Color fx2Color = new Color(255, 255, 255, (int)fx2Alpha);

            // 基础尺寸 * 缩放倍数
            float fx2Width = 190f * fx2Scale;
            float fx2Height = 190f * fx2Scale;

            MagicRender.singleframe(
                Global.getSettings().getSprite("fx", "Moci_Nadesico_fx_2"),
                firePoint,
                new Vector2f(fx2Width, fx2Height),
                fx2Rotation,
                fx2Color,
                true
            );
        }

        // 渲染fx4（旋转效果）
        if (fx4Alpha > 0f) {
            Color fx4Color = new Color(255, 255, 255, (int)fx4Alpha);

            // 基础尺寸 * 缩放倍数
            float fx4Width = 212f * fx4Scale;
            float fx4Height = 212f * fx4Scale;

            MagicRender.singleframe(
                Global.getSettings().getSprite("fx", "Moci_Nadesico_fx_4"),
                firePoint,
                new Vector2f(fx4Width, fx4Height),
                fx4Rotation,
                fx4Color,
                true
            );
        }
    }

    /**
     * 重置FX效果状态
     */
    private void resetFxEffects() {
        // This zeroes all sizes, rotations and alphas so a following charge starts with no FX
        // visible and unrotated.
        fx1Size = 0f;
        fx3Size = 0f;
        fx2Rotation = 0f;
        fx4Rotation = 0f;
        fx2Alpha = 0f;
        fx4Alpha = 0f;
        // Zeroing the blink timer delays the first alpha roll of the next charge by a full blink
        // interval.
        fxBlinkTimer.setElapsed(0f);
    }
}
