// Stand-in for the game's sector: persistent data and the player fleet.
package com.fs.starfarer.campaign;

import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.SectorAPI;

import java.util.LinkedHashMap;
import java.util.Map;

public class Sector implements SectorAPI {
    public final Map<String, Object> persistentData = new LinkedHashMap<>();
    public CampaignFleet playerFleet;

    public Map<String, Object> getPersistentData() { return persistentData; }
    public CampaignFleetAPI getPlayerFleet() { return playerFleet; }
    public FactionAPI getPlayerFaction() { return () -> "player"; }
}
