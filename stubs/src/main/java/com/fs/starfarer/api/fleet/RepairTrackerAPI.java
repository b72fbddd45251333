// Stand-in for Starsector's RepairTrackerAPI: a fleet member's combat readiness.
package com.fs.starfarer.api.fleet;

public interface RepairTrackerAPI {
    void setCR(float cr);
}
