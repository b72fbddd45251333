// Stand-in for the game's factory: makes people and fleet members.
package com.fs.starfarer.characters;

import com.fs.starfarer.api.FactoryAPI;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.fleet.FleetMemberType;
import com.fs.starfarer.fleet.FleetMember;
import com.fs.starfarer.settings.Settings;

public class Factory implements FactoryAPI {
    /** A fleet member from a variant or hull id. */
    public FleetMemberAPI createFleetMember(FleetMemberType type, String variantOrWingId) {
        return new FleetMember(((Settings) Global.getSettings()).getVariant(variantOrWingId));
    }

    public PersonAPI createPerson() {
        return new Person();
    }

    public com.fs.starfarer.api.campaign.CargoAPI createCargo(boolean unlimitedStacks) {
        return new com.fs.starfarer.campaign.Cargo();
    }
}
