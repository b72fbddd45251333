/*
 * While active, raises energy weapon rate of fire, projectile speed and ammo regen by up to 50
 * percent, scaled by effectLevel. At full effect and without the safetyoverrides hull mod, it
 * halves energy weapon flux cost and adds each firing energy weapon's flux per second into a
 * per-ship pendingFlux debt. In COOLDOWN or IDLE that debt is paid back as soft flux, with a vent
 * when the total would reach max flux. A red jitter shows while any debt remains. The debt lives
 * in an OverclockData stored in the ship's custom data under DATA_KEY, so it persists across
 * frames and activations.
 */
package data.shipsystems.scripts;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.impl.combat.BaseShipSystemScript;

import java.awt.Color;

public class Moci_EnergyCoreOverclock extends BaseShipSystemScript {

    // 强化后的核心效果数值
    private static final float ENERGY_WEAPON_ROF_BONUS = 50f;          // 能量武器射速+50%
    private static final float ENERGY_WEAPON_SPEED_BONUS = 50f;        // 能量弹丸速度+50%
    private static final float ENERGY_AMMO_REGEN_BONUS = 50f;          // 能量弹药回复速度+50%
    /**
     * This is a fraction of the remaining debt per second, so repayment decays rather than ending
     * after three seconds: with 300 pending and a 0.1 s frame, about 10 is added and about 290
     * remains.
     */
    private static final float FLUX_RECOVERY_RATE = 0.3333f;           // 每秒返还约1/3的待处理虚气

    // 状态追踪标签
    private static final String DATA_KEY = "Moci_EnergyCoreOverclock_Data";

    // 视觉效果常量
    private static final Color FLUX_WARNING_COLOR = new Color(255, 100, 100, 150); // 浅红色

    @Override
    public void apply(MutableShipStatsAPI stats, String id, State state, float effectLevel) {
        ShipAPI ship = null;

        if (stats.getEntity() instanceof ShipAPI) {
            ship = (ShipAPI) stats.getEntity();
            // The data is created on first use and reused afterwards, so apply and the helpers all
            // read and write the same per-ship object.
            OverclockData data = getOverclockData(ship);

            // 仅在系统激活时生效（ACTIVE/IN/OUT阶段）
            if (state == State.ACTIVE || state == State.IN || state == State.OUT) {
                // 应用正面效果
                applyActiveEffects(stats, ship, data, effectLevel, id);
            } else {
                // 移除效果
                stats.getEnergyRoFMult().unmodify(id + "_rof");
                // These suffixed ids must match the ones in applyActiveEffects and unapply, or a
                // modifier would be left on.
                stats.getEnergyProjectileSpeedMult().unmodify(id + "_speed");
                stats.getEnergyAmmoRegenMult().unmodify(id + "_ammo");
                stats.getEnergyWeaponFluxCostMod().unmodify(id + "_flux");

                // 冷却及闲置阶段处理虚气返还
                if (state == State.COOLDOWN || state == State.IDLE) {
                    // Only these two states repay debt; any other inactive state just removes the
                    // bonuses.
                    handleFluxRecovery(ship, data, effectLevel);
                }
            }

            // 添加视觉效果
            applyVisualEffects(ship, state, effectLevel);
        }
    }

    /**
     * 应用激活状态效果
     */
    private void applyActiveEffects(MutableShipStatsAPI stats, ShipAPI ship, OverclockData data,
                                    float effectLevel, String id) {
        // 强化后的核心效果
        stats.getEnergyRoFMult().modifyPercent(id + "_rof",
                ENERGY_WEAPON_ROF_BONUS * effectLevel);
        stats.getEnergyProjectileSpeedMult().modifyPercent(id + "_speed",
                ENERGY_WEAPON_SPEED_BONUS * effectLevel);
        stats.getEnergyAmmoRegenMult().modifyPercent(id + "_ammo",
                ENERGY_AMMO_REGEN_BONUS * effectLevel);

        // 没有安全协议超驰时，满效果阶段幅能消耗减半，并记录节省的虚气以便之后返还
        boolean hasSafetyOverrides = ship.getVariant().hasHullMod("safetyoverrides");

        // The cost is halved and flux is tracked only once effectLevel has reached 1 and the hull
        // mod is absent; otherwise any earlier halving is removed.
        if (effectLevel >= 1.0f && !hasSafetyOverrides) {
            stats.getEnergyWeaponFluxCostMod().modifyMult(id + "_flux", 0.5f);
            trackFluxConsumption(ship, data);
        } else {
            stats.getEnergyWeaponFluxCostMod().unmodify(id + "_flux");
        }
    }

    /**
     * 追踪能量武器虚气消耗
     */
    private void trackFluxConsumption(ShipAPI ship, OverclockData data) {
        // 遍历所有正在开火的能量武器，累积虚气消耗
        float deltaTime = Global.getCombatEngine().getElapsedInLastFrame();
        for (WeaponAPI weapon : ship.getAllWeapons()) {
            if (weapon.getType() == WeaponAPI.WeaponType.ENERGY && weapon.isFiring()) {
                // For example, a weapon at 200 flux per second in a 0.02 s frame adds 4 to the
                // debt.
                float currentFluxCost = weapon.getDerivedStats().getFluxPerSecond() * deltaTime;
                data.pendingFlux += currentFluxCost;
            }
        }
    }

    /**
     * 处理虚气恢复逻辑
     */
    private void handleFluxRecovery(ShipAPI ship, OverclockData data, float effectLevel) {
        // 如果有安全协议超驰，不进行虚气返还
        boolean hasSafetyOverrides = ship.getVariant().hasHullMod("safetyoverrides");
        // With safetyoverrides the debt is dropped, not repaid.
        if (hasSafetyOverrides) {
            // 直接清零滞留虚气
            data.pendingFlux = 0f;
            return;
        }

        // 没有待处理虚气时无需处理
        if (data.pendingFlux <= 0) {
            return;
        }

        // 计算这一帧需返还的虚气 (每秒约 1/3)
        float deltaTime = Global.getCombatEngine().getElapsedInLastFrame();
        float fluxToAdd = data.pendingFlux * FLUX_RECOVERY_RATE * deltaTime;

        // 获取当前虚气状态
        float currentFlux = ship.getFluxTracker().getCurrFlux();
        // Flux is read before increaseFlux, so the vent check uses the flux before this frame's
        // addition plus the amount added.
        float maxFlux = ship.getFluxTracker().getMaxFlux();

        // 以软幅能形式增加虚气值
        ship.getFluxTracker().increaseFlux(fluxToAdd, false);

        // 更新待处理虚气值
        data.pendingFlux -= fluxToAdd;

        // 虚气达到上限时强制散热
        if (currentFlux + fluxToAdd >= maxFlux) {
            // For example, 950 of 1000 flux plus 60 added reaches 1010 and triggers a vent.
            ship.getFluxTracker().ventFlux();
        }

        // 确保不会出现负值
        if (data.pendingFlux < 0) {
            // This clamp only matters when FLUX_RECOVERY_RATE times deltaTime exceeds 1, meaning a
            // frame longer than about three seconds.
            data.pendingFlux = 0;
        }
    }

    /**
     * 应用视觉效果
     */
    private void applyVisualEffects(ShipAPI ship, State state, float effectLevel) {
        // This is the same custom-data object apply fetched, so it reflects this frame's tracking
        // or repayment.
        OverclockData data = getOverclockData(ship);

        // 当有待处理虚气时，显示警告颜色
        if (data.pendingFlux > 0) {
            // 抖动强度基于待处理虚气量
            float intensity = Math.min(1.0f, data.pendingFlux /
                    ship.getFluxTracker().getMaxFlux());

            // Intensity is debt over max flux, capped at 1 and then halved: 500 pending of 1000
            // max gives a jitter level of 0.25.
            ship.setJitterUnder(this, FLUX_WARNING_COLOR,
                    intensity * 0.5f, 2, 3f);
        }
    }

    @Override
    public void unapply(MutableShipStatsAPI stats, String id) {
        // Only the stat modifiers are removed; pendingFlux in custom data is left as it is.
        stats.getEnergyRoFMult().unmodify(id + "_rof");
        stats.getEnergyProjectileSpeedMult().unmodify(id + "_speed");
        stats.getEnergyAmmoRegenMult().unmodify(id + "_ammo");
        stats.getEnergyWeaponFluxCostMod().unmodify(id + "_flux");
    }

    @Override
    public StatusData getStatusData(int index, State state, float effectLevel) {
        // Index 0 is the system name, index 1 lists the scaled bonuses, and any other index
        // returns null.
        if (index == 0) {
            return new StatusData("能量核心超频", false);
        } else if (index == 1) {
            String effects = "射速+" + (int)(ENERGY_WEAPON_ROF_BONUS * effectLevel) + "% " +
                    "弹速+" + (int)(ENERGY_WEAPON_SPEED_BONUS * effectLevel) + "% " +
                    "弹药回复+" + (int)(ENERGY_AMMO_REGEN_BONUS * effectLevel) + "%";

            if (state == State.ACTIVE) {
                // This label is added only in the ACTIVE state.
                effects += " 幅能消耗-50%";
            }

            return new StatusData(effects, false);
        }
        return null;
    }

    /**
     * 获取或创建溢出虚气数据
     */
    private OverclockData getOverclockData(ShipAPI ship) {
        // The instanceof check also covers a missing key, since get then returns null.
        Object existing = ship.getCustomData().get(DATA_KEY);
        if (existing instanceof OverclockData) {
            return (OverclockData) existing;
        }

        OverclockData newData = new OverclockData();
        ship.getCustomData().put(DATA_KEY, newData);
        return newData;
    }

    /**
     * 存储溢出虚气的数据类
     */
    private static class OverclockData {
        /**
         * This is the amount of flux still owed back to the ship, and it is never allowed below 0.
         */
        float pendingFlux = 0f;       // 待处理的虚气值
    }
}
