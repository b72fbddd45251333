// Stand-in for Starsector's ShipVariantAPI: a hull with its hullmods, weapons and wings.
package com.fs.starfarer.api.combat;

import java.util.Collection;

public interface ShipVariantAPI {
    String getHullVariantId();
    ShipHullSpecAPI getHullSpec();
    ShipAPI.HullSize getHullSize();
    Collection<String> getHullMods();
    boolean hasHullMod(String id);
    Collection<String> getTags();
    Collection<String> getSMods();
}
