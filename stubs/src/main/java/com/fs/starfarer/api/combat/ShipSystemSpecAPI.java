// Stand-in for Starsector's ShipSystemSpecAPI: a ship system's spec.
package com.fs.starfarer.api.combat;

public interface ShipSystemSpecAPI {
    String getName();
    String getIconSpriteName();
    boolean hasTag(String tag);
}
