// Stand-in for the game's flux tracker: soft and hard flux, dissipation, venting and overload, from the ship's stats.
package com.fs.starfarer.combat.systems;

import com.fs.starfarer.api.combat.FluxTrackerAPI;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;

public class FluxTracker implements FluxTrackerAPI {
    private final MutableShipStatsAPI stats;
    private float curr, hard;
    private float overloadTime;
    private boolean venting;

    public FluxTracker(MutableShipStatsAPI stats) {
        this.stats = stats;
    }

    public float getMaxFlux() { return stats.getFluxCapacity().getModifiedValue(); }
    public float getCurrFlux() { return curr; }
    public float getHardFlux() { return hard; }
    public float getFluxLevel() { return getMaxFlux() <= 0 ? 0f : curr / getMaxFlux(); }
    public boolean isOverloaded() { return overloadTime > 0; }
    public float getOverloadTimeRemaining() { return overloadTime; }
    public boolean isVenting() { return venting; }
    public boolean isOverloadedOrVenting() { return isOverloaded() || venting; }

    /** Adds flux; past the capacity the ship overloads. Returns false when the flux did not fit. */
    public boolean increaseFlux(float amount, boolean hardFlux) {
        if (amount <= 0) return true;
        curr += amount;
        if (hardFlux) hard += amount;
        if (curr > getMaxFlux()) {
            curr = getMaxFlux();
            hard = Math.min(hard, curr);
            forceOverload(0f);
            return false;
        }
        return true;
    }

    /** Takes flux away, the soft part first. */
    public void decreaseFlux(float amount) {
        float soft = curr - hard;
        float fromSoft = Math.min(soft, amount);
        curr -= fromSoft;
        float fromHard = Math.min(hard, amount - fromSoft);
        hard -= fromHard;
        curr -= fromHard;
    }

    /** Overloads for the given time, or by the flux held when time is 0; the stats' overload mod scales it. */
    public void forceOverload(float time) {
        if (time <= 0) time = 1f + 9f * getFluxLevel();
        overloadTime = stats.getOverloadTimeMod().computeEffective(time);
        venting = false;
    }

    /** The zero-flux boost: on while the flux level is at most the stats' zero-flux minimum level. */
    public boolean isEngineBoostActive() {
        return !isOverloadedOrVenting() && getFluxLevel() <= stats.getZeroFluxMinimumFluxLevel().getModifiedValue();
    }

    public void ventFlux() {
        if (!isOverloaded() && curr > 0 && stats.getVentRateMult().getModifiedValue() > 0) venting = true;
    }

    public void setCurrFlux(float f) { curr = Math.max(0, f); hard = Math.min(hard, curr); }
    public void setHardFlux(float f) { hard = Math.max(0, f); curr = Math.max(curr, hard); }

    /** One frame: venting at twice the dissipation, or dissipation (hard flux while shields are up only by the hard-flux fraction). */
    public void advance(float amount, boolean shieldUp) {
        float diss = stats.getFluxDissipation().getModifiedValue() * amount;
        if (overloadTime > 0) {
            overloadTime -= amount;
            if (overloadTime <= 0) {
                overloadTime = 0;
                curr = hard = 0;
            }
            return;
        }
        if (venting) {
            decreaseFlux(diss * 2f * stats.getVentRateMult().getModifiedValue());
            if (curr <= 0) venting = false;
            return;
        }
        float soft = curr - hard;
        float fromSoft = Math.min(soft, diss);
        curr -= fromSoft;
        float hardRate = shieldUp ? diss * stats.getHardFluxDissipationFraction().getModifiedValue() : diss - fromSoft;
        float fromHard = Math.min(hard, Math.max(0, hardRate));
        hard -= fromHard;
        curr -= fromHard;
    }

    /** An overload of the time given, scaled by the ship's overload time mod. */
    public void beginOverloadWithTotalBaseDuration(float time) { forceOverload(time); }

    /** Floating text over the ship: the stand-in collects it with the battle's floating texts. */
    public void showOverloadFloatyIfNeeded(String text, java.awt.Color color, float size, boolean always) {
        com.fs.starfarer.api.Global.getCombatEngine().addFloatingText(null, text, size, color, null, 0f, 0f);
    }

    /** The stand-in shows every ship's floaty texts. */
    public boolean showFloaty() { return true; }
}
