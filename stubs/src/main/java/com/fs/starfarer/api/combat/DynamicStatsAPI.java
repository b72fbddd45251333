// Stand-in for Starsector's DynamicStatsAPI: stats and bonuses made on demand by id.
package com.fs.starfarer.api.combat;

public interface DynamicStatsAPI {
    MutableStat getStat(String id);
    StatBonus getMod(String id);
}
