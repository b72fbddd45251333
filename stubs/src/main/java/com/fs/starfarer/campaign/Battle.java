// Stand-in for the game's campaign battle: when a fight started from the sector ends, who won and who was deployed, told to the sector's listeners; the loot of a beaten fleet.
package com.fs.starfarer.campaign;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.BattleAPI;
import com.fs.starfarer.api.campaign.CampaignEventListener;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.combat.DeployedFleetMemberAPI;
import com.fs.starfarer.api.combat.EngagementResultAPI;
import com.fs.starfarer.api.combat.EngagementResultForFleetAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.combat.CombatEngine;
import com.fs.starfarer.combat.entities.Ship;
import com.fs.starfarer.fleet.FleetMember;
import com.fs.starfarer.settings.CampaignSpecs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class Battle implements BattleAPI {
    public final CampaignFleet player, enemy;
    public final boolean playerWon;
    public final List<DeployedFleetMemberAPI> playerDeployed = new ArrayList<>(), enemyDeployed = new ArrayList<>();

    /**
     * The player's side is the player fleet, with its members that are in the battle; the other side is the sector fleet the player fought, or else a fleet of the enemy ships.
     * The player won when no enemy ship (fighters aside) is left alive.
     */
    public Battle(CombatEngine engine, CampaignFleet against) {
        player = (CampaignFleet) Global.getSector().getPlayerFleet();
        enemy = against != null ? against : new CampaignFleet("pirates");
        if (against == null) enemy.name = "the enemy";
        boolean enemyAlive = false;
        for (ShipAPI s : engine.ships) {
            FleetMember m = ((Ship) s).member;
            if (s.getOwner() == 0 && player.members.contains(m)) playerDeployed.add(() -> m);
            if (s.getOwner() == 1 && !s.isFighter()) {
                if (against == null) enemy.addMember(m);
                enemyDeployed.add(() -> m);
                enemyAlive |= s.isAlive();
            }
        }
        playerWon = !enemyAlive;
    }

    public boolean isPlayerInvolved() { return true; }
    public List<CampaignFleetAPI> getPlayerSide() { return new ArrayList<>(Arrays.asList(player)); }
    public List<CampaignFleetAPI> getBothSides() { return new ArrayList<>(Arrays.asList(player, enemy)); }

    private EngagementResultForFleetAPI result(CampaignFleet fleet, List<DeployedFleetMemberAPI> deployed) {
        return new EngagementResultForFleetAPI() {
            public CampaignFleetAPI getFleet() { return fleet; }
            public List<DeployedFleetMemberAPI> getAllEverDeployedCopy() { return new ArrayList<>(deployed); }
        };
    }

    /** Each listener hears of the engagement, then of the battle. */
    public void tellListeners() {
        EngagementResultForFleetAPI p = result(player, playerDeployed), e = result(enemy, enemyDeployed);
        EngagementResultAPI r = new EngagementResultAPI() {
            public boolean didPlayerWin() { return playerWon; }
            public EngagementResultForFleetAPI getWinnerResult() { return playerWon ? p : e; }
            public EngagementResultForFleetAPI getLoserResult() { return playerWon ? e : p; }
            public BattleAPI getBattle() { return Battle.this; }
        };
        Sector sector = (Sector) Global.getSector();
        for (CampaignEventListener l : new ArrayList<>(sector.listeners)) l.reportPlayerEngagement(r);
        for (CampaignEventListener l : new ArrayList<>(sector.listeners)) l.reportBattleOccurred(playerWon ? player : enemy, this);
    }

    /** When the player won, each random drop of the beaten fleet picks from its group (in the data; a group it lacks gives nothing) once a chance; the picks go to the player's cargo. */
    public Map<String, Integer> loot() {
        Map<String, Integer> got = new LinkedHashMap<>();
        Random random = new Random();
        for (Map.Entry<String, Integer> drop : enemy.drops.entrySet()) {
            List<String> group = CampaignSpecs.get().dropGroups.get(drop.getKey());
            for (int i = 0; playerWon && group != null && i < drop.getValue(); i++) got.merge(group.get(random.nextInt(group.size())), 1, Integer::sum);
        }
        for (Map.Entry<String, Integer> g : got.entrySet()) player.cargo.addCommodity(g.getKey(), g.getValue());
        return got;
    }
}
