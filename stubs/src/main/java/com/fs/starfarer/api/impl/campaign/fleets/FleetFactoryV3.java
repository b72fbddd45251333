// Stand-in for Starsector's FleetFactoryV3: makes a faction's fleet from the hulls it knows, up to the combat points asked for.
package com.fs.starfarer.api.impl.campaign.fleets;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.util.WeightedRandomPicker;
import com.fs.starfarer.campaign.CampaignFleet;
import com.fs.starfarer.campaign.Faction;
import com.fs.starfarer.fleet.FleetMember;
import com.fs.starfarer.settings.Settings;

public class FleetFactoryV3 {
    /** Each ship costs its deployment points (at least 1); ships are added until the fleet has the combat points. Null when the faction knows no hulls. */
    public static CampaignFleetAPI createFleet(FleetParamsV3 params) {
        Faction faction = (Faction) Global.getSector().getFaction(params.factionId);
        if (faction == null || faction.knownHulls.isEmpty()) return null;
        WeightedRandomPicker<String> hulls = new WeightedRandomPicker<>();
        for (String h : faction.knownHulls) hulls.add(h);
        CampaignFleet fleet = new CampaignFleet(params.factionId);
        fleet.name = faction.getDisplayName() + " " + params.fleetType;
        fleet.fleetType = params.fleetType;
        float pts = 0;
        while (pts < params.combatPts && fleet.members.size() < 100) {
            FleetMember m = new FleetMember(((Settings) Global.getSettings()).getVariant(hulls.pick()));
            pts += Math.max(1f, m.getHullSpec().getSuppliesToRecover());
            fleet.addMember(m);
        }
        return fleet;
    }
}
