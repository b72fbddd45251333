/*
 * Raises the OP cost of every fighter wing on a ship carrying this mod to at least 5, by
 * registering itself as a fighter OP cost listener. The fleet-wide repair, CR and supply
 * percentages are only constants and tooltip text here. Moci_OpenMaintenanceGantryFleetEffect
 * reads them and applies the stat changes.
 */
package data.hullmods;

import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipAPI.HullSize;
import com.fs.starfarer.api.combat.listeners.FighterOPCostModifier;
import com.fs.starfarer.api.loading.FighterWingSpecAPI;
import com.fs.starfarer.api.ui.Alignment;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;

public class Moci_OpenMaintenanceGantry extends BaseHullMod implements FighterOPCostModifier {
	
	//修复速度提升
	public static final float REPAIR_BONUS = 0.20f;
	
	//CR每日恢复提升
	public static final float CR_RECOVERY_BONUS = 0.20f;

	// 舰队补给消耗降低
	public static final float SUPPLY_REDUCTION = 0.10f;
	//op提升
	private static final int FIGHTER_OP_INCREASE = 5;
	
	/**
	 * Tells the game this mod changes OP costs, so costs are recomputed with the listener below.
	 */
	@Override
	public boolean affectsOPCosts() {
		return true;
	}
	@Override
    public void applyEffectsBeforeShipCreation(HullSize hullSize, MutableShipStatsAPI stats, String id) {
        // Registers this same instance on the ship's stats so getFighterOPCost is consulted.
        stats.addListener(this);
    }

	// 添加OP
    public int getFighterOPCost(MutableShipStatsAPI stats, FighterWingSpecAPI fighter, int currCost) {

		// For costs 1–4 each branch adds 5 minus the cost, landing on exactly 5; for example, 2
		// becomes 2+3. Costs of 0 or less get a flat +5, so 0 becomes 5 and -1 becomes 4. Costs of
		// 5 and up are unchanged.
		if (currCost <= 0){
			return currCost + FIGHTER_OP_INCREASE;
		} else if (currCost == 1){
			return currCost + (FIGHTER_OP_INCREASE - 1);
		} else if (currCost == 2){
			return currCost + (FIGHTER_OP_INCREASE - 2);
		} else if (currCost == 3){
			return currCost + (FIGHTER_OP_INCREASE - 3);
		} else if (currCost == 4){
			return currCost + (FIGHTER_OP_INCREASE - 4);
		}else {
			return currCost;
		}

    }
	
	@Override
	public String getDescriptionParam(int index, HullSize hullSize) {
		// Literal strings matching REPAIR_BONUS, CR_RECOVERY_BONUS, SUPPLY_REDUCTION and
		// FIGHTER_OP_INCREASE. They are not derived from those constants.
		if (index == 0) return "20%";
		if (index == 1) return "20%";
		if (index == 2) return "10%";
		if (index == 3) return "5";
		return null;
	}
	
	@Override
	public void addPostDescriptionSection(TooltipMakerAPI tooltip, HullSize hullSize, ShipAPI ship, float width, boolean isForModSpec) {
		
		float pad = 3f;
        float opad = 10f;
        Color h = Misc.getHighlightColor();
		Color good = Misc.getPositiveHighlightColor();
		Color bad = Misc.getNegativeHighlightColor();
		
		// 标题
        tooltip.addSectionHeading("该效果有最高上限", Alignment.MID, opad);
		
		// 描述
		tooltip.addPara("舰队中每拥有一艘拥有该船插的舰船，提高舰队 %s 的维修速度 %s 的CR恢复速率，降低舰队 %s 的补给消耗，但搭载舰载机最低会消耗 %s 点OP。", pad, 
            new Color[]{good, good, good, bad}, "20%", "20%", "10%", "5");
			
		// 叠加上限
		tooltip.addPara("该效果最高能够叠加 %s 次。", pad, h, "3");
    }
}
