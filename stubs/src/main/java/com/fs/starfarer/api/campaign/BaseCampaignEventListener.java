// Stand-in for Starsector's BaseCampaignEventListener: a listener that ignores every event; made with permaRegister, it joins the sector's listeners.
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.EngagementResultAPI;

public class BaseCampaignEventListener implements CampaignEventListener {
    public BaseCampaignEventListener(boolean permaRegister) {
        if (permaRegister && Global.getSector() != null) Global.getSector().addListener(this);
    }

    public void reportPlayerEngagement(EngagementResultAPI result) {}
    public void reportBattleOccurred(CampaignFleetAPI primaryWinner, BattleAPI battle) {}
}
