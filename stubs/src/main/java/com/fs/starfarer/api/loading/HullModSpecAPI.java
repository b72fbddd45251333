// Stand-in for Starsector's HullModSpecAPI: a hullmod's row in hull_mods.csv.
package com.fs.starfarer.api.loading;

import com.fs.starfarer.api.combat.HullModEffect;

import java.util.Set;

public interface HullModSpecAPI {
    String getId();
    String getDisplayName();
    HullModEffect getEffect();
    Set<String> getTags();
}
