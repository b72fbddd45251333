// Stand-in for the game's cargo: stacks of weapons and other items by id.
package com.fs.starfarer.campaign;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.CargoStackAPI;
import com.fs.starfarer.api.loading.WeaponSpecAPI;

import java.util.ArrayList;
import java.util.List;

public class Cargo implements CargoAPI {
    public final List<Stack> stacks = new ArrayList<>();

    public static class Stack implements CargoStackAPI {
        public final String weaponId;
        public float size;

        public Stack(String weaponId, float size) {
            this.weaponId = weaponId;
            this.size = size;
        }

        public boolean isWeaponStack() { return weaponId != null; }
        public WeaponSpecAPI getWeaponSpecIfWeapon() { return weaponId == null ? null : Global.getSettings().getWeaponSpec(weaponId); }
        public String toString() { return weaponId + " x" + Math.round(size); }
    }

    public void addWeapons(String weaponId, int count) {
        for (Stack s : stacks) {
            if (weaponId.equals(s.weaponId)) {
                s.size += count;
                return;
            }
        }
        stacks.add(new Stack(weaponId, count));
    }

    /** Takes one weapon out, if there is one. */
    public boolean removeWeapon(String weaponId) {
        for (Stack s : stacks) {
            if (weaponId.equals(s.weaponId)) {
                if (--s.size <= 0) stacks.remove(s);
                return true;
            }
        }
        return false;
    }

    public List<CargoStackAPI> getStacksCopy() { return new ArrayList<>(stacks); }
    public void removeStack(CargoStackAPI stack) { stacks.remove(stack); }
}
