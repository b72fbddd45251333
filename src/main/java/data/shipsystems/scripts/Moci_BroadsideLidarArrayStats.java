/*
 * Raises ballistic and energy weapon range by 50 percent times the effect level, so a level of 0.5
 * gives 25 percent. unapply removes both bonuses under the same id.
 */
package data.shipsystems.scripts;

import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.impl.combat.BaseShipSystemScript;

/**
 * 舷侧激光雷达阵列：启动期间实弹与能量武器射程提升
 */
public class Moci_BroadsideLidarArrayStats extends BaseShipSystemScript {
    // 射程加成（百分比）
    public static final float RANGE_BONUS = 50f;

    @Override
    public void apply(MutableShipStatsAPI stats, String id, State state, float effectLevel) {
        stats.getBallisticWeaponRangeBonus().modifyPercent(id, RANGE_BONUS * effectLevel);
        stats.getEnergyWeaponRangeBonus().modifyPercent(id, RANGE_BONUS * effectLevel);
    }

    @Override
    public void unapply(MutableShipStatsAPI stats, String id) {
        stats.getBallisticWeaponRangeBonus().unmodify(id);
        stats.getEnergyWeaponRangeBonus().unmodify(id);
    }
}
