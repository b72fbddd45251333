// Stand-in for Starsector's FleetDataAPI: a fleet's members.
package com.fs.starfarer.api.fleet;

import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.characters.PersonAPI;

import java.util.List;

public interface FleetDataAPI {
    CampaignFleetAPI getFleet();
    List<FleetMemberAPI> getMembersListCopy();
    void setSyncNeeded();
    void addFleetMember(FleetMemberAPI member);
    FleetMemberAPI addFleetMember(String variantId);
    void addOfficer(PersonAPI officer);
    List<PersonAPI> getOfficersCopy();
    void removeFleetMember(FleetMemberAPI member);
    void syncIfNeeded();
    PersonAPI getCommander();
}
