// Stand-in for Starsector's BattleAPI: the fleets on each side of a battle.
package com.fs.starfarer.api.campaign;

import java.util.List;

public interface BattleAPI {
    boolean isPlayerInvolved();
    List<CampaignFleetAPI> getPlayerSide();
    List<CampaignFleetAPI> getBothSides();
}
