// Stand-in for Starsector's PirateBaseManager: the memory key that marks a system as recently used for a base.
package com.fs.starfarer.api.impl.campaign.intel.bases;

public class PirateBaseManager {
    public static final String RECENTLY_USED_FOR_BASE = "$core_recentlyUsedForBase";
}
