// Stand-in for the game's fleet member: a variant, its captain and stats, and the fleet it belongs to.
package com.fs.starfarer.fleet;

import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipHullSpecAPI;
import com.fs.starfarer.api.combat.ShipVariantAPI;
import com.fs.starfarer.api.fleet.FleetDataAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.fleet.RepairTrackerAPI;
import com.fs.starfarer.characters.Person;
import com.fs.starfarer.loading.Variant;

public class FleetMember implements FleetMemberAPI {
    private static int nextId = 1;

    public final String id = "member_" + nextId++;
    public Variant variant;
    public PersonAPI captain = new Person("default", true);
    public ShipStats stats;
    public FleetDataAPI fleetData;
    public boolean mothballed;
    public String shipName;
    public float cr = 0.7f;

    public FleetMember(Variant variant) {
        this.variant = variant;
        this.stats = new ShipStats(variant);
        stats.member = this;
        variant.statsForOpCosts = stats;
        shipName = "ISS " + variant.hullSpec.hullName;
    }

    public String getId() { return id; }
    public String getHullId() { return variant.getHullSpec().getHullId(); }
    public PersonAPI getCaptain() { return captain; }
    public ShipVariantAPI getVariant() { return variant; }
    public MutableShipStatsAPI getStats() { return stats; }
    public FleetDataAPI getFleetData() { return fleetData; }
    public boolean isMothballed() { return mothballed; }
    public ShipHullSpecAPI getHullSpec() { return variant.getHullSpec(); }
    public String getShipName() { return shipName; }

    /** The member takes a new variant, as the refit screen gives it one; its stats are made anew. */
    public void setVariant(Variant v) {
        variant = v;
        stats = new ShipStats(v);
        stats.member = this;
        v.statsForOpCosts = stats;
    }

    /** The deployment cost: the supplies to recover the ship, from its stats. */
    public float getDeploymentPointsCost() { return stats.getSuppliesToRecover().getModifiedValue(); }
    public RepairTrackerAPI getRepairTracker() { return c -> cr = c; }
    public void setCaptain(PersonAPI captain) { this.captain = captain; }
    public void setShipName(String name) { shipName = name; }
    public void setVariant(ShipVariantAPI variant, boolean withRefit, boolean withStatsUpdate) { setVariant((Variant) variant); }
}
