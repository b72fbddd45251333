// Stand-in for Starsector's FighterLaunchBayAPI: a carrier's bay and the wing it holds.
package com.fs.starfarer.api.combat;

public interface FighterLaunchBayAPI {
    FighterWingAPI getWing();
    void setFastReplacements(int fastReplacements);
    void setExtraDeploymentLimit(int limit);
    void setExtraDeployments(int extraDeployments);
    void setExtraDuration(float extraDuration);
}
