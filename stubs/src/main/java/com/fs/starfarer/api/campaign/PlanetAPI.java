// Stand-in for Starsector's PlanetAPI: a planet or a star.
package com.fs.starfarer.api.campaign;

public interface PlanetAPI extends SectorEntityToken {
    String getTypeId();
    boolean isStar();
}
