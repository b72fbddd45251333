// Stand-in for Starsector's SpecialItemSpecAPI: a special item as special_items.csv defines it.
package com.fs.starfarer.api.campaign;

public interface SpecialItemSpecAPI {
    String getId();
    String getName();
    String getIconName();
    float getBasePrice();
    SpecialItemPlugin getNewPluginInstance(CargoStackAPI stack);
}
