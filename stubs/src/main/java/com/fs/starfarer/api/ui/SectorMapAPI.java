// Stand-in for Starsector's SectorMapAPI: the map the intel screen shows.
package com.fs.starfarer.api.ui;

public interface SectorMapAPI {
}
