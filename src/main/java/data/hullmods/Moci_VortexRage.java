/*
 * Gives a ship a single rage phase driven by its hull level. advanceInCombat attaches one
 * VortexRageListener to each live ship, and the listener's advance runs every frame. Once hull
 * falls to 66%, rage disables all engines, shows a red jitter and cuts hull damage taken to 75%.
 * During rage the ship spins fast while its velocity is pushed toward the nearest enemy, which a
 * timed scan finds. At 10% hull, a 5 s recovery fades the jitter and damps the spin, then repairs
 * the engines.
 */
package data.hullmods;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipEngineControllerAPI;
import com.fs.starfarer.api.combat.listeners.AdvanceableListener;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.IntervalUtil;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;
import java.util.List;

import org.lazywizard.lazylib.combat.CombatUtils;
import org.lwjgl.util.vector.Vector2f;

public class Moci_VortexRage extends BaseHullMod {

    private static final Color JITTER_COLOR = new Color(255, 50, 50, 155);
    private static final Color JITTER_UNDER_COLOR = new Color(255, 50, 50, 100);
    
    /**
     * Fraction of max hitpoints at or below which rage starts, for example 6600 of 10000.
     */
    private static final float RAGE_TRIGGER_THRESHOLD = 0.66f;    // 66%血量触发
    private static final float RECOVERY_THRESHOLD = 0.10f;        // 10%血量恢复
    private static final float RECOVERY_TIME = 5.0f;              // 5秒恢复时间
    /**
     * The steering speed cap is baseMaxSpeed × 5; a base of 100 gives 500.
     */
    private static final float MAX_SPEED_MULT = 5.0f;            // 最大速度倍数
    /**
     * Applied as a multiplier of 1 − 0.25 = 0.75 on hull damage taken.
     */
    private static final float HULL_DAMAGE_REDUCTION = 0.25f;

    @Override
    public void advanceInCombat(ShipAPI ship, float amount) {
        if (Global.getCombatEngine() == null || !ship.isAlive()) {
            return;
        }

        // 添加监听器
        if (!ship.hasListenerOfClass(VortexRageListener.class)) {
            // The class check keeps this to one listener per ship, even though advanceInCombat
            // runs every frame.
            ship.addListener(new VortexRageListener(ship));
        }
    }

    @Override
    public void addPostDescriptionSection(TooltipMakerAPI tooltip, ShipAPI.HullSize hullSize, ShipAPI ship, float width, boolean isForModSpec) {
        // Each addPara call colours the listed substrings with the given highlight; the float sets
        // the space above the paragraph.
        tooltip.addPara("当舰船结构值低于%s时进入狂暴状态，获得红色抖动特效。", 10f,
                Misc.getHighlightColor(), "50%");
        
        tooltip.addPara("狂暴状态下：", 10f);
        tooltip.addPara("• 所有引擎被禁用，失去正常机动能力", 5f,
                Misc.getNegativeHighlightColor(), "所有引擎被禁用");
        tooltip.addPara("• 舰船会自动寻找最近的敌人进行撞击", 5f);
        tooltip.addPara("• 持续获得角速度和向前冲刺的动力", 5f);
        tooltip.addPara("• 撞击速度最大不超过舰船基础速度的%s", 5f,
                Misc.getHighlightColor(), "200%");
        tooltip.addPara("当结构值降至%s以下时，将在%s秒内逐渐恢复引擎控制。", 10f,
                Misc.getHighlightColor(), "10%", "5");
        
        tooltip.addPara("一次战斗中只能触发一次狂暴状态。", 10f,
                Misc.getNegativeHighlightColor(), "只能触发一次");
    }

    /**
     * 漩涡族狂暴监听器 - 处理三阶段逻辑
     */
    public static class VortexRageListener implements AdvanceableListener {
        private ShipAPI ship;
        /**
         * rageTriggered latches after the first trigger; inRageState and inRecoveryState are never
         * both true, and once recovery completes both are false.
         */
        private boolean rageTriggered = false;
        private boolean inRageState = false;
        private boolean inRecoveryState = false;
        private float recoveryTimer = 0f;
        private float baseMaxSpeed = 0f;
        
        // 引擎控制
        private List<ShipEngineControllerAPI.ShipEngineAPI> originalEngines;
        private IntervalUtil targetScanInterval = new IntervalUtil(0.2f, 0.3f);
        private ShipAPI currentTarget = null;
        
        public VortexRageListener(ShipAPI ship) {
            this.ship = ship;
            // Speed is read when the listener is attached, before any rage effect. It is the base
            // for the steering cap and for the drift threshold.
            this.baseMaxSpeed = ship.getMaxSpeedWithoutBoost();
        }
        
        @Override
        public void advance(float amount) {
            if (!ship.isAlive() || Global.getCombatEngine() == null) {
                // The listener removes itself once the ship is dead or there is no combat engine.
                ship.removeListener(this);
                return;
            }
            
            // Hull fraction; for example, 3000 of 10000 hitpoints gives 0.3.
            float hullLevel = ship.getHitpoints() / ship.getMaxHitpoints();
            
            // 阶段检测：66%血量触发狂暴
            if (!rageTriggered && hullLevel <= RAGE_TRIGGER_THRESHOLD) {
                triggerRage();
            }
            
            // else-if runs only one phase per frame; after recovery completes, neither branch
            // runs, so rage cannot return.
            if (inRageState) {
                processRageState(amount, hullLevel);
            } else if (inRecoveryState) {
                processRecoveryState(amount);
            }
        }
        
        private void triggerRage() {
            rageTriggered = true;
            inRageState = true;
            
            // 禁用所有引擎
            disableAllEngines();
        }
        
        private void processRageState(float amount, float hullLevel) {
            // 持续红色抖动特效
            ship.setJitter(this, JITTER_COLOR, 1.0f, 8, 0f, 15f);
            ship.setJitterUnder(this, JITTER_UNDER_COLOR, 1.0f, 15, 0f, 25f);
            
            // 降低受到的伤害
            ship.getMutableStats().getHullDamageTakenMult().modifyMult("vortex_rage", 1f - HULL_DAMAGE_REDUCTION);
            
            // 检查是否进入恢复阶段
            if (hullLevel <= RECOVERY_THRESHOLD) {
                startRecovery();
                return;
            }
            
            // 寻找并攻击最近的目标
            findTarget(amount);
            controlShipMovement(amount);
        }
        
        private void startRecovery() {
            inRageState = false;
            inRecoveryState = true;
            recoveryTimer = 0f;
        }
        
        private void processRecoveryState(float amount) {
            recoveryTimer += amount;
            
            // Progress runs from 0 to 1 over 5 s; at 2.5 s the effect level is 0.5, which gives
            // jitter ranges of 7.5 and 12.5.
            float recoveryProgress = recoveryTimer / RECOVERY_TIME;
            if (recoveryProgress >= 1.0f) {
                // 恢复完成
                completeRecovery();
                return;
            }
            
            // 逐渐减少抖动特效
            float effectLevel = 1.0f - recoveryProgress;
            ship.setJitter(this, JITTER_COLOR, effectLevel, 8, 0f, 15f * effectLevel);
            ship.setJitterUnder(this, JITTER_UNDER_COLOR, effectLevel, 15, 0f, 25f * effectLevel);
            
            // 逐渐减少角速度
            float targetAngularVel = ship.getAngularVelocity() * (1f - amount * 2f);
            ship.setAngularVelocity(targetAngularVel);
        }
        
        private void completeRecovery() {
            inRecoveryState = false;
            
            // 重新启用引擎
            enableAllEngines();
            
            // 清除所有特效
            ship.setJitter(this, JITTER_COLOR, 0f, 0, 0f, 0f);
            ship.setJitterUnder(this, JITTER_UNDER_COLOR, 0f, 0, 0f, 0f);
            
            // 停止旋转
            ship.setAngularVelocity(0f);
        }
        
        private void findTarget(float amount) {
            // The scan runs only every 0.2–0.3 s; between scans the previous currentTarget is
            // kept.
            targetScanInterval.advance(amount);
            if (!targetScanInterval.intervalElapsed()) {
                return;
            }
            
            float searchRange = 2000f;
            // LazyLib's CombatUtils gathers ships within 2000 units. The loop keeps live enemies
            // that are neither hulks nor fighters and picks the one whose centre is closest.
            List<ShipAPI> potentialTargets = CombatUtils.getShipsWithinRange(ship.getLocation(), searchRange);
            
            ShipAPI nearestEnemy = null;
            float nearestDistance = Float.MAX_VALUE;
            
            for (ShipAPI target : potentialTargets) {
                if (target.getOwner() != ship.getOwner() && !target.isHulk() &&
                        !target.isFighter() && target.isAlive()) {
                    
                    float distance = Misc.getDistance(ship.getLocation(), target.getLocation());
                    if (distance < nearestDistance) {
                        nearestDistance = distance;
                        nearestEnemy = target;
                    }
                }
            }
            
            // This is null when no enemy qualifies, which switches movement to random drift.
            currentTarget = nearestEnemy;
        }
        
        private void controlShipMovement(float amount) {
            // 控制角速度 - 确保一直在旋转
            float maxTurnRate = ship.getMutableStats().getMaxTurnRate().getModifiedValue();
            // The spin target is 20 times the maximum turn rate; for example, 30°/s gives 600°/s.
            float rageSpinRate = maxTurnRate * 20f; // 20倍速度旋转
            
            // 确保一直有旋转速度，如果太小就重新启动
            float currentAngularVel = ship.getAngularVelocity();
            float targetAngularVel = rageSpinRate * (Math.random() > 0.5 ? 1f : -1f);
            
            // 如果当前角速度低于狂暴旋转速度，沿当前方向加速
            if (Math.abs(currentAngularVel) < rageSpinRate) {
                float acceleration = rageSpinRate * 10f * amount;
                if (currentAngularVel >= 0) {
                    ship.setAngularVelocity(currentAngularVel + acceleration);
                } else {
                    ship.setAngularVelocity(currentAngularVel - acceleration);
                }
            }
            
            // 如果角速度过小，给一个更大的踢动
            if (Math.abs(currentAngularVel) < rageSpinRate * 0.1f) {
                float kickStart = rageSpinRate * 20f * amount;
                float direction = (Math.random() > 0.5 ? 1f : -1f);
                ship.setAngularVelocity(currentAngularVel + kickStart * direction);
            }
            
            // 直接控制移动用于撞击攻击
            if (currentTarget != null) {
                // Velocity is written directly instead of through engine thrust, because the
                // engines are disabled.
                Vector2f toTarget = Vector2f.sub(currentTarget.getLocation(), ship.getLocation(), null);
                Vector2f shipVelocity = ship.getVelocity();
                
                // 设置目标速度
                Vector2f acceleration = new Vector2f(toTarget);
                acceleration.normalise();
                float maxAllowedSpeed = baseMaxSpeed * MAX_SPEED_MULT;
                // The push is 600 units/s² toward the target, about 10 units/s added per frame at
                // 60 fps.
                acceleration.scale(600f * amount); // 强力加速度
                
                // 应用加速度到当前速度
                Vector2f newVelocity = Vector2f.add(shipVelocity, acceleration, null);
                
                // 限制最大速度
                if (newVelocity.length() > maxAllowedSpeed) {
                    newVelocity.normalise();
                    newVelocity.scale(maxAllowedSpeed);
                }
                
                ship.getVelocity().set(newVelocity);
            } else {
                // 没有目标时，随机移动
                Vector2f currentVel = ship.getVelocity();
                // With no target, a random 600 units/s² push is added in place to the ship's
                // velocity vector, but only while speed is under half the base speed.
                if (currentVel.length() < baseMaxSpeed * 0.5f) {
                    float randomAngle = (float) (Math.random() * Math.PI * 2);
                    Vector2f randomAccel = new Vector2f(
                        (float) Math.cos(randomAngle) * 600f * amount,
                        (float) Math.sin(randomAngle) * 600f * amount
                    );
                    Vector2f.add(currentVel, randomAccel, currentVel);
                }
            }
        }
        
        private void disableAllEngines() {
            // The engine list is stored so that enableAllEngines repairs the same engines.
            originalEngines = ship.getEngineController().getShipEngines();
            for (ShipEngineControllerAPI.ShipEngineAPI engine : originalEngines) {
                engine.disable();
            }
        }
        
        private void enableAllEngines() {
            // The null guard covers a repair attempted before any engine was disabled.
            if (originalEngines != null) {
                for (ShipEngineControllerAPI.ShipEngineAPI engine : originalEngines) {
                    engine.repair();
                }
            }
        }
    }
}
