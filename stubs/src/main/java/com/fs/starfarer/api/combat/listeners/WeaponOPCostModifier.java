// Stand-in for Starsector's WeaponOPCostModifier: a stats listener that changes a weapon's ordnance point cost.
package com.fs.starfarer.api.combat.listeners;

import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.loading.WeaponSpecAPI;

public interface WeaponOPCostModifier {
    int getWeaponOPCost(MutableShipStatsAPI stats, WeaponSpecAPI weapon, int currCost);
}
