/*
 * Gives a ship a one-shot listener that swaps weapons between firing groups: each key weapon in
 * weaponSwitch leaves its group and its mapped weapon joins that group in its place. The
 * constructor takes every mapped weapon out of all groups, so those weapons stay idle until the
 * swap. On a tick where modules is empty, the swap runs and the listener removes itself. On a
 * player-piloted ship, holding the Z key for maxTimer seconds also detaches every module before
 * swapping.
 */
package data.hullmods;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipCommand;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.combat.WeaponGroupAPI;
import com.fs.starfarer.api.combat.listeners.AdvanceableListener;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.lwjgl.input.Keyboard;

public class Moci_TempHullMod extends BaseHullMod {

    @Override
    public void applyEffectsAfterShipCreation(ShipAPI ship, String id) {
        ship.addListener(new effectListener(ship));
    }
    private static class effectListener implements AdvanceableListener {

        final ShipAPI ship;

        private final Map<WeaponAPI, WeaponAPI> weaponSwitch = new HashMap<>();

        Set<ShipAPI> modules = new HashSet<>();

        private effectListener(ShipAPI ship) {
            this.ship = ship;
            Set<WeaponAPI> group1 = new HashSet<>();
            for (WeaponAPI api : (List<WeaponAPI>) ship.getAllWeapons()) {
            }
            if (!group1.isEmpty()) {
                for (WeaponAPI weapon : group1) {
                    for (WeaponAPI aopi : (List<WeaponAPI>) ship.getAllWeapons()) {
                    }
                }
            }
            for (WeaponAPI weapon : weaponSwitch.values()) {
                ship.removeWeaponFromGroups(weapon);
            }
            for (ShipAPI api : (List<ShipAPI>) ship.getChildModulesCopy()) {
            }
        }

        float timer = 0f;

        final float maxTimer = 1f;

        int key = Keyboard.KEY_Z;

        @Override
        public void advance(float amount) {
            //检测
            if (modules.isEmpty()) {
                //武器切换
                switchAction();
                ship.removeListener(effectListener.this);
            }
            //玩家效果
            if (ship.getShipAI() == null && ship == Global.getCombatEngine().getPlayerShip()) {
                if (Keyboard.isKeyDown(key)) {
                    // Counts game time while the key is held; at about 60 frames per second amount
                    // is near 0.0167, so about 60 held frames reach the maxTimer of 1.
                    timer += amount;
                    if (timer >= maxTimer) {
                        //秒解锁
                        for (ShipAPI module : modules) {
                            module.setParentStation(null);
                        }
                        //武器切换
                        switchAction();
                        ship.removeListener(effectListener.this);
                    }
                } else {
                    // Releasing the key resets progress, so the full second must be held without a
                    // break.
                    timer = 0f;
                }
            }
        }

        private void switchAction() {
            for (WeaponAPI weapon : weaponSwitch.keySet()) {
                WeaponGroupAPI g = ship.getWeaponGroupFor(weapon);
                if (g.isAutofiring()) {
                    // The command takes a group index rather than the group, so the index is found
                    // by the group's position in a copy of the group list.
                    int index = ship.getWeaponGroupsCopy().indexOf(g);
                    ship.giveCommand(ShipCommand.TOGGLE_AUTOFIRE, index, index);
                }
                g.addWeaponAPI(weaponSwitch.get(weapon));
                ship.removeWeaponFromGroups(weapon);
            }
        }
    }
}
