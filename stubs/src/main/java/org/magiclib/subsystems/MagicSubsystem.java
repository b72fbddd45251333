// Stand-in for MagicLib's MagicSubsystem: a ship's extra system with charges that regenerate, in/active/out states and flux costs.
package org.magiclib.subsystems;

import com.fs.starfarer.api.combat.ShipAPI;

public abstract class MagicSubsystem {
    public enum State { READY, IN, ACTIVE, OUT }

    protected final ShipAPI ship;
    protected State state = State.READY;
    protected float stateTime, chargeRegen;
    /** charges left; -1 until the first frame fills them */
    protected int charges = -1;

    public MagicSubsystem(ShipAPI ship) {
        this.ship = ship;
    }

    public abstract float getBaseInDuration();
    public abstract float getBaseActiveDuration();
    public abstract float getBaseOutDuration();

    /** 0: the subsystem needs no charges. */
    public int getMaxCharges() { return 0; }
    public float getBaseChargeRechargeDuration() { return 0f; }
    public boolean usesChargesOnActivate() { return true; }
    public float getFluxCostFlatOnActivation() { return 0f; }
    /** a fraction of the ship's max flux */
    public float getFluxCostPercentOnActivation() { return 0f; }
    public float getFluxCostFlatPerSecondWhileActive() { return 0f; }
    public boolean isHardFlux() { return false; }
    public boolean canActivate() { return true; }
    /** Whether an AI-driven ship uses the subsystem now. */
    public boolean shouldActivateAI(float amount) { return false; }
    /** Each frame, after the state changes; the effect level tells how far on the subsystem is. */
    public void advance(float amount, boolean isPaused) {}

    public State getState() { return state; }
    public int getCharges() { return charges; }

    public float getEffectLevel() {
        switch (state) {
            case IN: return getBaseInDuration() <= 0 ? 1f : Math.min(1f, stateTime / getBaseInDuration());
            case ACTIVE: return 1f;
            case OUT: return getBaseOutDuration() <= 0 ? 0f : Math.max(0f, 1f - stateTime / getBaseOutDuration());
            default: return 0f;
        }
    }

    /** Turns the subsystem on when it is ready, has a charge and its flux fits; returns whether it did. */
    public boolean activate() {
        if (charges < 0) charges = getMaxCharges();
        if (state != State.READY || !canActivate() || (getMaxCharges() > 0 && usesChargesOnActivate() && charges <= 0)) return false;
        float flux = getFluxCostFlatOnActivation() + getFluxCostPercentOnActivation() * ship.getFluxTracker().getMaxFlux();
        if (ship.getFluxTracker().getCurrFlux() + flux > ship.getFluxTracker().getMaxFlux()) return false;
        ship.getFluxTracker().increaseFlux(flux, isHardFlux());
        if (getMaxCharges() > 0 && usesChargesOnActivate()) charges--;
        state = State.IN;
        stateTime = 0f;
        return true;
    }

    /** One frame of the state machine: charges regenerate one at a time; IN, ACTIVE and OUT run their durations; active flux is paid. */
    public void advanceState(float amount, boolean aiDriven) {
        if (charges < 0) charges = getMaxCharges();
        if (charges < getMaxCharges()) {
            chargeRegen += amount;
            if (chargeRegen >= getBaseChargeRechargeDuration()) {
                charges++;
                chargeRegen = 0f;
            }
        }
        if (state == State.READY && aiDriven && shouldActivateAI(amount)) activate();
        stateTime += amount;
        if (state == State.IN && stateTime >= getBaseInDuration()) next(State.ACTIVE);
        if (state == State.ACTIVE && stateTime >= getBaseActiveDuration()) next(State.OUT);
        if (state == State.OUT && stateTime >= getBaseOutDuration()) next(State.READY);
        if (state != State.READY) ship.getFluxTracker().increaseFlux(getFluxCostFlatPerSecondWhileActive() * amount, isHardFlux());
        advance(amount, false);
    }

    private void next(State s) {
        state = s;
        stateTime = 0f;
    }
}
