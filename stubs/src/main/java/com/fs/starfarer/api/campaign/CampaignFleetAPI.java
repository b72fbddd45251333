// Stand-in for Starsector's CampaignFleetAPI: a fleet in the sector.
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.fleet.FleetDataAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;

public interface CampaignFleetAPI extends SectorEntityToken {
    FleetDataAPI getFleetData();
    CargoAPI getCargo();
    MemoryAPI getMemoryWithoutUpdate();
    boolean isPlayerFleet();
    boolean isEmpty();
    void forceSync();
    void addAssignment(FleetAssignment assignment, SectorEntityToken target, float maxDurationInDays, String actionText);
    void setAI(CampaignFleetAIAPI ai);
    void setNullAIActionText(String text);
    void addDropRandom(String group, int chances);
    void addScript(EveryFrameScript script);
    void despawn();
}
