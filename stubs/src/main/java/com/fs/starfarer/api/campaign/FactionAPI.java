// Stand-in for Starsector's FactionAPI: a faction.
package com.fs.starfarer.api.campaign;

public interface FactionAPI {
    String getId();
}
