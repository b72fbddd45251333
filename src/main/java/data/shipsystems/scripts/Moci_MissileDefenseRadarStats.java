/*
 * Ship system script that runs a missile-defence radar from apply, which the game calls each frame
 * for each state. When the ship is present and the game is not paused, apply first registers a
 * render plugin on the first call. It then adds or removes a sight-radius bonus depending on
 * state. A passive scan runs every 5 seconds in any state, and a faster arc attack loop runs only
 * in ACTIVE. The scan answers 1–4 enemy missiles with EMP arcs and 5–15 with a velocity push.
 * Timers, rotation angles and the applied-bonus flag live in instance fields that persist between
 * calls.
 */
package data.shipsystems.scripts;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.impl.combat.BaseShipSystemScript;
import com.fs.starfarer.api.plugins.ShipSystemStatsScript;
import com.fs.starfarer.api.util.IntervalUtil;
import com.fs.starfarer.api.util.Misc;

import data.scripts.Moci_RadarVisualPlugin;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.lazywizard.lazylib.MathUtils;
import org.lwjgl.util.vector.Vector2f;

public class Moci_MissileDefenseRadarStats extends BaseShipSystemScript {

    /**
     * Radius in world units used for the missile scan, the fighter search, and as the base for arc
     * end distances (750 for the idle arc, 450 for the shockwave arcs).
     */
    private static final float SCAN_RANGE = 1500f;
    /**
     * Seconds between passive scans; IntervalUtil with equal min and max fires at a fixed period.
     */
    private static final float PASSIVE_SCAN_INTERVAL = 5f;
    /**
     * Seconds between arcs while the system is ACTIVE, giving five arcs per second.
     */
    private static final float ARC_ATTACK_INTERVAL = 0.2f;
    private static final float ARC_DAMAGE = 1f;
    /**
     * EMP amount passed to every arc; the direct damage passed alongside it is the literal 1.0f.
     */
    private static final float ARC_EMP_DAMAGE = 5000f;
    /**
     * Divided by missile mass to get the speed added per push, e.g. mass 4 gives 50 units/s.
     */
    private static final float SHOCKWAVE_FORCE = 200f;

    private static final Color ARC_FRINGE_COLOR = new Color(100, 200, 255, 255);
    private static final Color ARC_CORE_COLOR = new Color(255, 255, 255, 255);

    /**
     * Degrees per second for the scan angle, which advances every frame.
     */
    private static final float SCAN_ROTATION_SPEED = 30f;
    /**
     * Degrees per second for the pointer angle, which advances only while the system is in use.
     */
    private static final float RADAR_POINTER_SPEED = 120f;

    // 状态变量
    private final IntervalUtil passiveScanInterval = new IntervalUtil(PASSIVE_SCAN_INTERVAL, PASSIVE_SCAN_INTERVAL);
    /**
     * Advanced only in the ACTIVE state, so its progress holds still during IN and OUT.
     */
    private final IntervalUtil activeAttackInterval = new IntervalUtil(ARC_ATTACK_INTERVAL, ARC_ATTACK_INTERVAL);

    private float scanRotation = 0f;
    private float radarPointerRotation = 0f;
    /**
     * Set to 1.5 on each scan and decayed by 2 per second back to 1, so the pulse lasts 0.25 s.
     */
    private float scanScale = 1f;
    /**
     * Records that the sight bonus is on, so unapplyEffects runs once per transition rather than
     * every frame.
     */
    private boolean needsUnapply = false;
    private boolean initialized = false;
    private Moci_RadarVisualPlugin visualPlugin;

    @Override
    public void apply(MutableShipStatsAPI stats, String id, State state, float effectLevel) {
        // If the ship is gone or a hulk, the bonus is removed if it was on and nothing else runs.
        ShipAPI ship = (ShipAPI) stats.getEntity();

        if (ship == null || ship.isHulk()) {
            if (needsUnapply) {
                unapplyEffects(id, stats);
                needsUnapply = false;
            }
            return;
        }

        CombatEngineAPI engine = Global.getCombatEngine();
        // Returning on paused frames keeps the intervals counting only unpaused combat time.
        if (engine == null || engine.isPaused()) return;

        float amount = engine.getElapsedInLastFrame();

        if (!initialized) {
            initialize(ship);
        }

        // IDLE and COOLDOWN count as inactive; IN, ACTIVE and OUT all keep the bonus on.
        boolean isActive = (state == State.IN || state == State.ACTIVE || state == State.OUT);

        if (isActive) {
            applyActiveEffects(id, stats, effectLevel);
            needsUnapply = true;
        } else {
            if (needsUnapply) {
                unapplyEffects(id, stats);
                needsUnapply = false;
            }
        }

        // 1. 被动扫描
        handlePassiveScanning(ship, amount, engine);

        // 2. 主动攻击
        if (state == State.ACTIVE) {
            // Arcs fire only at full activation, not during the IN or OUT ramps.
            handleActiveAttack(ship, amount, engine, effectLevel);
        }

        // 3. 视觉更新
        updateVisualEffects(amount, isActive);
    }

    private void initialize(ShipAPI ship) {
        // Flagged before the engine check, so this runs once at most even if no plugin could be
        // added.
        initialized = true;
        CombatEngineAPI engine = Global.getCombatEngine();
        if (engine != null && visualPlugin == null) {
            visualPlugin = new Moci_RadarVisualPlugin(ship);
            engine.addLayeredRenderingPlugin(visualPlugin);
            Global.getLogger(getClass()).info("导弹防御雷达视觉插件已添加");
        }
        Global.getLogger(getClass()).info("导弹防御雷达系统已初始化，舰船：" + ship.getHullSpec().getHullName());
    }

    private void applyActiveEffects(String id, MutableShipStatsAPI stats, float effectLevel) {
        // Bonus scales with effectLevel, e.g. 0.5 gives +12.5%; reusing id overwrites rather than
        // stacks.
        stats.getSightRadiusMod().modifyPercent(id, 25f * effectLevel);
    }

    private void unapplyEffects(String id, MutableShipStatsAPI stats) {
        stats.getSightRadiusMod().unmodifyPercent(id);
    }

    private void handlePassiveScanning(ShipAPI ship, float amount, CombatEngineAPI engine) {
        // Runs in every state, so the scan and its missile responses continue while the system is
        // idle.
        passiveScanInterval.advance(amount);
        if (passiveScanInterval.intervalElapsed()) {
            List<MissileAPI> nearbyMissiles = getMissilesInRange(ship, SCAN_RANGE, engine);

            // 预过滤导弹
            List<MissileAPI> enemyMissiles = new ArrayList<>();
            for (MissileAPI missile : nearbyMissiles) {
                // Keeps only opposing-side missiles that are live, in play and not flares.
                if (missile.getOwner() != ship.getOwner() && !missile.isExpired() &&
                        engine.isEntityInPlay(missile) && !missile.isFlare()) {
                    enemyMissiles.add(missile);
                }
            }

            int missileCount = enemyMissiles.size();
            // 0 missiles and 16 or more trigger no response; only the scan pulse below still
            // fires.
            if (missileCount > 0 && missileCount < 5) {
                executeTargetedEMPStrike(ship, enemyMissiles, engine);
            } else if (missileCount >= 5 && missileCount <= 15) {
                executeShockwavePush(ship, enemyMissiles, engine);
            }
            // Pulses the visuals on every interval, including scans that found nothing.
            triggerScanEffect();
        }
    }

    private void handleActiveAttack(ShipAPI ship, float amount, CombatEngineAPI engine, float effectLevel) {
        activeAttackInterval.advance(amount);
        if (activeAttackInterval.intervalElapsed()) {
            // A real target gets a damaging arc; with none, a harmless arc keeps the effect
            // visible.
            CombatEntityAPI target = findNearestTarget(ship, engine);
            if (target != null) {
                generateTargetedArc(ship, target, engine);
            } else {
                generateVisualOnlyArc(ship, engine);
            }
        }
    }

    private List<MissileAPI> getMissilesInRange(ShipAPI ship, float range, CombatEngineAPI engine) {
        List<MissileAPI> missiles = new ArrayList<>();
        // The grid query covers a square of side 2×range centred on the ship; the distance check
        // below trims it to a circle.
        Iterator<Object> missileIter = engine.getMissileGrid().getCheckIterator(ship.getLocation(), range * 2, range * 2);
        while (missileIter.hasNext()) {
            Object obj = missileIter.next();
            // Anything the grid returns that is not a missile is skipped.
            if (!(obj instanceof MissileAPI)) continue;
            MissileAPI missile = (MissileAPI) obj;
            float distance = Misc.getDistance(ship.getLocation(), missile.getLocation());
            if (distance <= range) missiles.add(missile);
        }
        return missiles;
    }

    private void executeTargetedEMPStrike(ShipAPI ship, List<MissileAPI> targets, CombatEngineAPI engine) {
        for (MissileAPI missile : targets) {
            // One arc per missile, sourced and anchored on the ship; the 100000 max range means
            // distance never stops the arc.
            engine.spawnEmpArc(
                    ship,                                       // 源实体
                    ship.getLocation(),                         // 源点
                    ship,                                       // 锚点实体
                    missile,                                    // 目标实体
                    DamageType.ENERGY,                          // 类型

                    1.0f,                                       // 伤害
                    ARC_EMP_DAMAGE,                             // EMP伤害
                    100000,                                     // 最大距离

                    "tachyon_lance_emp_impact",                 // 命中音效
                    15f,                                        // 粗细
                    ARC_FRINGE_COLOR,
                    ARC_CORE_COLOR
            );
        }
        Global.getLogger(getClass()).info("精确EMP打击：攻击了 " + targets.size() + " 枚导弹");
    }

    private void executeShockwavePush(ShipAPI ship, List<MissileAPI> targets, CombatEngineAPI engine) {
        Vector2f shipLocation = ship.getLocation();

        for (MissileAPI missile : targets) {
            // 方向向量：从舰船中心指向导弹，归一化后只保留方向
            Vector2f pushDirection = Vector2f.sub(missile.getLocation(), shipLocation, null);
            // Reduces the ship-to-missile vector to a unit direction so only the scaled speed
            // below sets its length.
            pushDirection.normalise();

            // 速度变化量 = 力 / 质量
            float mass = missile.getMass();

            // 防止除以零或质量过小导致速度过大
            if (mass < 1f) mass = 1f;

            // 质轻的导弹被快速推开，沉重的导弹只被轻微推动
            float force = SHOCKWAVE_FORCE / mass;

            // 将方向向量乘以速度变化量
            pushDirection.scale(force);

            // 直接修改导弹的当前速度向量
            Vector2f.add(missile.getVelocity(), pushDirection, missile.getVelocity());
        }

        generateShockwaveVisual(ship, engine);
        Global.getLogger(getClass()).info("震荡波推开：影响了 " + targets.size() + " 枚导弹");
    }

    private CombatEntityAPI findNearestTarget(ShipAPI ship, CombatEngineAPI engine) {
        CombatEntityAPI nearestTarget = null;
        float nearestDistance = Float.MAX_VALUE;

        List<MissileAPI> missiles = getMissilesInRange(ship, SCAN_RANGE, engine);
        for (MissileAPI missile : missiles) {
            // Unlike the passive filter, flares are not excluded here, so a flare can become the
            // arc target.
            if (missile.getOwner() != ship.getOwner() && !missile.isExpired() && engine.isEntityInPlay(missile)) {
                float distance = Misc.getDistance(ship.getLocation(), missile.getLocation());
                if (distance < nearestDistance) {
                    nearestDistance = distance;
                    nearestTarget = missile;
                }
            }
        }
        // Fighters are searched only when no missile qualifies, so any valid missile wins over a
        // nearer fighter.
        if (nearestTarget == null) {
            for (ShipAPI fighter : engine.getShips()) {
                if (fighter.isFighter() && fighter.getOwner() != ship.getOwner() && fighter.isAlive()) {
                    float distance = Misc.getDistance(ship.getLocation(), fighter.getLocation());
                    // getShips is not range-limited, so the SCAN_RANGE check is applied here;
                    // nearestDistance is still MAX_VALUE on entry.
                    if (distance <= SCAN_RANGE && distance < nearestDistance) {
                        nearestDistance = distance;
                        nearestTarget = fighter;
                    }
                }
            }
        }
        return nearestTarget;
    }

    private void generateTargetedArc(ShipAPI ship, CombatEntityAPI target, CombatEngineAPI engine) {
        engine.spawnEmpArc(ship, ship.getLocation(), ship, target, DamageType.ENERGY,
                1.0f, ARC_EMP_DAMAGE, 100000f,
                "tachyon_lance_emp_impact", 12f, ARC_FRINGE_COLOR, ARC_CORE_COLOR);
    }

    private void generateVisualOnlyArc(ShipAPI ship, CombatEngineAPI engine) {
        // Random angle from 0 to 360 degrees at half the scan range (750); the null target makes
        // the arc purely visual.
        Vector2f randomPoint = MathUtils.getPointOnCircumference(ship.getLocation(), SCAN_RANGE * 0.5f, (float)(Math.random() * 360));
        engine.spawnEmpArcVisual(ship.getLocation(), ship, randomPoint, null, 8f,
                ARC_FRINGE_COLOR, ARC_CORE_COLOR);
    }

    private void generateShockwaveVisual(ShipAPI ship, CombatEngineAPI engine) {
        Global.getSoundPlayer().playSound("system_emp_emitter_activate", 1f, 1f, ship.getLocation(), ship.getVelocity());
        // Eight arcs at 45-degree steps form a ring reaching 450 units out.
        for (int i = 0; i < 8; i++) {
            float angle = i * 45f;
            Vector2f arcEnd = MathUtils.getPointOnCircumference(ship.getLocation(), SCAN_RANGE * 0.3f, angle);
            engine.spawnEmpArcVisual(ship.getLocation(), ship, arcEnd, null, 10f, ARC_FRINGE_COLOR, ARC_CORE_COLOR);
        }
    }

    private void triggerScanEffect() {
        scanScale = 1.5f;
        // The plugin is null if no engine was available at initialize, and then only scanScale
        // changes.
        if (visualPlugin != null) visualPlugin.triggerScanWave();
    }

    private void updateVisualEffects(float amount, boolean isActive) {
        scanRotation += SCAN_ROTATION_SPEED * amount;
        // Subtracting 360 once keeps the angle in range as long as a frame adds less than a full
        // turn.
        if (scanRotation > 360f) scanRotation -= 360f;
        // Decays toward 1 and clamps there, so values at or below 1 are left alone.
        if (scanScale > 1f) scanScale = Math.max(1f, scanScale - amount * 2f);
        if (isActive) {
            // The pointer holds its angle while inactive and resumes from there on the next
            // activation.
            radarPointerRotation += RADAR_POINTER_SPEED * amount;
            if (radarPointerRotation > 360f) radarPointerRotation -= 360f;
        }
    }

    @Override
    public void unapply(MutableShipStatsAPI stats, String id) {
        // The engine's unapply removes the bonus directly; needsUnapply is not reset here, so
        // apply may remove it again harmlessly.
        unapplyEffects(id, stats);
    }

    @Override
    public StatusData getStatusData(int index, State state, float effectLevel) {
        // Index 0 is a status line; index 1 shows the bonus as a whole percent, e.g. effectLevel
        // 0.5 shows 12; other indices end the list.
        if (index == 0) return new StatusData("导弹防御系统激活", false);
        else if (index == 1) return new StatusData("传感器范围 +" + (int)(25f * effectLevel) + "%", false);
        return null;
    }

    @Override
    public String getDisplayNameOverride(State state, float effectLevel) {
        // IDLE and COOLDOWN show the passive label; IN, ACTIVE and OUT show the active label.
        if (state == State.IDLE || state == State.COOLDOWN) return "导弹防御雷达 - 被动扫描";
        else return "导弹防御雷达 - 主动攻击";
    }
}
