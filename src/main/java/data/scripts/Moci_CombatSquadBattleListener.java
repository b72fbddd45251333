/*
 * After each engagement the player won, gathers the officers captaining deployed ships that carry
 * the squad hullmod and already have a squad. Each such squad then gets one battle-victory
 * experience event in persistent storage.
 */
package data.scripts;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.BaseCampaignEventListener;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.combat.DeployedFleetMemberAPI;
import com.fs.starfarer.api.combat.EngagementResultAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;

import data.hullmods.Moci_PilotManager;
import data.hullmods.Moci_PilotTraining;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * CombatSquad经验系统：战斗监听器
 * 玩家舰队获胜时，为参战的CombatSquad队长机所属编队的机师发放战斗胜利经验（持久存储）
 */
public class Moci_CombatSquadBattleListener extends BaseCampaignEventListener {

    public Moci_CombatSquadBattleListener() {
        super(false); // 由插件手动注册到扇区
    }

    @Override
    public void reportPlayerEngagement(EngagementResultAPI result) {
        if (result == null || !result.didPlayerWin()) return;

        // 收集参战的队长机军官（同一军官只计一次）
        Set<String> commanders = new LinkedHashSet<>();
        // Since the player won, the winner result is the player's side, and every ship ever
        // deployed in the engagement is considered.
        for (DeployedFleetMemberAPI deployed : result.getWinnerResult().getAllEverDeployedCopy()) {
            FleetMemberAPI member = deployed.getMember();
            if (member == null || !member.getVariant().getHullMods().contains("Moci_CombatSquad")) continue;
            PersonAPI captain = member.getCaptain();
            if (captain == null || captain.isDefault()) continue;
            // The size check uses persistent data while a sector exists, so officers whose squads
            // have no created pilots are skipped.
            if (Moci_PilotManager.getSquadSize(captain.getId()) <= 0) continue;
            // The set holds each officer once and keeps deployment order, so a squad gets a single
            // event.
            commanders.add(captain.getId());
        }

        // 发放战斗胜利经验
        for (String commanderId : commanders) {
            // Awards the victory event at a multiplier of 1 into persistent storage.
            Moci_PilotTraining.processSquadExperienceEvent(commanderId, Moci_PilotTraining.ExperienceEvent.BATTLE_VICTORY, 1f, true);
            Global.getLogger(this.getClass()).info("【CombatSquad经验】编队 " + commanderId + " 获得战斗胜利经验");
        }
    }
}
