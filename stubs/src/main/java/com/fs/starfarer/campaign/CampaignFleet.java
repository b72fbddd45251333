// Stand-in for the game's campaign fleet: its members, officers, cargo, faction, assignments, scripts and random drops.
package com.fs.starfarer.campaign;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAIAPI;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.FleetAssignment;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.characters.Person;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.fleet.FleetDataAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.fleet.FleetMember;
import com.fs.starfarer.settings.Settings;

import java.util.ArrayList;
import java.util.List;

public class CampaignFleet extends Entity implements CampaignFleetAPI {
    private static int nextId = 1;

    public final List<FleetMember> members = new ArrayList<>();
    public final List<PersonAPI> officers = new ArrayList<>();
    public final Cargo cargo = new Cargo();
    public boolean syncNeeded;
    /** the person who commands the fleet: for the player fleet, the player */
    public final Person commander = new Person();
    public String fleetType, nullAIActionText;
    public boolean noAI, despawned;
    public final List<Assignment> assignments = new ArrayList<>();
    public final List<EveryFrameScript> scripts = new ArrayList<>();
    /** drop groups and their chances */
    public final java.util.Map<String, Integer> drops = new java.util.LinkedHashMap<>();

    public static class Assignment {
        public final FleetAssignment type;
        public final SectorEntityToken target;
        public float daysLeft;
        public final String text;

        Assignment(FleetAssignment type, SectorEntityToken target, float days, String text) {
            this.type = type;
            this.target = target;
            this.daysLeft = days;
            this.text = text;
        }
    }

    public CampaignFleet(String factionId) {
        super("fleet_" + nextId++, null, factionId);
        name = id;
        cargo.fleetData = data;
    }

    private final FleetDataAPI data = new FleetDataAPI() {
        public CampaignFleetAPI getFleet() { return CampaignFleet.this; }
        public List<FleetMemberAPI> getMembersListCopy() { return new ArrayList<>(members); }
        public void setSyncNeeded() { syncNeeded = true; }
        public void addFleetMember(FleetMemberAPI m) { addMember((FleetMember) m); }

        public FleetMemberAPI addFleetMember(String variantId) {
            FleetMember m = new FleetMember(((Settings) Global.getSettings()).getVariant(variantId));
            addMember(m);
            return m;
        }

        public void removeFleetMember(FleetMemberAPI m) {
            members.remove(m);
            ((FleetMember) m).fleetData = null;
        }
        // Only clears the flag. Nothing is recomputed here, unlike the game, where a sync updates
        // the fleet's data from its members.
        public void syncIfNeeded() { syncNeeded = false; }
        public PersonAPI getCommander() { return commander; }
        public void addOfficer(PersonAPI officer) { officers.add(officer); }
        public List<PersonAPI> getOfficersCopy() { return new ArrayList<>(officers); }
    };

    public void addMember(FleetMember m) {
        members.add(m);
        m.fleetData = data;
    }

    public FleetDataAPI getFleetData() { return data; }
    public CargoAPI getCargo() { return cargo; }
    public boolean isPlayerFleet() { return Global.getSector() != null && Global.getSector().getPlayerFleet() == this; }
    public boolean isEmpty() { return members.isEmpty(); }
    public void forceSync() { syncNeeded = false; }

    public void addAssignment(FleetAssignment assignment, SectorEntityToken target, float maxDurationInDays, String actionText) {
        assignments.add(new Assignment(assignment, target, maxDurationInDays, actionText));
    }

    /** Without an AI the fleet does nothing but its null-AI action. */
    public void setAI(CampaignFleetAIAPI ai) { noAI = ai == null; }
    public void setNullAIActionText(String text) { nullAIActionText = text; }
    public void addDropRandom(String group, int chances) { drops.merge(group, chances, Integer::sum); }
    public void addScript(EveryFrameScript script) { scripts.add(script); }

    public void despawn() {
        if (system != null) system.fleets.remove(this);
        despawned = true;
    }

    /** What the fleet is doing now. */
    public String action() {
        if (!assignments.isEmpty()) return assignments.get(0).type + " " + assignments.get(0).target.getId() + " \"" + assignments.get(0).text + "\""
                + String.format(" (%.1f days left)", assignments.get(0).daysLeft);
        return noAI ? "no AI: " + nullAIActionText : "idle";
    }

    /** Scripts run; the current assignment's time runs down and it ends. */
    public void advance(float amount) {
        Sector.run(scripts, amount);
        // The fleet never moves here; only the first assignment's timer runs down. In the game,
        // the fleet travels and acts on its assignment.
        if (!assignments.isEmpty()) {
            Assignment a = assignments.get(0);
            a.daysLeft -= Global.getSector().getClock().convertToDays(amount);
            if (a.daysLeft <= 0) assignments.remove(0);
        }
    }
}
