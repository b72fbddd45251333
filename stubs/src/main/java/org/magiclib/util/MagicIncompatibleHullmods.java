// Stand-in for MagicLib's MagicIncompatibleHullmods: takes out a hullmod that another one blocks, and records the warning.
package org.magiclib.util;

import com.fs.starfarer.api.combat.ShipVariantAPI;
import org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;

public class MagicIncompatibleHullmods {
    /** the warnings the refit screen would show */
    public static final List<String> warnings = new ArrayList<>();

    public static void removeHullmodWithWarning(ShipVariantAPI variant, String removed, String blocker) {
        variant.removeMod(removed);
        String warning = removed + " was removed from " + variant.getHullVariantId() + ": incompatible with " + blocker;
        warnings.add(warning);
        Logger.getLogger(MagicIncompatibleHullmods.class).warn(warning);
    }
}
