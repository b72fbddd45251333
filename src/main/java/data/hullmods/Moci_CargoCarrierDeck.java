/*
 * Turns cargo space into a fighter deck at a cost. At build time it lengthens fighter refit time,
 * adds an extra rearm delay, and cuts cargo capacity in proportion to the OP spent on fitted
 * wings. The tooltip restates the fixed penalties and, for an actual ship, recomputes the same
 * cargo cut from its fitted wings.
 */
package data.hullmods;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.loading.FighterWingSpecAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;

/**
 * 货舱运载机甲舱改造
 * 非专业改造会延长舰载机整备时间。
 * 同时所有回舰重新装填的轰炸机和回舰维修的战斗机需要花费其基础整备时间的40%才能重新起飞。
 * 每在舰载机上花费5装配点减少5%货舱容量（最多80%）。
 */
public class Moci_CargoCarrierDeck extends BaseHullMod {

    private static final float REFIT_TIME_MULT = 1.5f; // 150%
    private static final float REARM_TIME_FRACTION = 0.4f; // 40%
    private static final float OP_PER_CARGO = 5f;
    private static final float MAX_CARGO_REDUCTION = 0.8f; // 80%

    @Override
    public void applyEffectsBeforeShipCreation(ShipAPI.HullSize hullSize, MutableShipStatsAPI stats, String id) {
        stats.getFighterRefitTimeMult().modifyMult(id, REFIT_TIME_MULT);
        // A flat 0.4 added to this dynamic stat, read as a fraction of base refit time rather than
        // a multiplier.
        stats.getDynamic().getMod("fighter_rearm_time_extra_fraction_of_base_refit_time_mod").modifyFlat(id, REARM_TIME_FRACTION);

        float opCost = 0;
        for (String wingId : stats.getVariant().getFittedWings()) {
            FighterWingSpecAPI spec = Global.getSettings().getFighterWingSpec(wingId);
            opCost += spec.getOpCost(stats);
        }


        // Each OP removes 1% (5 OP → 5%), smoothly rather than in 5-OP steps, capped at 80%: 30 OP
        // of wings gives 0.30 and a cargo multiplier of 0.70; 80 OP or more gives 0.20.
        float cargoReduction = Math.min((opCost / OP_PER_CARGO) * 0.05f, MAX_CARGO_REDUCTION);
        stats.getCargoMod().modifyMult(id, 1f - cargoReduction);
    }

    @Override
    public boolean shouldAddDescriptionToTooltip(ShipAPI.HullSize hullSize, ShipAPI ship, boolean isForModSpec) {
        return false; // 使用自定义描述
    }

    @Override
    public void addPostDescriptionSection(TooltipMakerAPI tooltip, ShipAPI.HullSize hullSize, ShipAPI ship, float width, boolean isForModSpec) {
        float pad = 3f;
        float opad = 10f;
        Color bad = Misc.getNegativeHighlightColor();

        tooltip.addPara("将货舱空间改造为舰载机维护区域，这种非专业改造会显著影响舰载机作战效率，提高舰载机整备时间 %s 。",
                opad, bad, Math.round((REFIT_TIME_MULT - 1f) * 100f) + "%");

        tooltip.addPara("同时所有回舰重新装填的轰炸机和回舰维修的战斗机需要花费其基础整备时间的 %s 才能重新起飞。",
                opad, bad, Math.round(REARM_TIME_FRACTION * 100f) + "%");

        // "5" and "5%" are literal text, not read from OP_PER_CARGO.
        tooltip.addPara("每在舰载机上花费 %s 装配点就会减少 %s 货舱容量，最高减少 %s 。",
                opad, bad, "5", "5%", Math.round(MAX_CARGO_REDUCTION * 100f) + "%");

        // 动态计算当前选中舰船的容量减少
        if (!isForModSpec && ship != null) {
            MutableShipStatsAPI stats = ship.getMutableStats();
            float opCost = 0;
            for (String wingId : ship.getVariant().getFittedWings()) {
                FighterWingSpecAPI spec = Global.getSettings().getFighterWingSpec(wingId);
                opCost += spec.getOpCost(stats);
            }

            float cargoReduction = Math.min((opCost / OP_PER_CARGO) * 0.05f, MAX_CARGO_REDUCTION);
            // Nothing is shown when the fitted wings cost no OP.
            if (cargoReduction > 0) {
                tooltip.addPara("当前配置下货舱容量减少: %s", opad, bad, Math.round(cargoReduction * 100f) + "%");
            }
        }
    }



}
