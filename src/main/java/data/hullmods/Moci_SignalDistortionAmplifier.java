/*
 * Strengthens a ship's system. Before creation it triples system range and halves cooldown through
 * percent modifiers. In combat it watches every frame for the system going from IDLE to IN and
 * refunds 99% of the flux gained on that frame. Each ship's previous state and flux live in the
 * combat engine's shared custom data, keyed by ship ID plus a suffix.
 */
package data.hullmods;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipSystemAPI;

/**
 * 信号畸变放大器船插
 * 效果：
 * - 舰船系统范围+200%
 * - 舰船系统冷却时间-50%
 * - 每次系统激活，减免激活时消耗幅能的99%
 */
public class Moci_SignalDistortionAmplifier extends BaseHullMod {

    private static final float SYSTEM_RANGE_BONUS = 200f;
    private static final float SYSTEM_COOLDOWN_BONUS = 50f;
    private static final float SYSTEM_FLUX_COST_REDUCTION = 99f;

    // CustomData键名
    private static final String LAST_SYSTEM_STATE_KEY = "moci_last_system_state";
    private static final String LAST_FLUX_KEY = "moci_last_flux";

    @Override
    public void applyEffectsBeforeShipCreation(ShipAPI.HullSize hullSize, MutableShipStatsAPI stats, String id) {
        // 应用系统范围与冷却加成
        stats.getSystemRangeBonus().modifyPercent(id, SYSTEM_RANGE_BONUS);
        stats.getSystemCooldownBonus().modifyPercent(id, -SYSTEM_COOLDOWN_BONUS);
    }

    @Override
    public void advanceInCombat(ShipAPI ship, float amount) {
        if (ship == null || !ship.isAlive()) return;

        ShipSystemAPI system = ship.getSystem();
        if (system == null) return;

        CombatEngineAPI engine = Global.getCombatEngine();
        // Paused frames neither check nor record, so the next comparison spans the pause.
        if (engine == null || engine.isPaused()) return;

        // 获取舰船ID用于CustomData键名
        String shipId = ship.getId();
        // The ship ID prefix keeps entries of different ships apart in the engine-wide map.
        String lastStateKey = shipId + LAST_SYSTEM_STATE_KEY;
        String lastFluxKey = shipId + LAST_FLUX_KEY;

        // 获取上次状态
        ShipSystemAPI.SystemState lastState = (ShipSystemAPI.SystemState) engine.getCustomData().get(lastStateKey);
        Float lastFlux = (Float) engine.getCustomData().get(lastFluxKey);

        ShipSystemAPI.SystemState currentState = system.getState();
        float currentFlux = ship.getFluxTracker().getCurrFlux();

        // 检测系统激活（从非激活状态切换到激活状态）
        if (lastState == ShipSystemAPI.SystemState.IDLE &&
            currentState == ShipSystemAPI.SystemState.IN &&
            lastFlux != null) {

            // 计算激活时消耗的幅能
            float fluxConsumed = currentFlux - lastFlux;

            if (fluxConsumed > 0) {
                // 减免99%的幅能消耗
                float fluxReduction = fluxConsumed * (SYSTEM_FLUX_COST_REDUCTION / 100f);
                ship.getFluxTracker().decreaseFlux(fluxReduction);
            }
        }

        // 保存当前状态到CustomData
        engine.getCustomData().put(lastStateKey, currentState);
        engine.getCustomData().put(lastFluxKey, currentFlux);
    }

    @Override
    public String getDescriptionParam(int index, ShipAPI.HullSize hullSize) {
        if (index == 0) return "200%";
        if (index == 1) return "50%";
        if (index == 2) return "99%";
        return null;
    }
}
