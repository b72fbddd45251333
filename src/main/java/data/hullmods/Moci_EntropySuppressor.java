/*
 * Makes disabled weapons and engines repair almost instantly, in exchange for 20% less armor and
 * flux capacity, and shows these three effects in the tooltip.
 */
package data.hullmods;

import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipAPI.HullSize;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;

public class Moci_EntropySuppressor extends BaseHullMod {
    
    /**
     * Used as the fraction taken off repair time: 1 - 0.99 leaves a 0.01 multiplier, so a
     * 20-second repair takes 0.2 seconds.
     */
    private static final float WEAPON_RECOVERY_BONUS = 0.99f;
    private static final float ENGINE_RECOVERY_BONUS = 0.99f;
    /**
     * These are plain multipliers, so 1000 armor becomes 800.
     */
    private static final float ARMOR_MULT = 0.8f; // 降低20%护甲值
    private static final float FLUX_CAPACITY_MULT = 0.8f; // 降低20%辐能值
    
    @Override
    public void applyEffectsBeforeShipCreation(HullSize hullSize, MutableShipStatsAPI stats, String id) {
        // 实现修复功能
        stats.getCombatWeaponRepairTimeMult().modifyMult(id, 1 - WEAPON_RECOVERY_BONUS);
        stats.getCombatEngineRepairTimeMult().modifyMult(id, 1 - ENGINE_RECOVERY_BONUS);
        
        // 实现护甲值降低
        stats.getArmorBonus().modifyMult(id, ARMOR_MULT);
        
        // 实现辐能值降低
        stats.getFluxCapacity().modifyMult(id, FLUX_CAPACITY_MULT);
    }

    
    @Override
    public void addPostDescriptionSection(TooltipMakerAPI tooltip, HullSize hullSize, ShipAPI ship, float width, boolean isForModSpec) {
        float pad = 3f;
        Color h = Misc.getHighlightColor();
        Color bad = Misc.getNegativeHighlightColor();
        
        tooltip.addPara(" - %s 下线的武器和引擎", pad, h, "瞬间修复");
        tooltip.addPara(" - 降低舰船 %s 的护甲值", pad, bad, "20%");
        tooltip.addPara(" - 降低舰船 %s 的最大辐能", pad, bad, "20%");
    }
}
