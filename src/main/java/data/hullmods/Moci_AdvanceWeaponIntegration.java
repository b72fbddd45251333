/*
 * Registers the hull mod itself as an OP-cost listener, then clamps costs. Large weapons and every
 * fighter wing costing more than OP_CAP are charged OP_CAP, and all others keep their current
 * cost.
 */
package data.hullmods;

import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.combat.listeners.FighterOPCostModifier;
import com.fs.starfarer.api.combat.listeners.WeaponOPCostModifier;
import com.fs.starfarer.api.loading.FighterWingSpecAPI;
import com.fs.starfarer.api.loading.WeaponSpecAPI;

public class Moci_AdvanceWeaponIntegration extends BaseHullMod implements WeaponOPCostModifier, FighterOPCostModifier {
	
	private static final float OP_CAP = 20;
	
	@Override
	public void applyEffectsBeforeShipCreation(ShipAPI.HullSize hullSize, MutableShipStatsAPI stats, String id) {
		// Without this registration neither cost method below is consulted for the ship.
		stats.addListener(this);
	}
	
	// 修改大型武器(LARGE)的OP消耗上限
	@Override
	public int getWeaponOPCost(MutableShipStatsAPI stats, WeaponSpecAPI weapon, int currCost) {
		// 检查是否为大型武器
		if (weapon.getSize() == WeaponAPI.WeaponSize.LARGE) {
			// 如果当前OP消耗大于上限，则限制为20
			if (currCost > OP_CAP) {
				// Example: a large weapon costing 28 is charged 20, one costing 16 returns 16
				// unchanged, and medium or small weapons are never clamped.
				return (int)OP_CAP;
			}
		}
		return currCost;
	}
	
	// 修改所有舰载机的OP消耗上限
	@Override
	public int getFighterOPCost(MutableShipStatsAPI stats, FighterWingSpecAPI fighter, int currCost) {
		// 检查当前OP消耗是否大于上限
		if (currCost > OP_CAP) {
			return (int)OP_CAP;
		}
		return currCost;
	}
	
	@Override
	public String getDescriptionParam(int index, ShipAPI.HullSize hullSize) {
		switch (index) {
			case 0:
				// Hard-coded to match OP_CAP, so changing the cap does not update this text.
				return "20";
			case 1:
				return "大型武器";
			case 2:
				return "舰载机";
			case 3:
				return "20";
			default:
				return null;
		}
	}
	
	@Override
	public boolean affectsOPCosts() {
		return true;
	}
}
