/*
 * Zeroes the fighter_crew_loss_mult stat. For each fighter the ship spawns, it builds a new
 * gamma_core person and sets it as the fighter's captain. The person takes its faction from the
 * owning fleet when the whole chain from ship to faction is present, and otherwise from player. It
 * gets a fixed level, three skills at level 2, a reckless personality, and a rank with no post.
 */
package data.hullmods;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.impl.campaign.ids.Ranks;

public class Moci_AutoFighter extends BaseHullMod {
	
	// 效果 1: 舰载机无乘员损失
	@Override
	public void applyEffectsBeforeShipCreation(ShipAPI.HullSize hullSize, MutableShipStatsAPI stats, String id) {
		stats.getDynamic().getStat("fighter_crew_loss_mult").modifyMult(id, 0f);
	}
	
	@Override
	public void applyEffectsToFighterSpawnedByShip(ShipAPI fighter, ShipAPI ship, String id) {
		
		// 1. 基础配置
		String aiCoreId = "gamma_core";
		// A new person is created per spawned fighter, so fighters never share a captain object.
		PersonAPI aiCore = Global.getFactory().createPerson();
		
		// 2. 阵营安全获取 (逐级判空，默认玩家阵营)
		String factionId = "player";
		// Any null link in the chain falls back to player, for example a ship with no fleet
		// member.
		if (ship != null && ship.getFleetMember() != null && 
			ship.getFleetMember().getFleetData() != null && 
			ship.getFleetMember().getFleetData().getFleet() != null &&
			ship.getFleetMember().getFleetData().getFleet().getFaction() != null) {
			factionId = ship.getFleetMember().getFleetData().getFleet().getFaction().getId();
		}
		aiCore.setFaction(factionId);
		
		// 3. CORE
		aiCore.setAICoreId(aiCoreId);
		
		// 立绘
		aiCore.setPortraitSprite("graphics/portraits/portrait_ai1b.png");
		
		// 等级与技能 (直接设，不掷骰子)
		aiCore.getStats().setLevel(3);
		aiCore.getStats().setSkillLevel("target_analysis", 2);
		aiCore.getStats().setSkillLevel("helmsmanship", 2);
		aiCore.getStats().setSkillLevel("combat_endurance", 2);
		
		aiCore.setPersonality("reckless");
		aiCore.setRankId(Ranks.SPACE_CAPTAIN);
		aiCore.setPostId((String) null);
		
		// 应用
		fighter.setCaptain(aiCore);
		
		// 特殊技能处理
		if (aiCore.getStats().hasSkill("missile_specialization")) {
			for (WeaponAPI w : fighter.getAllWeapons()) {
				if (w.getType() == WeaponAPI.WeaponType.MISSILE) {
					w.resetAmmo();
				}
			}
		}
	}
	
	@Override
	public String getDescriptionParam(int index, ShipAPI.HullSize hullSize) {
		// Display text only; the core id used above is set separately.
		if (index == 0) return "全自动AI舰载机";
		if (index == 1) return "Gamma"; 
		return null;
	}
}
