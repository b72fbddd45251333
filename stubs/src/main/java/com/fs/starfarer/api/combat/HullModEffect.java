// Stand-in for Starsector's HullModEffect: what the game calls on a hullmod's script.
package com.fs.starfarer.api.combat;

import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.loading.HullModSpecAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import java.awt.Color;

public interface HullModEffect {
    void init(HullModSpecAPI spec);
    void applyEffectsBeforeShipCreation(ShipAPI.HullSize hullSize, MutableShipStatsAPI stats, String id);
    void applyEffectsAfterShipCreation(ShipAPI ship, String id);
    void applyEffectsToFighterSpawnedByShip(ShipAPI fighter, ShipAPI ship, String id);
    void advanceInCombat(ShipAPI ship, float amount);
    void advanceInCampaign(FleetMemberAPI member, float amount);
    boolean isApplicableToShip(ShipAPI ship);
    String getUnapplicableReason(ShipAPI ship);
    boolean showInRefitScreenModPickerFor(ShipAPI ship);
    boolean affectsOPCosts();
    String getDescriptionParam(int index, ShipAPI.HullSize hullSize);
    String getDescriptionParam(int index, ShipAPI.HullSize hullSize, ShipAPI ship);
    String getSModDescriptionParam(int index, ShipAPI.HullSize hullSize);
    boolean shouldAddDescriptionToTooltip(ShipAPI.HullSize hullSize, ShipAPI ship, boolean isForModSpec);
    void addPostDescriptionSection(TooltipMakerAPI tooltip, ShipAPI.HullSize hullSize, ShipAPI ship, float width, boolean isForModSpec);
    float getTooltipWidth();
    int getDisplaySortOrder();
    int getDisplayCategoryIndex();
    Color getBorderColor();
    Color getNameColor();
}
