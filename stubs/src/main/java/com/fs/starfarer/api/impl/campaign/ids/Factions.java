// Stand-in for Starsector's Factions: faction ids.
package com.fs.starfarer.api.impl.campaign.ids;

public class Factions {
    public static final String PLAYER = "player";
    public static final String INDEPENDENT = "independent";
}
