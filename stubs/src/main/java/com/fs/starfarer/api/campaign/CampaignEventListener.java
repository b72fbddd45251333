// Stand-in for Starsector's CampaignEventListener: what the sector tells its listeners.
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.combat.EngagementResultAPI;

public interface CampaignEventListener {
    void reportPlayerEngagement(EngagementResultAPI result);
    void reportBattleOccurred(CampaignFleetAPI primaryWinner, BattleAPI battle);
}
