/*
 * Halves beam damage taken by multiplying it by 1 - BEAM_DAMAGE_MULT = 0.5, and multiplies
 * corona_resistance by zero.
 */
package data.hullmods;

import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.impl.hullmods.BaseLogisticsHullMod;

public class Moci_AntiBeamCoating extends BaseLogisticsHullMod {
	
	public static float CORONA_EFFECT_MULT = 0f;
	/**
	 * This is the fraction removed, not the multiplier applied: 0.5 means half the damage is
	 * taken.
	 */
	public static float BEAM_DAMAGE_MULT = 0.5f;
	
	@Override
	public void applyEffectsBeforeShipCreation(ShipAPI.HullSize hullSize, MutableShipStatsAPI stats, String id) {
		isSMod(stats);
		stats.getBeamDamageTakenMult().modifyMult(id, 1f - BEAM_DAMAGE_MULT);
		stats.getDynamic().getStat("corona_resistance").modifyMult(id, CORONA_EFFECT_MULT);
	}
	
	public String getSModDescriptionParam(int index, ShipAPI.HullSize hullSize) {
		return null;
	}
	public String getDescriptionParam(int index, ShipAPI.HullSize hullSize) {
		// Float concatenation yields 50.0%, not 50%, for the default value.
		if (index == 0) return "" + BEAM_DAMAGE_MULT * 100f + "%";
		return null;
	}
	
}
