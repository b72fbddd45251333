// Stand-in for Starsector's SectorAPI: the campaign.
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.campaign.comm.IntelManagerAPI;
import com.fs.starfarer.api.campaign.listeners.ListenerManagerAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.characters.PersonAPI;

import java.util.List;
import java.util.Map;

public interface SectorAPI {
    Map<String, Object> getPersistentData();
    CampaignFleetAPI getPlayerFleet();
    FactionAPI getPlayerFaction();
    PersonAPI getPlayerPerson();
    MemoryAPI getMemoryWithoutUpdate();
    CampaignClockAPI getClock();
    FactionAPI getFaction(String factionId);
    List<FactionAPI> getAllFactions();
    List<StarSystemAPI> getStarSystems();
    StarSystemAPI createStarSystem(String name);
    List<EveryFrameScript> getScripts();
    void addScript(EveryFrameScript script);
    void addListener(CampaignEventListener listener);
    void removeListener(CampaignEventListener listener);
    List<CampaignEventListener> getAllListeners();
    ListenerManagerAPI getListenerManager();
    IntelManagerAPI getIntelManager();
    CampaignUIAPI getCampaignUI();
}
