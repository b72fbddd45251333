// Stand-in for Starsector's EmpArcEntityAPI: an EMP arc between two points.
package com.fs.starfarer.api.combat;

public interface EmpArcEntityAPI extends CombatEntityAPI {
    void setSingleFlickerMode();
}
