// Stand-in for Starsector's IntelManagerAPI: the intel items the player has.
package com.fs.starfarer.api.campaign.comm;

import java.util.List;

public interface IntelManagerAPI {
    void addIntel(IntelInfoPlugin plugin);
    boolean hasIntelOfClass(Class<?> c);
    List<IntelInfoPlugin> getIntel();
}
