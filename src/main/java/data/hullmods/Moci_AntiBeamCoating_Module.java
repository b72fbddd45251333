/*
 * Multiplies beam damage taken on hull and on shields by 0.5, multiplies corona_resistance by zero
 * and multiplies the vent rate by zero.
 */
package data.hullmods;

import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.impl.hullmods.BaseLogisticsHullMod;

/**
 * 实验型模块化抗光束涂层：
 * - 光束伤害减伤50%，光束对护盾伤害减伤50%
 * - 免疫日冕效果
 * - 禁止使用强制排幅
 */
public class Moci_AntiBeamCoating_Module extends BaseLogisticsHullMod {
	
	public static float CORONA_EFFECT_REDUCE_MULT  = 0f;
	public static float BEAM_DAMAGE_MULT           = 0.5f;
	
	public void applyEffectsBeforeShipCreation(ShipAPI.HullSize hullSize, MutableShipStatsAPI stats, String id) {
		
		stats.getBeamDamageTakenMult().modifyMult(id, 1f - BEAM_DAMAGE_MULT);
		stats.getBeamShieldDamageTakenMult().modifyMult(id, 1f - BEAM_DAMAGE_MULT);
		
		// 日冕效果倍率设为 0
		stats.getDynamic().getStat("corona_resistance").modifyMult(id, CORONA_EFFECT_REDUCE_MULT);
		
		// 禁用强制排幅
		stats.getVentRateMult().modifyMult(id, 0f);
	}
	
	public String getDescriptionParam(int index, ShipAPI.HullSize hullSize) {
		// Shows the share of corona effect removed: (1 - 0) * 100 rounds to 100%, while index 1
		// rounds 0.5 * 100 to 50%.
		if (index == 0) return "" + Math.round((1f - CORONA_EFFECT_REDUCE_MULT) * 100f) + "%";
		if (index == 1) return "" + Math.round(BEAM_DAMAGE_MULT * 100f) + "%";
		// Text only; the effect itself comes from the zero vent multiplier above.
		if (index == 2) return "禁用强制排幅";
		return null;
	}
}
