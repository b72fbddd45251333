// Stand-in for Starsector's CharacterCreationData: what the new-game dialog collects for the new sector.
package com.fs.starfarer.api.characters;

import com.fs.starfarer.api.Script;
import com.fs.starfarer.api.fleet.FleetMemberType;

import java.util.ArrayList;
import java.util.List;

public class CharacterCreationData {
    /** variant ids of the player's starting fleet */
    public final List<String> startingMembers = new ArrayList<>();
    public final List<Script> scriptsBeforeTimePass = new ArrayList<>();

    public void addStartingFleetMember(String variantId, FleetMemberType type) { startingMembers.add(variantId); }
    public void addScriptBeforeTimePass(Script script) { scriptsBeforeTimePass.add(script); }
}
