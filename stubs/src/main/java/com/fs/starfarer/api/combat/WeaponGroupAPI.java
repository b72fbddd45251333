// Stand-in for Starsector's WeaponGroupAPI: a ship's weapon group.
package com.fs.starfarer.api.combat;

import java.util.List;

public interface WeaponGroupAPI {
    boolean isAutofiring();
    List<WeaponAPI> getWeaponsCopy();
    void addWeaponAPI(WeaponAPI weapon);
    com.fs.starfarer.api.loading.WeaponGroupType getType();
    WeaponAPI getActiveWeapon();
}
