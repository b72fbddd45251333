// Stand-in for the game's dynamic stats: a MutableStat (base 1) or StatBonus per id, made when first asked for.
package com.fs.starfarer.fleet;

import com.fs.starfarer.api.combat.DynamicStatsAPI;
import com.fs.starfarer.api.combat.MutableStat;
import com.fs.starfarer.api.combat.StatBonus;

import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicStats implements DynamicStatsAPI {
    public final Map<String, MutableStat> stats = new LinkedHashMap<>();
    public final Map<String, StatBonus> mods = new LinkedHashMap<>();

    public MutableStat getStat(String id) {
        return stats.computeIfAbsent(id, k -> new MutableStat(1f));
    }

    public StatBonus getMod(String id) {
        return mods.computeIfAbsent(id, k -> new StatBonus());
    }
}
