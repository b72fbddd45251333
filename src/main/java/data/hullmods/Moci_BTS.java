/*
 * Gives a ship extra damage against hull classes larger than its own and shows the bonus in the
 * hullmod tooltip. Before the ship is created, the ship's own size decides which damage-to-size
 * stats get a percent modifier under the given id. The tooltip shows the same rule as a table, one
 * row per size.
 */
package data.hullmods;

import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.ui.Alignment;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;

public class Moci_BTS extends BaseHullMod {
    public static float DAMAGE_BONUS = 20f;
    @Override
    public String getDescriptionParam(int index, ShipAPI.HullSize hullSize) {
        // Parameter 0 is the bonus, rounded and followed by a percent sign, so 20 gives "20%".
        // Every other index gives null.
        if (index == 0) return "" + Math.round(DAMAGE_BONUS) + "%";
        return null;
    }
    @Override
    public void applyEffectsBeforeShipCreation(ShipAPI.HullSize hullSize, MutableShipStatsAPI stats, String id) {

        // The size is read from the variant, not from the hullSize argument.
        ShipAPI.HullSize currentSize = stats.getVariant().getHullSize();

        // Each size gets the bonus against every larger size (cases fall through)
        switch (currentSize) {
            // A frigate enters here and falls through all three cases, so it gets the bonus
            // against destroyers, cruisers and capitals. A cruiser enters lower and gets only the
            // capital bonus.
            case FRIGATE:
                stats.getDamageToDestroyers().modifyPercent(id, DAMAGE_BONUS);
            case DESTROYER:
                stats.getDamageToCruisers().modifyPercent(id, DAMAGE_BONUS);
            case CRUISER:
                stats.getDamageToCapital().modifyPercent(id, DAMAGE_BONUS);
            // Capital ships and any other size match no case and get no modifier.
            default:
                break;
        }
    }

    @Override
    public int getDisplaySortOrder() {
        return 200;
    }
    @Override
    public void addPostDescriptionSection(TooltipMakerAPI tooltip, ShipAPI.HullSize hullSize, ShipAPI ship, float width, boolean isForModSpec) {
        float pad = 6f;
        float opad = 5f;

        Color highlight = Misc.getHighlightColor();
        Color good = Misc.getPositiveHighlightColor();

        tooltip.addSectionHeading("大型目标杀手", Alignment.MID, opad);
        tooltip.addPara("对级别高于自身的敌舰造成额外 %s 伤害。",
                pad,
                good,
                (int) DAMAGE_BONUS + "%");

        tooltip.addSectionHeading("伤害加成详情", Alignment.MID, opad);
        // The first column takes 30% of the tooltip width and the second takes 70%.
        float[] columnWidths = new float[]{width * 0.3f, width * 0.7f};
        tooltip.beginTable(Misc.getBasePlayerColor(),
                Misc.getDarkPlayerColor(),
                Misc.getBrightPlayerColor(),
                20f,
                "舰船类型",
                columnWidths[0],
                "对以下目标伤害+" + (int) DAMAGE_BONUS + "%",
                columnWidths[1]);

        tooltip.addRow(highlight, "护卫舰", "驱逐舰、巡洋舰、主力舰");

        tooltip.addRow(highlight, "驱逐舰", "巡洋舰、主力舰");

        tooltip.addRow(highlight, "巡洋舰", "主力舰");

        tooltip.addRow(Misc.getGrayColor(), "主力舰", "无加成");

        // The rows added since beginTable are placed as one table here.
        tooltip.addTable("", 0, pad);

        tooltip.addPara("伤害加成对所有武器类型生效，包括导弹、能量武器和实弹武器。",
                pad,
                highlight);
    }
}
