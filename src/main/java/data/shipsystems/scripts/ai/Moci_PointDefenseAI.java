/*
 * Triggers a point defense ship system when enough enemy ships or missiles come within reach of
 * the ship's point defense weapons. advance checks at random intervals of 0.5 to 1 second and only
 * while the system is idle, ready and has ammo. Each check recomputes the reach from current
 * weapon ranges, counts enemies inside it into a ThreatLevel, and compares those counts with
 * thresholds that rise when flux is high. The script only ever switches the system on; it never
 * turns it off.
 */
package data.shipsystems.scripts.ai;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipSystemAIScript;
import com.fs.starfarer.api.combat.ShipSystemAPI;
import com.fs.starfarer.api.combat.ShipwideAIFlags;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.util.IntervalUtil;
import com.fs.starfarer.api.util.Misc;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.util.vector.Vector2f;

public class Moci_PointDefenseAI implements ShipSystemAIScript {
    private ShipAPI ship;
    private ShipSystemAPI system;
    private CombatEngineAPI engine;

    // AI配置参数
    private final IntervalUtil tracker = new IntervalUtil(0.5f, 1.0f);
    private static final float TRIGGER_DISTANCE = 200f;
    private static final float LOW_FLUX_THRESHOLD = 0.9f;

    /**
     * Stays 0 only until init runs; afterwards it is at least TRIGGER_DISTANCE, which is also the
     * value for a ship with no point defense weapons.
     */
    private float detectionRange = 0f;

    // 威胁阈值
    private static final int LOW_CAPITAL_THRESHOLD = 1;
    private static final int LOW_ESCORT_THRESHOLD = 2;
    private static final int LOW_MISSILE_THRESHOLD = 4;

    private static final int HIGH_CAPITAL_THRESHOLD = 2;
    private static final int HIGH_ESCORT_THRESHOLD = 3;
    private static final int HIGH_MISSILE_THRESHOLD = 6;

    @Override
    public void init(ShipAPI ship, ShipSystemAPI system, ShipwideAIFlags flags, CombatEngineAPI engine) {
        this.ship = ship;
        this.system = system;
        this.engine = engine;

        // 初始化防御武器射程
        updateDetectionRange();
    }

    @Override
    public void advance(float amount, Vector2f missileDangerDir, Vector2f collisionDangerDir, ShipAPI target) {
        // 检查游戏状态
        if (engine.isPaused() || ship == null || !ship.isAlive()) return;

        // 更新检测计时器
        tracker.advance(amount);
        // Non-elapsed frames return before the system check, so the system is evaluated only on
        // interval ticks.
        if (!tracker.intervalElapsed()) return;

        // 检查系统状态
        if (system.isActive() || system.isCoolingDown() || system.isOutOfAmmo()) return;

        // 动态更新检测范围
        updateDetectionRange();

        // 获取威胁评估
        ThreatLevel threat = assessThreatLevel();

        // 激活决策
        if (shouldActivateSystem(threat)) {
            ship.useSystem();
        }
    }

    private void updateDetectionRange() {
        float maxRange = 0;
        for (WeaponAPI w : ship.getAllWeapons()) {
            if (isPointDefenseWeapon(w)) {
                maxRange = Math.max(maxRange, w.getRange());
            }
        }
        // 增加触发缓冲范围
        detectionRange = maxRange + TRIGGER_DISTANCE;
    }

    private ThreatLevel assessThreatLevel() {
        ThreatLevel threat = new ThreatLevel();

        // 获取所有实体
        List<CombatEntityAPI> entities = new ArrayList<>(engine.getShips());
        // Ships and missiles share one loop; missiles skip the hulk check and are counted whenever
        // they belong to another owner and are in range.
        entities.addAll(engine.getMissiles());

        // 分类统计
        for (CombatEntityAPI entity : entities) {
            // 跳过友军
            if (entity.getOwner() == ship.getOwner()) continue;

            // 检查距离
            float distance = Misc.getDistance(ship.getLocation(), entity.getLocation());
            if (distance > detectionRange) continue;

            // 敌方单位分类
            if (entity instanceof ShipAPI) {
                ShipAPI enemyShip = (ShipAPI) entity;
                if (enemyShip.isHulk() || !enemyShip.isAlive()) continue;
                ShipAPI.HullSize size = enemyShip.getHullSize();

                // Cruisers are counted as capitals and fighters as escorts, so one enemy cruiser
                // in range is enough at low flux.
                if (size == ShipAPI.HullSize.CAPITAL_SHIP || size == ShipAPI.HullSize.CRUISER) {
                    threat.capitalCount++;
                } else if (size == ShipAPI.HullSize.DESTROYER ||
                        size == ShipAPI.HullSize.FRIGATE ||
                        size == ShipAPI.HullSize.FIGHTER) {
                    threat.escortCount++;
                }
            } else if (entity instanceof MissileAPI) {
                threat.missileCount++;
            }
        }

        return threat;
    }

    private boolean shouldActivateSystem(ThreatLevel threat) {
        float fluxLevel = ship.getFluxTracker().getFluxLevel();

        // At flux below 90% any one low threshold activates, e.g. one capital, two escorts or four
        // missiles; at 90% or more it takes two capitals, three escorts or six missiles.
        if (fluxLevel < LOW_FLUX_THRESHOLD) {
            // 低幅能阈值：任一条件满足即可激活
            return threat.capitalCount >= LOW_CAPITAL_THRESHOLD ||
                    threat.escortCount >= LOW_ESCORT_THRESHOLD ||
                    threat.missileCount >= LOW_MISSILE_THRESHOLD;
        } else {
            // 高幅能阈值：更高威胁门槛
            return threat.capitalCount >= HIGH_CAPITAL_THRESHOLD ||
                    threat.escortCount >= HIGH_ESCORT_THRESHOLD ||
                    threat.missileCount >= HIGH_MISSILE_THRESHOLD;
        }
    }

    /**
     * A weapon counts as point defense if it carries any of the three point defense AI hints.
     */
    private boolean isPointDefenseWeapon(WeaponAPI weapon) {
        return weapon.hasAIHint(WeaponAPI.AIHints.PD) ||
                weapon.hasAIHint(WeaponAPI.AIHints.PD_ALSO) ||
                weapon.hasAIHint(WeaponAPI.AIHints.PD_ONLY);
    }

    /**
     * Counters filled by assessThreatLevel and read only by shouldActivateSystem; a new instance
     * is built for each check.
     */
    private static class ThreatLevel {
        int capitalCount = 0;
        int escortCount = 0;
        int missileCount = 0;
    }
}
