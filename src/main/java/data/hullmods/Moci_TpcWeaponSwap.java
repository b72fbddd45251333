/*
 * Cycles the five TPC slots through cannon, shotgun and flamer weapons. Before ship creation, if
 * the variant carries none of the Moci_tpc_mode_ hull mods, it reads the weapons now in the slots
 * and picks the next mode. It then tags the variant with that mode's hull mod and refits all five
 * slots with the matching weapon. After creation, when the original owner is negative, weapon
 * stacks with the TPC prefix are taken out of the player fleet's cargo.
 */
package data.hullmods;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CargoStackAPI;
import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;

import java.util.HashMap;
import java.util.Map;

public class Moci_TpcWeaponSwap extends BaseHullMod {

    private static final String TPC_SLOT_1 = "WS0018";
    private static final String TPC_SLOT_2 = "WS0019";
    private static final String TPC_SLOT_3 = "WS0020";
    private static final String TPC_SLOT_4 = "WS0021";
    private static final String TPC_SLOT_5 = "WS0022";

    private static final String WEAPON_TYPE = "Moci_tpc_";

    /**
     * Each mode maps to the next one, and the three entries form a closed loop, so every mode has
     * a successor.
     */
    private static final Map<String, String> LOADOUT_CYCLE = new HashMap<>();

    static {
        LOADOUT_CYCLE.put("cannon","shotgun");
        LOADOUT_CYCLE.put("shotgun", "flamer");
        LOADOUT_CYCLE.put("flamer", "cannon");
    }

    @Override
    public void applyEffectsBeforeShipCreation(ShipAPI.HullSize hullSize, MutableShipStatsAPI stats, String id) {
        // Stats with no entity are skipped, so only stats bound to an entity change the variant.
        if (stats.getEntity() == null) {
            return;
        }

        // Any mode hull mod already on the variant blocks the cycle, so the loadout advances once
        // while that mod stays.
        boolean switchLoadout = true;
        for (String hullmod : LOADOUT_CYCLE.values()) {
            if (stats.getVariant().getHullMods().contains("Moci_tpc_mode_" + hullmod)) {
                switchLoadout = false;
                break;
            }
        }

        if (switchLoadout) {
            String newWeapon = "cannon";

            // Later matches overwrite earlier ones and HashMap order is unspecified, so slots
            // holding mixed modes yield whichever mode is visited last; empty slots or no match
            // keep the default cannon. Example: slots holding Moci_tpc_shotgun give flamer, so the
            // variant gets Moci_tpc_mode_flamer and Moci_tpc_flamer in every slot.
            for (String currentMode : LOADOUT_CYCLE.keySet()) {
                String Weapon1 = stats.getVariant().getWeaponId(TPC_SLOT_1);
                if (Weapon1 != null && Weapon1.contains(currentMode)) {
                    newWeapon = LOADOUT_CYCLE.get(currentMode);
                }
                String Weapon2 = stats.getVariant().getWeaponId(TPC_SLOT_2);
                if (Weapon2 != null && Weapon2.contains(currentMode)) {
                    newWeapon = LOADOUT_CYCLE.get(currentMode);
                }
                String Weapon3 = stats.getVariant().getWeaponId(TPC_SLOT_3);
                if (Weapon3 != null && Weapon3.contains(currentMode)) {
                    newWeapon = LOADOUT_CYCLE.get(currentMode);
                }
                String Weapon4 = stats.getVariant().getWeaponId(TPC_SLOT_4);
                if (Weapon4 != null && Weapon4.contains(currentMode)) {
                    newWeapon = LOADOUT_CYCLE.get(currentMode);
                }
                String Weapon5 = stats.getVariant().getWeaponId(TPC_SLOT_5);
                if (Weapon5 != null && Weapon5.contains(currentMode)) {
                    newWeapon = LOADOUT_CYCLE.get(currentMode);
                }
            }

            stats.getVariant().addMod("Moci_tpc_mode_" + newWeapon);
            // Slots are cleared first so each new weapon goes into an empty slot.
            stats.getVariant().clearSlot(TPC_SLOT_1);
            stats.getVariant().clearSlot(TPC_SLOT_2);
            stats.getVariant().clearSlot(TPC_SLOT_3);
            stats.getVariant().clearSlot(TPC_SLOT_4);
            stats.getVariant().clearSlot(TPC_SLOT_5);

            stats.getVariant().addWeapon(TPC_SLOT_1, WEAPON_TYPE + newWeapon);
            stats.getVariant().addWeapon(TPC_SLOT_2, WEAPON_TYPE + newWeapon);
            stats.getVariant().addWeapon(TPC_SLOT_3, WEAPON_TYPE + newWeapon);
            stats.getVariant().addWeapon(TPC_SLOT_4, WEAPON_TYPE + newWeapon);
            stats.getVariant().addWeapon(TPC_SLOT_5, WEAPON_TYPE + newWeapon);
        }

    }

    @Override
    public void applyEffectsAfterShipCreation(ShipAPI ship, String id) {

        if (ship.getOriginalOwner() < 0) {
            if (Global.getSector() != null &&
                    Global.getSector().getPlayerFleet() != null &&
                    Global.getSector().getPlayerFleet().getCargo() != null) {
                // Iterates a copy of the stacks so removeStack does not change the list being
                // walked.
                for (CargoStackAPI stack : Global.getSector().getPlayerFleet().getCargo().getStacksCopy()) {
                    if (stack.isWeaponStack()) {
                        if (stack.getWeaponSpecIfWeapon().getWeaponId().startsWith(WEAPON_TYPE)) {
                            Global.getSector().getPlayerFleet().getCargo().removeStack(stack);
                        }
                    }
                }
            }
        }
    }

    @Override
    public int getDisplayCategoryIndex() {
        return 2;
    }

    @Override
    public String getDescriptionParam(int index, ShipAPI.HullSize hullSize) {
        return "错误显示，你不该看到这个船插";
    }
}
