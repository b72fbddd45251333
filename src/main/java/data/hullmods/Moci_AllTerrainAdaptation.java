/*
 * Multiplies the corona_resistance stat by zero and adds 250 flat ground support. In combat, every
 * frame, it raises CR to at least the hull fraction and shrinks the missile sprites of
 * non-built-in missile weapons to zero size.
 */
package data.hullmods;

import com.fs.starfarer.api.combat.MissileRenderDataAPI;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.impl.hullmods.BaseLogisticsHullMod;
import com.fs.starfarer.api.loading.WeaponSpecAPI;

public class Moci_AllTerrainAdaptation extends BaseLogisticsHullMod {
	public static float CORONA_EFFECT_MULT = 0f;	// 日冕效果倍率
	public static float GROUND_SUPPORT_BONUS = 250f;	// 地面支援能力增幅
	
	
	public void applyEffectsBeforeShipCreation(ShipAPI.HullSize hullSize, MutableShipStatsAPI stats, String id) {
		stats.getDynamic().getStat("corona_resistance").modifyMult(id, CORONA_EFFECT_MULT);
		stats.getDynamic().getMod("ground_support").modifyFlat(id, GROUND_SUPPORT_BONUS);
	}
	
	public void advanceInCombat(ShipAPI ship, float amount) {
		if (ship == null) return;
		
		// 1. CR 不低于结构完整度
		float hullPercent = ship.getHullLevel();
		// Both values are fractions, so with hull at 0.8 and CR at 0.6 the CR is set to 0.8. CR
		// above the hull level is left alone.
		if (ship.getCurrentCR() < hullPercent) {
			ship.setCurrentCR(hullPercent);
		}
		
		// 2. 隐藏非内置导弹武器的导弹贴图
		hideMissiles(ship);
	}
	
	private void hideMissiles(ShipAPI ship) {
		// Runs every frame, re-applying the zero size to every render entry the weapon reports at
		// that moment.
		for (WeaponAPI weapon : ship.getAllWeapons()) {
			if (isMissileWeapon(weapon)) {
				if (!weapon.getSlot().isBuiltIn()) {
					if (weapon.getMissileRenderData() != null &&
					!weapon.getMissileRenderData().isEmpty()) {
						for (MissileRenderDataAPI renderData : weapon.getMissileRenderData()) {
							if (renderData.getSprite() != null) {
								renderData.getSprite().setSize(0, 0);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Null weapons or specs count as non-missile rather than throwing.
	 */
	private boolean isMissileWeapon(WeaponAPI weapon) {
		if (weapon == null) return false;
		WeaponSpecAPI spec = weapon.getSpec();
		if (spec == null) return false;
		return spec.getType() == WeaponAPI.WeaponType.MISSILE;
	}
	
	public String getDescriptionParam(int index, ShipAPI.HullSize hullSize) {
		if (index == 0) return "" + (int) GROUND_SUPPORT_BONUS;
		if (index == 1) return "战备值(CR)";
		if (index == 2) return "结构完整度";
		if (index == 3) return "导弹武器隐形";
		return null;
	}
	
}
