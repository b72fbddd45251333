/*
 * Hull modification that adds percent bonuses to top speed and all four maneuvering stats, keeps
 * the zero-flux boost active at any flux, and removes a conflicting hull mod from the variant. The
 * same static values drive the stat changes, getDescriptionParam and the tooltip.
 */
package data.hullmods;

import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.ui.Alignment;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;
import java.util.HashSet;
import java.util.Set;

import org.magiclib.util.MagicIncompatibleHullmods;

public class Moci_RedComet extends BaseHullMod {

    public static float SPEED_BONUS = 20;
    public static float MANEUVER_BONUS = 20;
    /**
     * Hull mod ids that cannot coexist with this one; any found on the variant is removed while
     * stats are applied.
     */
    private static final Set<String> UNAPPLICABLE = new HashSet<String>();

    static {
        UNAPPLICABLE.add("safetyoverrides");
    }

    @Override
    public String getDescriptionParam(int index, ShipAPI.HullSize hullSize) {
        if (index == 0) return "" + Math.round(SPEED_BONUS) + "%";
        if (index == 1) return "" + Math.round(MANEUVER_BONUS) + "%";
        return null;
    }

    @Override
    public void applyEffectsBeforeShipCreation(ShipAPI.HullSize hullSize, MutableShipStatsAPI stats, String id) {
        // modifyPercent adds to the stat's percent bonus, so 20 lifts a base speed of 100 to 120.
        stats.getMaxSpeed().modifyPercent(id, SPEED_BONUS);
        stats.getAcceleration().modifyPercent(id, MANEUVER_BONUS);
        stats.getDeceleration().modifyPercent(id, MANEUVER_BONUS);
        stats.getTurnAcceleration().modifyPercent(id, MANEUVER_BONUS);
        stats.getMaxTurnRate().modifyPercent(id, MANEUVER_BONUS);
        // Flux level runs from 0 to 1, so a minimum level of 2 is never exceeded and the zero-flux
        // boost always applies.
        stats.getZeroFluxMinimumFluxLevel().modifyFlat(id, 2);
        //移除不兼容的船插
        for (String tmp : UNAPPLICABLE) {
            if (stats.getVariant().hasHullMod(tmp)) {
                // The warning names this mod's own spec id as the reason for the removal.
                MagicIncompatibleHullmods.removeHullmodWithWarning(stats.getVariant(), tmp, spec.getId());
            }
        }
    }


    @Override
    public int getDisplaySortOrder() {
        return 200;
    }

    public void addPostDescriptionSection(TooltipMakerAPI tooltip, ShipAPI.HullSize hullSize, ShipAPI ship, float width, boolean isForModSpec) {
        float pad = 6.0F;
        float opad = 5.0F;
        Color h = Misc.getHighlightColor();
        Color good = Misc.getPositiveHighlightColor();
        Color bad = Misc.getNegativeHighlightColor();


        // The (int) cast truncates rather than rounds, so it matches getDescriptionParam only
        // while the bonuses are whole numbers.
        tooltip.addPara("最大速度提高 %s 。", pad, good, new String[]{(int) SPEED_BONUS + "%"});
        tooltip.addPara("机动性提高 %s 。", pad, good, new String[]{(int) MANEUVER_BONUS + "%"});
        tooltip.addPara("无论何时都能获得 %s 。", pad, good, new String[]{"零幅能加速"});
        tooltip.addPara("无法与 %s 同时安装。", pad, bad, new String[]{"安全协议超驰"});

        tooltip.addSectionHeading("赤色彗星的传说", Alignment.MID, opad);
        tooltip.addPara("那个红色的家伙，速度比我们快 %s ！", pad, new Color(255, 100, 100), new String[]{"三倍"});
    }
}
