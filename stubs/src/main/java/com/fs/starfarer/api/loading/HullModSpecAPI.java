// Stand-in for Starsector's HullModSpecAPI: a hullmod's row in hull_mods.csv.
package com.fs.starfarer.api.loading;

import java.util.Set;

public interface HullModSpecAPI {
    String getId();
    Set<String> getTags();
}
