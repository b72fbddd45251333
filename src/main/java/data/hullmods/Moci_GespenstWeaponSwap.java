/*
 * Flips each Gespenst arm between fist and gun loadouts when the variant lacks a mode marker for
 * that side, and clears arm weapons out of the player fleet's cargo. Before ship creation, each
 * side is handled separately. The current source-slot weapon picks the opposite mode. A mode
 * hullmod is then added as a marker, and the source slot and its matching decorative slot are
 * refitted from the mode-keyed maps. Right-side marker ids come from the left ones by replacing
 * "left" with "right", so those names must keep that substring.
 */
package data.hullmods;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CargoStackAPI;
import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;

import java.util.HashMap;
import java.util.Map;

public class Moci_GespenstWeaponSwap extends BaseHullMod {
    private static final String LEFT_SLOT_ID = "ARM_L_SOURCE";
    private static final String RIGHT_SLOT_ID = "ARM_R_SOURCE";
    private static final String LEFT_DECO_SLOT_ID = "ARM_L";
    private static final String RIGHT_DECO_SLOT_ID = "ARM_R";

    /**
     * Weapon maps are keyed by mode name, "fist" or "gun", and give the weapon id for their slot
     * in that mode.
     */
    private final Map<String, String> LEFT_WEAPONS = new HashMap<>();
    private final Map<String, String> RIGHT_WEAPONS;
    private final Map<String, String> LEFT_DECO_WEAPONS;
    private final Map<String, String> RIGHT_DECO_WEAPONS;
    private final Map<String, String> LOADOUT_CYCLE;
    private final Map<String, String> MODE_SWITCH;

    public Moci_GespenstWeaponSwap(){
        LEFT_WEAPONS.put("fist", "Moci_Gespenst_left_fist");
        LEFT_WEAPONS.put("gun", "Moci_Gespenst_left_gun");

        RIGHT_WEAPONS = new HashMap<>();
        RIGHT_WEAPONS.put("fist", "Moci_Gespenst_right_fist");
        RIGHT_WEAPONS.put("gun", "Moci_Gespenst_right_gun");

        LEFT_DECO_WEAPONS = new HashMap<>();
        LEFT_DECO_WEAPONS.put("fist", "Moci_Gespenst_arm_left_fist");
        LEFT_DECO_WEAPONS.put("gun", "Moci_Gespenst_arm_left_gun");

        RIGHT_DECO_WEAPONS = new HashMap<>();
        RIGHT_DECO_WEAPONS.put("fist", "Moci_Gespenst_arm_right_fist");
        RIGHT_DECO_WEAPONS.put("gun", "Moci_Gespenst_arm_right_gun");

        LOADOUT_CYCLE = new HashMap<>();
        LOADOUT_CYCLE.put("fist","gun");
        LOADOUT_CYCLE.put("gun","fist");

        // These values serve both as the markers searched for and as the hullmod added after a
        // swap; only left ids are stored.
        MODE_SWITCH = new HashMap<>();
        MODE_SWITCH.put("fist","Moci_Gespenst_left_mode_fist");
        MODE_SWITCH.put("gun","Moci_Gespenst_left_mode_gun");
    }

    @Override
    public void applyEffectsBeforeShipCreation(ShipAPI.HullSize hullSize, MutableShipStatsAPI stats, String id) {
        // Nothing changes when the stats have no attached entity.
        if(stats.getEntity()==null) return;

        //左边
        boolean switchLeft = true;
        // A left marker already on the variant leaves the loadout as it is. Without a marker,
        // every call flips the mode again.
        for(String hullmod:MODE_SWITCH.values()){
            if(stats.getVariant().getHullMods().contains(hullmod)){
                switchLeft = false;
                break;
            }
        }
        if(switchLeft){
            // Fist is the default when the slot is empty or its id names neither mode. Example:
            // Moci_Gespenst_left_fist contains "fist", so newMode is gun. That adds
            // Moci_Gespenst_left_mode_gun and installs Moci_Gespenst_left_gun and
            // Moci_Gespenst_arm_left_gun.
            String newMode = "fist";
            String leftWeapon = stats.getVariant().getWeaponId(LEFT_SLOT_ID);
            if(leftWeapon!=null){
                if(leftWeapon.contains("fist")) newMode = "gun";
                else if(leftWeapon.contains("gun")) newMode = "fist";
            }
            stats.getVariant().addMod(MODE_SWITCH.get(newMode));
            stats.getVariant().clearSlot(LEFT_SLOT_ID);
            stats.getVariant().addWeapon(LEFT_SLOT_ID, LEFT_WEAPONS.get(newMode));
            stats.getVariant().clearSlot(LEFT_DECO_SLOT_ID);
            stats.getVariant().addWeapon(LEFT_DECO_SLOT_ID, LEFT_DECO_WEAPONS.get(newMode));
        }

        //右边
        boolean switchRight = true;
        for(String hullmod:MODE_SWITCH.values()){
            // For example, Moci_Gespenst_left_mode_fist is checked as
            // Moci_Gespenst_right_mode_fist.
            if(stats.getVariant().getHullMods().contains(hullmod.replace("left","right"))){
                switchRight = false;
                break;
            }
        }
        if(switchRight){
            String newMode = "fist";
            String rightWeapon = stats.getVariant().getWeaponId(RIGHT_SLOT_ID);
            if(rightWeapon!=null){
                if(rightWeapon.contains("fist")) newMode = "gun";
                else if(rightWeapon.contains("gun")) newMode = "fist";
            }
            stats.getVariant().addMod(MODE_SWITCH.get(newMode).replace("left","right"));
            stats.getVariant().clearSlot(RIGHT_SLOT_ID);
            stats.getVariant().addWeapon(RIGHT_SLOT_ID, RIGHT_WEAPONS.get(newMode));
            stats.getVariant().clearSlot(RIGHT_DECO_SLOT_ID);
            stats.getVariant().addWeapon(RIGHT_DECO_SLOT_ID, RIGHT_DECO_WEAPONS.get(newMode));
        }
    }

    @Override
    public void applyEffectsAfterShipCreation(ShipAPI ship, String id) {
        //从玩家舰队货舱中移除手臂武器
        if(ship.getOriginalOwner() < 0 && Global.getSector() != null && Global.getSector().getPlayerFleet() != null && Global.getSector().getPlayerFleet().getCargo()!=null){
            // This runs only for a negative original owner with sector, player fleet and cargo all
            // present. Every id in the four weapon maps starts with one of the three prefixes, so
            // any arm weapon stack found is removed.
            for (CargoStackAPI stack : Global.getSector().getPlayerFleet().getCargo().getStacksCopy()) {
                if (stack.isWeaponStack()&&(stack.getWeaponSpecIfWeapon().getWeaponId().startsWith("Moci_Gespenst_left_")||stack.getWeaponSpecIfWeapon().getWeaponId().startsWith("Moci_Gespenst_right_")||stack.getWeaponSpecIfWeapon().getWeaponId().startsWith("Moci_Gespenst_arm_"))) {
                    Global.getSector().getPlayerFleet().getCargo().removeStack(stack);
                }
            }
        }
    }

    @Override
    public int getDisplayCategoryIndex() {
        return 2;
    }

    @Override
    public boolean isApplicableToShip(ShipAPI ship) {
        // The match is a substring test, so any hull id containing Moci_Gespenst qualifies.
        return ship.getHullSpec().getHullId().contains("Moci_Gespenst");
    }
}
