// Stand-in for Starsector's CombatFleetManagerAPI: one side's ships in a battle, and ships put in mid-battle.
package com.fs.starfarer.api.combat;

import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import org.lwjgl.util.vector.Vector2f;

public interface CombatFleetManagerAPI {
    boolean isSuppressDeploymentMessages();
    void setSuppressDeploymentMessages(boolean suppress);
    ShipAPI spawnFleetMember(FleetMemberAPI member, Vector2f location, float facing, float initialBurnDur);
    ShipAPI spawnShipOrWing(String specId, Vector2f location, float facing, float initialBurnDur, PersonAPI captain);
    void removeDeployed(ShipAPI ship, boolean retreated);
}
