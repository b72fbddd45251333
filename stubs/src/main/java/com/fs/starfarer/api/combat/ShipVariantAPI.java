// Stand-in for Starsector's ShipVariantAPI: a hull with its hullmods, weapons and wings.
package com.fs.starfarer.api.combat;

import com.fs.starfarer.api.loading.WeaponSlotAPI;
import com.fs.starfarer.api.loading.VariantSource;
import com.fs.starfarer.api.loading.WeaponSpecAPI;

import java.util.Collection;
import java.util.List;

public interface ShipVariantAPI {
    String getHullVariantId();
    ShipHullSpecAPI getHullSpec();
    ShipAPI.HullSize getHullSize();
    Collection<String> getHullMods();
    boolean hasHullMod(String id);
    Collection<String> getTags();
    List<String> getFittedWings();
    List<String> getFittedWeaponSlots();
    String getWeaponId(String slotId);
    WeaponSpecAPI getWeaponSpec(String slotId);
    WeaponSlotAPI getSlot(String slotId);
    void addWeapon(String slotId, String weaponId);
    void clearSlot(String slotId);
    void addMod(String modId);
    void removeMod(String modId);
    void removePermaMod(String modId);
    void addTag(String tag);
    MutableShipStatsAPI getStatsForOpCosts();
    void setHullSpecAPI(ShipHullSpecAPI hullSpec);
    void addPermaMod(String modId);
    ShipVariantAPI clone();
    void setSource(VariantSource source);
    void setHullVariantId(String variantId);
}
