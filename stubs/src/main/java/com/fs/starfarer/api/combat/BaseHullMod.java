// Stand-in for Starsector's BaseHullMod: a hullmod that does nothing until a method is overridden.
package com.fs.starfarer.api.combat;

import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.loading.HullModSpecAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.loading.Variant;
import java.awt.Color;

public class BaseHullMod implements HullModEffect {

    protected HullModSpecAPI spec;

    public void init(HullModSpecAPI spec) { this.spec = spec; }
    public void applyEffectsBeforeShipCreation(ShipAPI.HullSize hullSize, MutableShipStatsAPI stats, String id) {}
    public void applyEffectsAfterShipCreation(ShipAPI ship, String id) {}
    public void applyEffectsToFighterSpawnedByShip(ShipAPI fighter, ShipAPI ship, String id) {}
    public void advanceInCombat(ShipAPI ship, float amount) {}
    public void advanceInCampaign(FleetMemberAPI member, float amount) {}
    public boolean isApplicableToShip(ShipAPI ship) { return true; }
    public String getUnapplicableReason(ShipAPI ship) { return null; }
    public boolean showInRefitScreenModPickerFor(ShipAPI ship) { return true; }
    public boolean affectsOPCosts() { return false; }
    public String getDescriptionParam(int index, ShipAPI.HullSize hullSize) { return null; }
    public String getDescriptionParam(int index, ShipAPI.HullSize hullSize, ShipAPI ship) { return getDescriptionParam(index, hullSize); }
    public String getDescriptionParam(int index, MutableShipStatsAPI stats, String hullId) { return null; }
    public String getSModDescriptionParam(int index, ShipAPI.HullSize hullSize) { return null; }
    public boolean shouldAddDescriptionToTooltip(ShipAPI.HullSize hullSize, ShipAPI ship, boolean isForModSpec) { return true; }
    public void addPostDescriptionSection(TooltipMakerAPI tooltip, ShipAPI.HullSize hullSize, ShipAPI ship, float width, boolean isForModSpec) {}
    public float getTooltipWidth() { return 369f; }
    public int getDisplaySortOrder() { return 100; }
    public int getDisplayCategoryIndex() { return -1; }
    /** null: the default colours */
    public Color getBorderColor() { return null; }
    public Color getNameColor() { return null; }

    /** The hullmod is built in as an s-mod on this variant. */
    public boolean isSMod(MutableShipStatsAPI stats) {
        return stats != null && stats.getVariant() != null && spec != null && ((Variant) stats.getVariant()).sMods.contains(spec.getId());
    }
}
