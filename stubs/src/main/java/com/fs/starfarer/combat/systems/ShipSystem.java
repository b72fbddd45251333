// Stand-in for the game's ship system: IDLE, IN, ACTIVE, OUT, COOLDOWN with the .system file's durations and the ship's system bonuses; the script's apply while on (or always, if it runs while idle), else its unapply each frame; its AI script; a phase cloak phases the ship while on.
package com.fs.starfarer.combat.systems;

import com.fs.starfarer.api.combat.ShipSystemAPI;
import com.fs.starfarer.api.plugins.ShipSystemStatsScript;
import com.fs.starfarer.combat.entities.Ship;
import com.fs.starfarer.loading.SystemSpec;

public class ShipSystem implements ShipSystemAPI {
    public final Ship ship;
    public final SystemSpec spec;
    public final ShipSystemStatsScript script;
    /** the .system file's AI script; it runs for AI-driven ships */
    public final com.fs.starfarer.api.combat.ShipSystemAIScript ai;
    private boolean aiStarted;
    protected SystemState state = SystemState.IDLE;
    private float stateTime, cooldownRemaining;
    private float ammo;
    private boolean useOrdered;

    public ShipSystem(Ship ship, SystemSpec spec) {
        this.ship = ship;
        this.spec = spec;
        this.script = spec.statsScript == null ? null : (ShipSystemStatsScript) make(spec.statsScript);
        this.ai = spec.aiScript == null ? null : (com.fs.starfarer.api.combat.ShipSystemAIScript) make(spec.aiScript);
        this.ammo = getMaxAmmo();
    }

    /** A drone launcher for a .system file with droneLauncher, else a plain system. */
    public static ShipSystem of(Ship ship, SystemSpec spec) {
        return spec.droneLauncher ? new DroneLauncher(ship, spec) : new ShipSystem(ship, spec);
    }

    /** The AI script starts with the ship's first AI frame, then advances each frame. */
    public void advanceAI(float amount, com.fs.starfarer.combat.CombatEngine engine) {
        if (ai == null) return;
        if (!aiStarted) ai.init(ship, this, ship.aiFlags, engine);
        aiStarted = true;
        ai.advance(amount, null, null, ship.shipTarget);
    }

    public boolean isOutOfAmmo() { return getAmmo() < 1; }
    public boolean isChargeup() { return state == SystemState.IN; }
    public boolean isChargedown() { return state == SystemState.OUT; }
    public float getChargeUpDur() { return spec.in; }
    public com.fs.starfarer.api.combat.ShipSystemSpecAPI getSpecAPI() { return spec; }
    public static Object make(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("cannot make " + className, e);
        }
    }

    public String getId() { return spec.id; }
    public SystemState getState() { return state; }
    public boolean isActive() { return state == SystemState.IN || state == SystemState.ACTIVE || state == SystemState.OUT; }
    public boolean isCoolingDown() { return state == SystemState.COOLDOWN; }
    public float getCooldownRemaining() { return cooldownRemaining; }
    public float getCooldown() { return ship.getMutableStats().getSystemCooldownBonus().computeEffective(spec.cooldown); }
    public int getAmmo() { return (int) ammo; }
    public int getMaxAmmo() {
        return spec.uses <= 0 ? Integer.MAX_VALUE : Math.round(ship.getMutableStats().getSystemUsesBonus().computeEffective(spec.uses));
    }
    public float getFluxCost() { return spec.fluxCost + spec.fluxCostFraction * ship.getFluxTracker().getMaxFlux(); }

    public float getEffectLevel() {
        switch (state) {
            case IN: return spec.in <= 0 ? 1f : Math.min(1f, stateTime / spec.in);
            case ACTIVE: return 1f;
            case OUT: return spec.out <= 0 ? 0f : Math.max(0f, 1f - stateTime / spec.out);
            default: return 0f;
        }
    }

    /** The system turns off: it goes into its OUT state. */
    public void deactivate() {
        if (state == SystemState.IN || state == SystemState.ACTIVE) set(SystemState.OUT);
    }

    /** The USE_SYSTEM command: it takes effect in the ship's next frame. A toggle system that is on turns off. */
    public void order() { useOrdered = true; }

    private boolean canUse() {
        return state == SystemState.IDLE && getAmmo() >= 1 && !ship.isShipSystemDisabled() && (script == null || script.isUsable(this, ship))
                && !ship.getFluxTracker().isOverloadedOrVenting()
                && ship.getFluxTracker().getCurrFlux() + getFluxCost() <= ship.getFluxTracker().getMaxFlux();
    }

    public void advance(float amount) {
        if (spec.uses > 0 && spec.regen > 0 && ammo < getMaxAmmo()) {
            ammo = Math.min(getMaxAmmo(), ammo + amount * ship.getMutableStats().getSystemRegenBonus().computeEffective(spec.regen));
        }
        boolean changed = false;
        if (useOrdered) {
            useOrdered = false;
            changed = true;
            if (canUse()) {
                ship.getFluxTracker().increaseFlux(getFluxCost(), true);
                if (spec.uses > 0) ammo -= 1f;
                set(SystemState.IN);
            } else if (spec.toggle && state == SystemState.ACTIVE) {
                set(SystemState.OUT);
            } else {
                changed = false;
            }
        }
        if (!changed) {
            stateTime += amount;
            switch (state) {
                case IN: if (stateTime >= spec.in) set(SystemState.ACTIVE); break;
                case ACTIVE: if (!spec.toggle && stateTime >= spec.active) set(SystemState.OUT); break;
                case OUT:
                    if (stateTime >= spec.out) {
                        cooldownRemaining = getCooldown();
                        set(cooldownRemaining > 0 ? SystemState.COOLDOWN : SystemState.IDLE);
                    }
                    break;
                case COOLDOWN:
                    cooldownRemaining -= amount;
                    if (cooldownRemaining <= 0) {
                        cooldownRemaining = 0;
                        set(SystemState.IDLE);
                    }
                    break;
                default:
            }
        }
        if (spec.tags.contains("phase_cloak")) ship.phased = isActive();
        if (script != null && (isActive() || spec.runScriptWhileIdle)) {
            script.apply(ship.getMutableStats(), spec.id, ShipSystemStatsScript.State.valueOf(state.name()), getEffectLevel());
        } else if (script != null) {
            script.unapply(ship.getMutableStats(), spec.id);
        }
    }

    protected void set(SystemState s) {
        state = s;
        stateTime = 0f;
    }
}
