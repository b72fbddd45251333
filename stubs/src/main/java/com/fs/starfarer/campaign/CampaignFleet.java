// Stand-in for the game's campaign fleet: its members, cargo and faction.
package com.fs.starfarer.campaign;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.characters.Person;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.fleet.FleetDataAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.fleet.FleetMember;

import java.util.ArrayList;
import java.util.List;

public class CampaignFleet implements CampaignFleetAPI {
    public final List<FleetMember> members = new ArrayList<>();
    public final Cargo cargo = new Cargo();
    public final String factionId;
    public boolean syncNeeded;
    /** the person who commands the fleet: for the player fleet, the player */
    public final Person commander = new Person();
    public final Memory memory = new Memory();

    public CampaignFleet(String factionId) {
        this.factionId = factionId;
    }

    private final FleetDataAPI data = new FleetDataAPI() {
        public CampaignFleetAPI getFleet() { return CampaignFleet.this; }
        public List<FleetMemberAPI> getMembersListCopy() { return new ArrayList<>(members); }
        public void setSyncNeeded() { syncNeeded = true; }
        public void addFleetMember(FleetMemberAPI m) { addMember((FleetMember) m); }
        public void removeFleetMember(FleetMemberAPI m) {
            members.remove(m);
            ((FleetMember) m).fleetData = null;
        }
        public void syncIfNeeded() { syncNeeded = false; }
        public PersonAPI getCommander() { return commander; }
    };

    public void addMember(FleetMember m) {
        members.add(m);
        m.fleetData = data;
    }

    public FactionAPI getFaction() { return () -> factionId; }
    public FleetDataAPI getFleetData() { return data; }
    public CargoAPI getCargo() { return cargo; }
    public MemoryAPI getMemoryWithoutUpdate() { return memory; }
    public boolean isPlayerFleet() { return Global.getSector() != null && Global.getSector().getPlayerFleet() == this; }
}
