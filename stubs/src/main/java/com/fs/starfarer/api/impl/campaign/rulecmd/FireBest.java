// Stand-in for Starsector's FireBest: fires the best-matching rule for a trigger.
package com.fs.starfarer.api.impl.campaign.rulecmd;

import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.util.Misc;
import com.fs.starfarer.campaign.rules.Rules;

import java.util.List;
import java.util.Map;

public class FireBest extends BaseCommandPlugin {
    public boolean execute(String ruleId, InteractionDialogAPI dialog, List<Misc.Token> params, Map<String, MemoryAPI> memoryMap) {
        return fire(ruleId, dialog, memoryMap, params.get(0).getString(memoryMap));
    }

    /** Runs the rule with the most conditions among those whose trigger and conditions match; false when none does. */
    public static boolean fire(String ruleId, InteractionDialogAPI dialog, Map<String, MemoryAPI> memoryMap, String trigger) {
        return Rules.get().fireBest(trigger, dialog, memoryMap);
    }
}
