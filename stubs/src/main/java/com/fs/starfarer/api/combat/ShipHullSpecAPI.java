// Stand-in for Starsector's ShipHullSpecAPI: a hull as the data files define it.
package com.fs.starfarer.api.combat;

import java.util.Set;

public interface ShipHullSpecAPI {
    String getHullId();
    String getBaseHullId();
    String getHullName();
    ShipAPI.HullSize getHullSize();
    Set<String> getTags();
    String getManufacturer();
}
