// Stand-in for Starsector's CargoAPI: a fleet's or market's cargo.
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.fleet.FleetDataAPI;
import com.fs.starfarer.api.fleet.FleetMemberType;
import com.fs.starfarer.api.util.MutableValue;

import java.util.List;

public interface CargoAPI {
    List<CargoStackAPI> getStacksCopy();
    void removeStack(CargoStackAPI stack);
    boolean isEmpty();
    float getCommodityQuantity(String commodityId);
    void addCommodity(String commodityId, float quantity);
    void removeCommodity(String commodityId, float quantity);
    void addWeapons(String weaponId, int count);
    void addFighters(String wingId, int count);
    void addSpecial(SpecialItemData data, float quantity);
    MutableValue getCredits();
    FleetDataAPI getFleetData();
    void addMothballedShip(FleetMemberType type, String variantOrWingId, String optionalName);
}
