// Stand-in for Starsector's CargoAPI: a fleet's or market's cargo.
package com.fs.starfarer.api.campaign;

import java.util.List;

public interface CargoAPI {
    List<CargoStackAPI> getStacksCopy();
    void removeStack(CargoStackAPI stack);
}
