/*
 * Trades the ship system for stronger energy weapons. Before ship creation, energy weapon damage
 * and flux cost are both multiplied by 1.5. After creation, a per-ship listener disables the ship
 * system each time it is advanced.
 */
package data.hullmods;

import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipSystemAPI;
import com.fs.starfarer.api.combat.listeners.AdvanceableListener;
import com.fs.starfarer.api.ui.Alignment;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;

public class Moci_HighEnergyFocus extends BaseHullMod {
    private static final float ENERGY_DAMAGE_BONUS = 0.5f;    // 能量武器伤害 +50%
    private static final float ENERGY_FLUX_MULT = 1.5f;      // 能量武器幅能消耗 +50%

    @Override
    public void applyEffectsBeforeShipCreation(ShipAPI.HullSize hullSize, MutableShipStatsAPI stats, String id) {
        // These multipliers stack with others; a 100-damage shot becomes 150 and a 60-flux shot
        // costs 90.
        stats.getEnergyWeaponDamageMult().modifyMult(id, 1f + ENERGY_DAMAGE_BONUS);
        stats.getEnergyWeaponFluxCostMod().modifyMult(id, ENERGY_FLUX_MULT);
    }

    @Override
    public void applyEffectsAfterShipCreation(ShipAPI ship, String id) {
        // 添加禁用战术系统的脚本
        if (!ship.hasListenerOfClass(HighEnergyFocusScript.class)) {
            // The class check keeps one listener per ship if this method runs again for the same
            // ship.
            ship.addListener(new HighEnergyFocusScript(ship));
        }
    }

    // 高能聚焦脚本
    public static class HighEnergyFocusScript implements AdvanceableListener {
        private final ShipAPI ship;

        public HighEnergyFocusScript(ShipAPI ship) {
            this.ship = ship;
        }

        @Override
        public void advance(float amount) {
            if (ship == null) return;

            // Disabling is repeated on every advance, so anything that re-enables the system is
            // overridden on the next frame; ships without a system are left alone.
            ShipSystemAPI system = ship.getSystem();
            if (system != null) {
                ship.setShipSystemDisabled(true); // 禁用系统
            }
        }
    }

    @Override
    public void addPostDescriptionSection(TooltipMakerAPI tooltip, ShipAPI.HullSize hullSize, ShipAPI ship, float width, boolean isForModSpec) {
        float pad = 8f;
        float opad = 5f;
        Color h = Misc.getHighlightColor();  // 高亮色
        Color bad = Misc.getNegativeHighlightColor();  // 负面高亮色

        // 将禁用的战术系统
        tooltip.addSectionHeading("将禁用舰船的战术系统", 
                                new Color(255, 150, 150, 255),  // 淡红色文字
                                new Color(200, 0, 0, 150),         // 深红色背景
                                Alignment.MID, opad);
        // The percentages here are plain text repeating the constants, so change them together.
        tooltip.addPara(" - 提高能量武器 %s 的伤害", pad, h, "50%");
        tooltip.addPara(" - 提高能量武器 %s 的幅能消耗", pad, bad, "50%");
        tooltip.addPara(" - %s ", pad, bad, "禁用舰船的战术系统");
    }
}
