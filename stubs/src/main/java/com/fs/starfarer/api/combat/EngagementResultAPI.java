// Stand-in for Starsector's EngagementResultAPI: how a fight went for each side.
package com.fs.starfarer.api.combat;

import com.fs.starfarer.api.campaign.BattleAPI;

public interface EngagementResultAPI {
    boolean didPlayerWin();
    EngagementResultForFleetAPI getWinnerResult();
    EngagementResultForFleetAPI getLoserResult();
    BattleAPI getBattle();
}
