// Stand-in for Starsector's OrbitAPI: how an entity moves around its focus.
package com.fs.starfarer.api.campaign;

public interface OrbitAPI {
    SectorEntityToken getFocus();
}
