// Stand-in for Starsector's FactoryAPI: makes people and other game objects.
package com.fs.starfarer.api;

import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.fleet.FleetMemberType;
import com.fs.starfarer.api.fleet.FleetMemberAPI;

public interface FactoryAPI {
    PersonAPI createPerson();
    FleetMemberAPI createFleetMember(FleetMemberType type, String variantOrWingId);
    com.fs.starfarer.api.campaign.CargoAPI createCargo(boolean unlimitedStacks);
}
