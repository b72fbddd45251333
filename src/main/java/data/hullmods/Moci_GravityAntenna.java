/*
 * Hull mod that cuts a ship's minimum crew to a tenth and cannot be installed alongside
 * Moci_GravityReceiver.
 */
package data.hullmods;

import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.impl.hullmods.BaseLogisticsHullMod;

public class Moci_GravityAntenna extends BaseLogisticsHullMod {
    public static final float CREW_REDUCTION_MULT = 0.1f;

    @Override
    public void applyEffectsBeforeShipCreation(ShipAPI.HullSize hullSize, MutableShipStatsAPI stats, String id){
        // Example: a minimum crew of 50 times 0.1 becomes 5.
        stats.getMinCrewMod().modifyMult(id, CREW_REDUCTION_MULT);
    }

    @Override
    public String getUnapplicableReason(ShipAPI ship){
        // Returns a reason text when the receiver is present and null otherwise; this must stay in
        // step with the test in isApplicableToShip.
        if(ship!=null&&ship.getVariant().hasHullMod("Moci_GravityReceiver")){
            return "无法与重力波接收器同时安装";
        }
        return null;
    }

    @Override
    public boolean isApplicableToShip(ShipAPI ship){
        if(ship!=null&&ship.getVariant().hasHullMod("Moci_GravityReceiver"))return false;
        return true;
    }

    @Override
    public String getDescriptionParam(int index, ShipAPI.HullSize hullSize, ShipAPI ship) {
        // 90% is the reduction implied by the 0.1 multiplier and must change with it; any other
        // index yields null.
        if (index == 0)return "90%";
        return null;
    }

    @Override
    public boolean shouldAddDescriptionToTooltip(ShipAPI.HullSize hullSize, ShipAPI ship, boolean isForModSpec){
        return true;
    }
}
