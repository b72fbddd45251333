// Stand-in for Starsector's DeployedFleetMemberAPI: a fleet member that was deployed in a fight.
package com.fs.starfarer.api.combat;

import com.fs.starfarer.api.fleet.FleetMemberAPI;

public interface DeployedFleetMemberAPI {
    FleetMemberAPI getMember();
}
