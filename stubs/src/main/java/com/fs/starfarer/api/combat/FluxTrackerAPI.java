// Stand-in for Starsector's FluxTrackerAPI: a ship's flux.
package com.fs.starfarer.api.combat;

public interface FluxTrackerAPI {
    float getCurrFlux();
    float getMaxFlux();
    float getFluxLevel();
    boolean increaseFlux(float amount, boolean hardFlux);
    void decreaseFlux(float amount);
    boolean isOverloaded();
    boolean isVenting();
    boolean isOverloadedOrVenting();
    void ventFlux();
    boolean isEngineBoostActive();
    void beginOverloadWithTotalBaseDuration(float time);
    void showOverloadFloatyIfNeeded(String text, java.awt.Color color, float size, boolean always);
    boolean showFloaty();
}
