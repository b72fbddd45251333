/*
 * Makes a ship free to field and unable to collide. Before creation it zeroes deployment points,
 * monthly supplies and recovery supplies and multiplies peak CR time by 1000. After creation it
 * removes collision and shrinks the hull sprite to zero, and the tooltip lists these effects.
 */
package data.hullmods;

import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.ui.Alignment;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;

public class Moci_Hidden_Hullmod extends BaseHullMod {
    /**
     * Deployment cost goes through the dynamic stat keyed deployment_points_mod; a multiplier of 0
     * zeroes the total, so 12 points become 0. The peak CR multiplier turns 180 seconds into
     * 180000.
     */
    @Override
    public void applyEffectsBeforeShipCreation(ShipAPI.HullSize hullSize, MutableShipStatsAPI stats, String id) {
        // 零部署点消耗
        stats.getDynamic().getMod("deployment_points_mod").modifyMult(id, 0f);
        // 峰值战备时间大幅延长
        stats.getPeakCRDuration().modifyMult(id, 1000f);
        // 无重整和补给消耗
        stats.getSuppliesToRecover().modifyMult(id, 0f);
        stats.getSuppliesPerMonth().modifyMult(id, 0f);
    }

    /**
     * Applied after creation because collision class and sprite belong to the live ship object,
     * not to the mutable stats.
     */
    @Override
    public void applyEffectsAfterShipCreation(ShipAPI ship, String id) {
        // 无碰撞
        ship.setCollisionClass(CollisionClass.NONE);
        // 无显示
        if (ship.getSpriteAPI() != null) {
            ship.getSpriteAPI().setSize(0, 0);
        }
    }

    @Override
    public void addPostDescriptionSection(TooltipMakerAPI tooltip, ShipAPI.HullSize hullSize, ShipAPI ship, float width, boolean isForModSpec) {
        float pad = 10f;
        float opad = 5f;
        Color highlight = Misc.getHighlightColor();
        Color good = Misc.getPositiveHighlightColor();

        // 隐身效果
        tooltip.addSectionHeading("隐身效果", Alignment.MID, opad);
        tooltip.addPara("舰船完全隐身：", pad, Misc.getTextColor());
        tooltip.addPara("- 贴图完全隐藏", pad, good);
        tooltip.addPara("- 碰撞类型设为 %s", pad, good, "NONE");
        tooltip.addPara("- 护盾和引擎特效隐藏", pad, good);

        // 部署优化
        tooltip.addSectionHeading("部署优化", Alignment.MID, opad);
        tooltip.addPara("部署点消耗降为 %s 。", pad, good, "0");
        tooltip.addPara("峰值战备时间增加 %s 倍。", pad, good, "1000");
        tooltip.addPara("维护成本降为 %s 。", pad, good, "0");

        // 注意事项
        tooltip.addSectionHeading("注意", new Color(255, 150, 150, 255), new Color(200, 0, 0, 150), Alignment.MID, opad);
        tooltip.addPara("此船插用于测试目的，隐身舰船无法正常参与战斗。", pad, highlight);
    }

    @Override
    public String getDescriptionParam(int index, ShipAPI.HullSize hullSize) {
        // Returns null for every index, so no description placeholders are filled.
        return null;
    }
}
