// Stand-in for Starsector's CargoStackAPI: a stack of one kind of cargo.
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.loading.WeaponSpecAPI;

public interface CargoStackAPI {
    boolean isWeaponStack();
    WeaponSpecAPI getWeaponSpecIfWeapon();
    boolean isSpecialStack();
    SpecialItemData getSpecialDataIfSpecial();
    float getSize();
    String getDisplayName();
}
