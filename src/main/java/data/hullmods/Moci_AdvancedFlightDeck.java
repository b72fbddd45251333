/*
 * Adds two flat fighter bays and multiplies the replacement_rate_decrease_mult stat by zero, so
 * any replacement-rate decrease scaled by it becomes zero. The tooltip shows the bay count taken
 * from EXTRA_BAYS.
 */
package data.hullmods;

import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;

public class Moci_AdvancedFlightDeck extends BaseHullMod {
	
	// 增加额外的舰载机甲板数量
	private static final float EXTRA_BAYS = 2f;
	
	@Override
	public void applyEffectsBeforeShipCreation(ShipAPI.HullSize hullSize, MutableShipStatsAPI stats, String id) {
		// 1. 增加 2 个舰载机甲板
		stats.getNumFighterBays().modifyFlat(id, EXTRA_BAYS);
		
		// 2. 整备率下降倍率设为 0 (即整备率不会下降)
		stats.getDynamic().getStat("replacement_rate_decrease_mult").modifyMult(id, 0f);
	}
	
	@Override
	public void addPostDescriptionSection(TooltipMakerAPI tooltip, ShipAPI.HullSize hullSize, ShipAPI ship, float width, boolean isForModSpec) {
		// 高亮颜色
		Color h = Misc.getHighlightColor();
		
		// 描述增加的数量
		tooltip.addPara("获得 %s 个额外的战机甲板。", 10f, h, (int)EXTRA_BAYS + "");
		
		// Static text that, unlike the bay count, is not derived from a field.
		tooltip.addPara("战机遭到损坏时的整备率不会下降。", 10f);
	}
}
