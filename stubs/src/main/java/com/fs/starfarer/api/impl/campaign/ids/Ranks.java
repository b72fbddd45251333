// Stand-in for Starsector's Ranks: rank and post ids.
package com.fs.starfarer.api.impl.campaign.ids;

public class Ranks {
    public static final String SPACE_CAPTAIN = "spaceCaptain";
    public static final String SPACE_LIEUTENANT = "spaceLieutenant";
}
