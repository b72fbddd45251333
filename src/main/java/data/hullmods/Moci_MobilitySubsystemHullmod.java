/*
 * Attaches a mobility subsystem to each ship fitted with this hullmod once the ship exists. A
 * Moci_MobilitySubsystem is built for the ship, given bonus values picked by hull size plus
 * charge, timing, flux and usage settings shared by all sizes, and only then registered with
 * MagicLib's MagicSubsystemsManager. Any exception during construction, setup or registration is
 * caught and logged, so ship creation carries on.
 */
package data.hullmods;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.ShipAPI;

import data.subsystems.Moci_MobilitySubsystem;

import org.magiclib.subsystems.MagicSubsystemsManager;

/**
 * Holds no per-ship state; every value handed to a subsystem comes from the constants below or
 * from literals in setupSubsystemParameters.
 */
public class Moci_MobilitySubsystemHullmod extends BaseHullMod {
    
    // 各舰型基础机动增益值
    // 护卫舰 (Frigate/Escort)
    private static final float FRIGATE_SPEED_BONUS       = 450f;  // 最大速度 +450
    /**
     * The bonuses step down evenly per size class: speed by 100, acceleration and deceleration by
     * 200, turn by 10. For example, a destroyer's speed bonus is 450 − 100 = 350 and a cruiser's
     * turn bonus is 50 − 10 − 10 = 30.
     */
    private static final float FRIGATE_ACCEL_BONUS       = 1000f; // 加速度 +1000
    private static final float FRIGATE_DECEL_BONUS       = 1000f; // 减速度 +1000
    private static final float FRIGATE_TURN_BONUS        = 50f;   // 转向速度 +50
    
    // 驱逐舰 (Destroyer)
    private static final float DESTROYER_SPEED_BONUS    = 350f;  // 最大速度 +350
    private static final float DESTROYER_ACCEL_BONUS    = 800f;  // 加速度 +800
    private static final float DESTROYER_DECEL_BONUS    = 800f;  // 减速度 +800
    private static final float DESTROYER_TURN_BONUS     = 40f;   // 转向速度 +40
    
    // 巡洋舰 (Cruiser)
    private static final float CRUISER_SPEED_BONUS      = 250f;  // 最大速度 +250
    private static final float CRUISER_ACCEL_BONUS      = 600f;  // 加速度 +600
    private static final float CRUISER_DECEL_BONUS      = 600f;  // 减速度 +600
    private static final float CRUISER_TURN_BONUS       = 30f;   // 转向速度 +30
    
    // 战列舰 (Capital/Battleship)
    private static final float CAPITAL_SPEED_BONUS      = 150f;  // 最大速度 +150
    private static final float CAPITAL_ACCEL_BONUS      = 400f;  // 加速度 +400
    private static final float CAPITAL_DECEL_BONUS      = 400f;  // 减速度 +400
    private static final float CAPITAL_TURN_BONUS       = 20f;   // 转向速度 +20
    
    @Override
    public void applyEffectsAfterShipCreation(ShipAPI ship, String id) {
        // A failure here is logged with its stack trace instead of propagating, so one bad
        // subsystem does not stop the rest of the ship's creation.
        try {
            Moci_MobilitySubsystem mobilitySubsystem = new Moci_MobilitySubsystem(ship);
            // The parameters are written before the subsystem is passed to the manager, so it is
            // registered already configured.
            setupSubsystemParameters(mobilitySubsystem, ship.getHullSize());
            MagicSubsystemsManager.addSubsystemToShip(ship, mobilitySubsystem);
        } catch (Exception e) {
            Global.getLogger(this.getClass()).error("添加机动子系统失败: " + e.getMessage(), e);
        }
    }
    
    /**
     * Only writes to the subsystem through setters. The hull size chooses one of four bonus sets,
     * and everything after the switch is identical for every size.
     */
    private void setupSubsystemParameters(Moci_MobilitySubsystem subsystem, ShipAPI.HullSize hullSize) {
        // 根据舰船大小设置机动性能加成
        switch (hullSize) {
            case FRIGATE:
                subsystem.setMaxSpeedBonus(FRIGATE_SPEED_BONUS);
                subsystem.setMaxAccelerationBonus(FRIGATE_ACCEL_BONUS);
                subsystem.setMaxDecelerationBonus(FRIGATE_DECEL_BONUS);
                subsystem.setMaxTurnBonus(FRIGATE_TURN_BONUS);
                break;
            case DESTROYER:
                subsystem.setMaxSpeedBonus(DESTROYER_SPEED_BONUS);
                subsystem.setMaxAccelerationBonus(DESTROYER_ACCEL_BONUS);
                subsystem.setMaxDecelerationBonus(DESTROYER_DECEL_BONUS);
                subsystem.setMaxTurnBonus(DESTROYER_TURN_BONUS);
                break;
            case CRUISER:
                subsystem.setMaxSpeedBonus(CRUISER_SPEED_BONUS);
                subsystem.setMaxAccelerationBonus(CRUISER_ACCEL_BONUS);
                subsystem.setMaxDecelerationBonus(CRUISER_DECEL_BONUS);
                subsystem.setMaxTurnBonus(CRUISER_TURN_BONUS);
                break;
            case CAPITAL_SHIP:
                subsystem.setMaxSpeedBonus(CAPITAL_SPEED_BONUS);
                subsystem.setMaxAccelerationBonus(CAPITAL_ACCEL_BONUS);
                subsystem.setMaxDecelerationBonus(CAPITAL_DECEL_BONUS);
                subsystem.setMaxTurnBonus(CAPITAL_TURN_BONUS);
                break;
            // Any hull size not matched above receives the frigate values, so every ship gets some
            // bonus set.
            default:
                subsystem.setMaxSpeedBonus(FRIGATE_SPEED_BONUS); // 默认使用护卫舰参数
                subsystem.setMaxAccelerationBonus(FRIGATE_ACCEL_BONUS);
                subsystem.setMaxDecelerationBonus(FRIGATE_DECEL_BONUS);
                subsystem.setMaxTurnBonus(FRIGATE_TURN_BONUS);
                break;
        }
        
        // 设置机动子系统特定参数
        subsystem.setMaxCharges(4);                         // 最大充能4次
        // With 4 charges and a 6-second regeneration time, all four charges can be spent in quick
        // succession before the recharge has to catch up.
        subsystem.setChargeRegenTime(6f);                  // 6秒充能恢复时间
        // One full activation lasts 0.33 + 0.66 + 0.33 = 1.32 seconds from start-up to shutdown.
        subsystem.setInDuration(0.33f);                     // 启动阶段时长（秒）
        subsystem.setActiveDuration(0.66f);                 // 活跃阶段时长（秒）
        subsystem.setOutDuration(0.33f);                    // 关闭阶段时长（秒）
        
        // 幅能参数
        subsystem.setFluxPerSecond(1f);                            // 每秒幅能消耗
        
        // Both one-time activation costs are zero, so the only flux cost set here is the
        // per-second rate above.
        subsystem.setActivationFluxFlat(0f);                 // 启用时一次性幅能变化（固定值） 
        subsystem.setActivationFluxPercent(0f);               // 启用时一次性幅能变化（百分比，0.1=10%）
        // False selects soft flux rather than hard flux.
        subsystem.setHardFlux(false);                        // 幅能类型
        
        subsystem.setRequiresTarget(false);                 // 不需要目标
        subsystem.setTargetOnlyEnemies(true);               // 只能以敌舰为目标
        subsystem.setRange(-1f);                  // 范围 -1
        
        subsystem.setCanUseWhileOverloaded(false);          // 过载时不能使用
        subsystem.setCanUseWhileVenting(false);             // 散热时不能使用
        subsystem.setUsesChargesOnActivate(true);           // 激活时消耗充能
        
        // A multiplier of 1 leaves the system's stat effects at their base size.
        subsystem.setSystemStatsEffectMult(1f);             // 系统效果倍率
    }
}
