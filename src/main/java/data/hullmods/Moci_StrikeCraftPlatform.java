/*
 * Tags a carrier as a refit platform for docked strike craft: it changes no stats and only
 * supplies tooltip text, showing the refit-speed figure from REFIT_SPEED_BONUS through
 * getDescriptionParam.
 */
package data.hullmods;

import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.ui.Alignment;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;

public class Moci_StrikeCraftPlatform extends BaseHullMod {

    /**
     * Read here only for description text, where the int cast shows it as "15%".
     */
    public static final float REFIT_SPEED_BONUS = 15f;

    @Override
    public void applyEffectsBeforeShipCreation(ShipAPI.HullSize hullSize, MutableShipStatsAPI stats, String id) {
        // 效果通过插件实现，这里不修改数值统计
    }

    @Override
    public String getDescriptionParam(int index, ShipAPI.HullSize hullSize, ShipAPI ship) {
        if (index == 0) return "" + (int)REFIT_SPEED_BONUS + "%";
        return null;
    }

    @Override
    public void addPostDescriptionSection(TooltipMakerAPI tooltip, ShipAPI.HullSize hullSize, ShipAPI ship, float width, boolean isForModSpec) {
        float pad = 3f;
        float opad = 10f;
        Misc.getHighlightColor();
        Color good = Misc.getPositiveHighlightColor();

        tooltip.addPara("为停靠的机动兵器提供整备平台。", opad);
        // The %s placeholder is filled from getDescriptionParam index 0 and drawn in the positive
        // highlight color.
        tooltip.addPara("提高在其上进行整备的单位的整备速度 %s。", pad, good, getDescriptionParam(0, hullSize, ship));

        tooltip.addSectionHeading("限制", Alignment.MID, opad);
        // Placed under the centered "限制" heading, so it reads as a limitation.
        tooltip.addPara("此船插仅对特定AI行为和插件生效，用于识别具备停靠整备能力的母舰。", pad);
    }
}
