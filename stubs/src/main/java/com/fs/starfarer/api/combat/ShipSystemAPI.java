// Stand-in for Starsector's ShipSystemAPI: a ship's system and its state.
package com.fs.starfarer.api.combat;

public interface ShipSystemAPI {
    enum SystemState { IDLE, IN, ACTIVE, OUT, COOLDOWN }

    String getId();
    SystemState getState();
    boolean isActive();
    boolean isCoolingDown();
    float getCooldownRemaining();
    int getAmmo();
    int getMaxAmmo();
    void deactivate();
    boolean isOutOfAmmo();
    boolean isChargeup();
    boolean isChargedown();
    float getChargeUpDur();
    ShipSystemSpecAPI getSpecAPI();
}
