// Stand-in for the game's weapon group (the mod builds them as com.fs.starfarer.combat.systems.G).
package com.fs.starfarer.combat.systems;

import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.combat.WeaponGroupAPI;

import java.util.ArrayList;
import java.util.List;

public class G implements WeaponGroupAPI {
    public final List<WeaponAPI> weapons = new ArrayList<>();
    public boolean autofire;
    public com.fs.starfarer.api.loading.WeaponGroupType type = com.fs.starfarer.api.loading.WeaponGroupType.LINKED;
    public com.fs.starfarer.api.loading.WeaponGroupType getType() { return type; }
    /** the weapon the group fires next: its first */
    public WeaponAPI getActiveWeapon() { return weapons.isEmpty() ? null : weapons.get(0); }

    public boolean isAutofiring() { return autofire; }
    public List<WeaponAPI> getWeaponsCopy() { return new ArrayList<>(weapons); }
    public void addWeaponAPI(WeaponAPI weapon) { weapons.add(weapon); }
}
