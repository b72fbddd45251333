/*
 * A MagicLib subsystem whose durations, charges, flux costs and activation rules are plain fields
 * returned by its overrides and changed only through the setters. Until the setters run, the
 * bonuses and the three durations are zero. canActivate checks overload, venting and, when
 * required, the ship target. shouldActivateAI looks only for a live target more than 1000 units
 * away. Every frame, advance either applies flat mobility modifiers scaled by the effect level or
 * removes them.
 */
package data.subsystems;

import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.util.Misc;

import org.magiclib.subsystems.MagicSubsystem;

/**
 * 机动子系统：启动后提高最大速度、加速度、减速度与转向速度
 * 参数由 Moci_MobilitySubsystemHullmod 按舰船尺寸设置
 */
public class Moci_MobilitySubsystem extends MagicSubsystem {

    /**
     * The modifier source shared by every stat change, so unmodify with it removes exactly these
     * bonuses.
     */
    private static final String ID = "Moci_MobilitySubsystem";
    // AI在目标距离超过该值时使用子系统追击
    private static final float AI_CHASE_DISTANCE = 1000f;

    private float maxSpeedBonus;
    private float maxAccelerationBonus;
    private float maxDecelerationBonus;
    private float maxTurnBonus;

    /**
     * By default there is one charge with a 10 second recharge.
     */
    private int maxCharges = 1;
    private float chargeRegenTime = 10f;
    private float inDuration;
    private float activeDuration;
    private float outDuration;

    private float fluxPerSecond;
    private float activationFluxFlat;
    private float activationFluxPercent;
    private boolean hardFlux;

    private boolean requiresTarget;
    private boolean targetOnlyEnemies;
    /**
     * A negative value turns the range check off; canActivate tests the distance only when the
     * range is 0 or more.
     */
    private float range = -1f;
    private boolean canUseWhileOverloaded;
    private boolean canUseWhileVenting;
    private boolean usesChargesOnActivate = true;
    /**
     * Scales the effect level before any bonus is applied; 1 leaves the level unchanged.
     */
    private float systemStatsEffectMult = 1f;

    public Moci_MobilitySubsystem(ShipAPI ship) {
        super(ship);
    }

    @Override
    public float getBaseInDuration() {
        return inDuration;
    }

    @Override
    public float getBaseActiveDuration() {
        return activeDuration;
    }

    @Override
    public float getBaseOutDuration() {
        return outDuration;
    }

    @Override
    public int getMaxCharges() {
        return maxCharges;
    }

    @Override
    public float getBaseChargeRechargeDuration() {
        return chargeRegenTime;
    }

    @Override
    public boolean usesChargesOnActivate() {
        return usesChargesOnActivate;
    }

    @Override
    public float getFluxCostFlatOnActivation() {
        return activationFluxFlat;
    }

    @Override
    public float getFluxCostPercentOnActivation() {
        return activationFluxPercent;
    }

    @Override
    public float getFluxCostFlatPerSecondWhileActive() {
        return fluxPerSecond;
    }

    @Override
    public boolean isHardFlux() {
        return hardFlux;
    }

    @Override
    public boolean canActivate() {
        // Flux state is checked before any target rule, so an overloaded or venting ship is
        // refused even when it has a valid target.
        if (!canUseWhileOverloaded && ship.getFluxTracker().isOverloaded()) return false;
        if (!canUseWhileVenting && ship.getFluxTracker().isVenting()) return false;
        if (requiresTarget) {
            ShipAPI target = ship.getShipTarget();
            if (target == null) return false;
            // With this flag set, a target on the ship's own side blocks activation.
            if (targetOnlyEnemies && target.getOwner() == ship.getOwner()) return false;
            // Example: with a range of 800, a target 900 units away blocks activation, while one
            // 800 units away passes.
            if (range >= 0f && Misc.getDistance(ship.getLocation(), target.getLocation()) > range) return false;
        }
        return true;
    }

    /**
     * AI：有目标且距离较远时使用子系统追击
     */
    @Override
    public boolean shouldActivateAI(float amount) {
        ShipAPI target = ship.getShipTarget();
        // Only liveness and distance are checked here; the target's side and canActivate's rules
        // are not tested in this method.
        return target != null && target.isAlive()
                && Misc.getDistance(ship.getLocation(), target.getLocation()) > AI_CHASE_DISTANCE;
    }

    /**
     * 按效果等级施加机动加成，未启动时移除
     */
    @Override
    public void advance(float amount, boolean isPaused) {
        MutableShipStatsAPI stats = ship.getMutableStats();
        // Example: an effect level of 0.6 with a multiplier of 0.5 gives 0.3, so a speed bonus of
        // 50 adds 15.
        float level = getEffectLevel() * systemStatsEffectMult;
        // Any level at or below zero, including one from a zero or negative multiplier, takes the
        // removal branch.
        if (level > 0f) {
            stats.getMaxSpeed().modifyFlat(ID, maxSpeedBonus * level);
            stats.getAcceleration().modifyFlat(ID, maxAccelerationBonus * level);
            stats.getDeceleration().modifyFlat(ID, maxDecelerationBonus * level);
            stats.getMaxTurnRate().modifyFlat(ID, maxTurnBonus * level);
            // Turn acceleration gets twice the turn-rate bonus: a bonus of 20 at full level adds
            // 40.
            stats.getTurnAcceleration().modifyFlat(ID, maxTurnBonus * 2f * level);
        } else {
            // These removals run on every frame the subsystem is idle, not just once after it
            // ends.
            stats.getMaxSpeed().unmodify(ID);
            stats.getAcceleration().unmodify(ID);
            stats.getDeceleration().unmodify(ID);
            stats.getMaxTurnRate().unmodify(ID);
            stats.getTurnAcceleration().unmodify(ID);
        }
    }

    public void setMaxSpeedBonus(float maxSpeedBonus) {
        this.maxSpeedBonus = maxSpeedBonus;
    }

    public void setMaxAccelerationBonus(float maxAccelerationBonus) {
        this.maxAccelerationBonus = maxAccelerationBonus;
    }

    public void setMaxDecelerationBonus(float maxDecelerationBonus) {
        this.maxDecelerationBonus = maxDecelerationBonus;
    }

    public void setMaxTurnBonus(float maxTurnBonus) {
        this.maxTurnBonus = maxTurnBonus;
    }

    public void setMaxCharges(int maxCharges) {
        this.maxCharges = maxCharges;
    }

    public void setChargeRegenTime(float chargeRegenTime) {
        this.chargeRegenTime = chargeRegenTime;
    }

    public void setInDuration(float inDuration) {
        this.inDuration = inDuration;
    }

    public void setActiveDuration(float activeDuration) {
        this.activeDuration = activeDuration;
    }

    public void setOutDuration(float outDuration) {
        this.outDuration = outDuration;
    }

    public void setFluxPerSecond(float fluxPerSecond) {
        this.fluxPerSecond = fluxPerSecond;
    }

    public void setActivationFluxFlat(float activationFluxFlat) {
        this.activationFluxFlat = activationFluxFlat;
    }

    public void setActivationFluxPercent(float activationFluxPercent) {
        this.activationFluxPercent = activationFluxPercent;
    }

    public void setHardFlux(boolean hardFlux) {
        this.hardFlux = hardFlux;
    }

    public void setRequiresTarget(boolean requiresTarget) {
        this.requiresTarget = requiresTarget;
    }

    public void setTargetOnlyEnemies(boolean targetOnlyEnemies) {
        this.targetOnlyEnemies = targetOnlyEnemies;
    }

    public void setRange(float range) {
        this.range = range;
    }

    public void setCanUseWhileOverloaded(boolean canUseWhileOverloaded) {
        this.canUseWhileOverloaded = canUseWhileOverloaded;
    }

    public void setCanUseWhileVenting(boolean canUseWhileVenting) {
        this.canUseWhileVenting = canUseWhileVenting;
    }

    public void setUsesChargesOnActivate(boolean usesChargesOnActivate) {
        this.usesChargesOnActivate = usesChargesOnActivate;
    }

    public void setSystemStatsEffectMult(float systemStatsEffectMult) {
        this.systemStatsEffectMult = systemStatsEffectMult;
    }
}
