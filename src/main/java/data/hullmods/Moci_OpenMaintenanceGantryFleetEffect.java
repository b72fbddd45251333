/*
 * Applies repair-time, CR-recovery and supply-use bonuses that scale with how many non-mothballed
 * ships in the player's fleet carry Moci_open_maintenance_gantry. The count is capped at three,
 * and the per-ship amounts come from Moci_OpenMaintenanceGantry. Ships outside the player fleet
 * get no bonus, and after ship creation this effect mod is stripped from any ship whose fleet
 * member id is absent from the player fleet.
 */
package data.hullmods;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipAPI.HullSize;
import com.fs.starfarer.api.fleet.FleetMemberAPI;

import org.apache.log4j.Logger;

public class Moci_OpenMaintenanceGantryFleetEffect extends BaseHullMod {
	
	private static final Logger log = Global.getLogger(Moci_OpenMaintenanceGantryFleetEffect.class);
	
	public static final int MAX_FLEET_GANTRY = 3;
	
	@Override
	public void applyEffectsBeforeShipCreation(HullSize hullSize, MutableShipStatsAPI stats, String id) {
		
		FleetMemberAPI ship = stats.getFleetMember();
		// A missing member, fleet data or fleet, or a non-player fleet, ends the method before any
		// stat is modified.
		if (ship != null && ship.getFleetData() != null && ship.getFleetData().getFleet() != null) {
			if (!isPlayerFleet(ship.getFleetData().getFleet())){
				return;
			}
		}else {
			return;
		}
		// 统计舰队中装有该船插且未封存的舰船数量
		int gantryCount = countActiveGantries(ship.getFleetData().getFleet());
		
		// 限制最大为3艘
		gantryCount = Math.min(gantryCount, MAX_FLEET_GANTRY);
		
		// 计算总加成
		float fleetRepairBonus = Moci_OpenMaintenanceGantry.REPAIR_BONUS * gantryCount;

		// Example with four gantry ships: the count caps at 3, giving repair 0.6, CR 0.6 and
		// supply 0.3.
		float fleetCRBonus = Moci_OpenMaintenanceGantry.CR_RECOVERY_BONUS * gantryCount;

		float fleetSupplyBonus = Moci_OpenMaintenanceGantry.SUPPLY_REDUCTION * gantryCount;

		
		// 确保不超过边界
		fleetRepairBonus = Math.min(fleetRepairBonus, 0.60f);
		
		// These clamps hold the totals at 0.6, 0.6 and 0.3 even if the per-ship constants are
		// raised.
		fleetCRBonus = Math.min(fleetCRBonus, 0.60f);

		fleetSupplyBonus = Math.min(fleetSupplyBonus, 0.30f);


		// At the cap, engine and weapon repair times are multiplied by 0.4.
		stats.getCombatEngineRepairTimeMult().modifyMult(id, 1f - fleetRepairBonus);
		stats.getCombatWeaponRepairTimeMult().modifyMult(id, 1f - fleetRepairBonus);

		// A percent modifier, so 0.6 becomes +60% base CR recovery per day.
		stats.getBaseCRRecoveryRatePercentPerDay().modifyPercent(id, fleetCRBonus*100);

		// At the cap, monthly supply use is multiplied by 0.7.
		stats.getSuppliesPerMonth().modifyMult(id, 1f - fleetSupplyBonus);
	}
	
	@Override
	public void applyEffectsAfterShipCreation(ShipAPI ship, String id) {
		
		if (ship != null && ship.getFleetMemberId() != null){
			// 检查这个单位是否在玩家舰队中
			boolean inPlayerFleet = false;
			// Membership is checked by comparing member ids against a copy of the player fleet's
			// member list.
			CampaignFleetAPI playerFleet = Global.getSector().getPlayerFleet();
			if (playerFleet != null && playerFleet.getFleetData() != null) {
				for (FleetMemberAPI member : playerFleet.getFleetData().getMembersListCopy()) {
					if (member.getId().equals(ship.getFleetMemberId())) {
						inPlayerFleet = true;
						break;
					}
				}
			}
			// 如果不在玩家舰队中，移除船插
			if (!inPlayerFleet && ship.getVariant() != null) {
				// Both removal calls are made, so the mod is cleared whether it was installed as a
				// permanent mod or a regular one.
				ship.getVariant().removePermaMod("Moci_open_maintenance_gantry_fleet_effect");
				ship.getVariant().removeMod("Moci_open_maintenance_gantry_fleet_effect");
			}
		}

	}
	
	private int countActiveGantries(CampaignFleetAPI fleet) {
		if (fleet == null) return 0;
		
		int count = 0;
		// 遍历舰队成员
		for (FleetMemberAPI member : fleet.getFleetData().getMembersListCopy()) {
			// 跳过被封存的舰船
			if (member.isMothballed()) {
				// Mothballed ships add nothing to the count even if they carry the mod.
				continue;
			}
			
			// 检查舰船是否有该船插
			if (member.getVariant() != null && 
				member.getVariant().hasHullMod("Moci_open_maintenance_gantry")) {
				count++;
			}
		}
		
		return count;
	}
	
	private boolean isPlayerFleet(CampaignFleetAPI fleet) {
		// Null-safe: a null fleet counts as not the player's.
		return fleet != null && fleet.equals(Global.getSector().getPlayerFleet());
	}
}
