/*
 * Runs a ship system that speeds up its ship while it is on. Until the OUT state, each call scales
 * flat speed, turn acceleration and acceleration bonuses by effectLevel and also sets fixed
 * repair-time, ammo-regen and flux-cost multipliers. It raises the ship's time multiplier with the
 * square of effectLevel, and for the player's ship it divides the engine-wide time by the same
 * factor under a per-ship key. During OUT only the max speed bonus is dropped; unapply removes
 * everything and re-arms the one-time activation sound.
 */
package data.shipsystems.scripts;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.impl.combat.BaseShipSystemScript;

import java.awt.Color;

public class Moci_SuperTimporalStats extends BaseShipSystemScript {

    /**
     * Scaled by effectLevel, so at 0.5 max speed gains 300, turn acceleration 300 and acceleration
     * 600.
     */
    private static final float SPEED_BOOST = 600f;
    private static final float TURN_SPEED = 600f;    // 转向加成
    private static final float ACCEL_BOOST = 1200f;
    /**
     * Ammo regen is doubled at any effectLevel, and the same value feeds the status text.
     */
    private static final float WEAPON_BOOST = 2.0f;
    private static final float WEAPON_REDUCE = 0.5f;
    private static final float MAX_TIME_MULT = 3f;
    private static final float MIN_TIME_MULT = 0.5f;
    /**
     * Used as 1 / 10, so repair times become 0.1 of normal.
     */
    private static final float REPAIR_RATE_MULT = 10f;         // 修复速率增强

    private static final Color JITTER_COLOR = new Color(90, 165, 255, 55);    // 淡蓝色
    private static final Color JITTER_UNDER_COLOR = new Color(90, 165, 255, 155);

    /**
     * Recomputed on each apply; unapply uses the last value to remove the engine time modifier.
     */
    private String uniqueId;
    private boolean isPlayerShip = false;
    private boolean soundPlayed = false;

    @Override
    public void apply(MutableShipStatsAPI stats, String id, State state, float effectLevel) {
        ShipAPI ship = validateShip(stats);
        if (ship == null) return;

        // The other modifiers keep their last values through OUT until unapply runs.
        if (state == State.OUT) {
            handleSystemDeactivation(stats, id);
        } else {
            // play sound once
            if (!soundPlayed && (state == State.IN || state == State.ACTIVE)) {
                playActivationSound(ship);
                soundPlayed = true;
            }

            applyMovementBoost(stats, id, effectLevel);
            applyTimeManipulation(ship, id,  effectLevel);
            applyVisualEffects(ship, state, effectLevel);
        }
    }

    @Override
    public void unapply(MutableShipStatsAPI stats, String id) {
        stats.getMaxSpeed().unmodify(id);
        stats.getTurnAcceleration().unmodify(id);
        stats.getAcceleration().unmodify(id);

        stats.getTimeMult().unmodify(id);
        stats.getCombatEngineRepairTimeMult().unmodify(id);
        stats.getCombatWeaponRepairTimeMult().unmodify(id);
        stats.getEnergyAmmoRegenMult().unmodify(id);
        stats.getBallisticAmmoRegenMult().unmodify(id);
        stats.getMissileAmmoRegenMult().unmodify(id);
        stats.getEnergyWeaponFluxCostMod().unmodify(id);
        stats.getBallisticWeaponFluxCostMod().unmodify(id);
        stats.getMissileWeaponFluxCostMod().unmodify(id);

        // The engine time modifier is keyed by uniqueId, not id, so it must be removed by the same
        // per-ship key.
        Global.getCombatEngine().getTimeMult().unmodify(uniqueId);
        soundPlayed = false;
    }

    @Override
    public StatusData getStatusData(int index, State state, float effectLevel) {
        if (index == 0) {
            return new StatusData("时空加速场激活", false);
        }
        if (index == 1) {
            // The shown factor is 1 + 2 × effectLevel, e.g. 3.0 at full level and 2.0 at 0.5.
            float timeMult = 1f + WEAPON_BOOST * effectLevel;
            return new StatusData("主观时间流速 x" + String.format("%.1f", timeMult), false);
        }
        return null;
    }

    // ship validation and ID setup
    private ShipAPI validateShip(MutableShipStatsAPI stats) {
        // Non-ship entities return null, and apply then does nothing.
        if (!(stats.getEntity() instanceof ShipAPI)) return null;

        ShipAPI ship = (ShipAPI) stats.getEntity();
        // Checked again on every call, so the engine time change follows whichever ship the player
        // controls at that moment.
        isPlayerShip = (ship == Global.getCombatEngine().getPlayerShip());
        uniqueId = getIdWithShip(ship);
        return ship;
    }

    // apply movement speed enhancement
    private void applyMovementBoost(MutableShipStatsAPI stats, String id, float effectLevel) {
        stats.getMaxSpeed().modifyFlat(id, SPEED_BOOST * effectLevel);
        stats.getTurnAcceleration().modifyFlat(id, TURN_SPEED * effectLevel);
        stats.getAcceleration().modifyFlat(id, ACCEL_BOOST * effectLevel);
        // Repair and ammo-regen multipliers are fixed rather than scaled by effectLevel.
        stats.getCombatEngineRepairTimeMult().modifyMult(id, 1f / REPAIR_RATE_MULT);
        stats.getCombatWeaponRepairTimeMult().modifyMult(id, 1f / REPAIR_RATE_MULT);
        stats.getEnergyAmmoRegenMult().modifyMult(id, WEAPON_BOOST);
        stats.getBallisticAmmoRegenMult().modifyMult(id, WEAPON_BOOST);
        stats.getMissileAmmoRegenMult().modifyMult(id, WEAPON_BOOST);
        stats.getEnergyWeaponFluxCostMod().modifyMult(id, WEAPON_REDUCE);
        stats.getBallisticWeaponFluxCostMod().modifyMult(id, WEAPON_REDUCE);
        stats.getMissileWeaponFluxCostMod().modifyMult(id, WEAPON_REDUCE);
    }

    // apply time manipulation
    private void applyTimeManipulation(ShipAPI ship, String id, float effectLevel) {
        // Quadratic in effectLevel: 0.5 gives 1 + 2 × 0.25 = 1.5, and 1 gives 3.
        float timeMult = 1f + 2f * effectLevel*effectLevel;
        ship.getMutableStats().getTimeMult().modifyMult(id, timeMult);

        if (isPlayerShip) {
            // Dividing engine time by the ship's factor, e.g. 1/3 at full level, slows the rest of
            // the battle by the same factor the player's ship is sped up.
            Global.getCombatEngine().getTimeMult().modifyMult(uniqueId, 1f / timeMult);
        }
    }

    //visual effects
    private void applyVisualEffects(ShipAPI ship, State state, float effectLevel) {
        // During IN the level is divided by the charge-up duration and capped at 1; a 2-second
        // charge-up at effectLevel 0.5 gives 0.25, which the square root raises to 0.5.
        float jitterLevel = state == State.IN ?
                Math.min(1f, effectLevel / ship.getSystem().getChargeUpDur()) : effectLevel;

        jitterLevel = (float) Math.sqrt(jitterLevel);
        ship.setJitter(this, JITTER_COLOR, jitterLevel, 3, 0f, 5f);
        ship.setJitterUnder(this, JITTER_UNDER_COLOR, jitterLevel, 25, 0f, 10f);

        // engine glow effect
        ship.getEngineController().fadeToOtherColor(this, JITTER_COLOR,
                new Color(0, 0, 0, 0), effectLevel, 0.5f);
        // Negative fractions shrink the flame length, width and glow by a quarter.
        ship.getEngineController().extendFlame(this, -0.25f, -0.25f, -0.25f);
    }

    // system deactivation
    private void handleSystemDeactivation(MutableShipStatsAPI stats, String id) {
        stats.getMaxSpeed().unmodify(id);
    }

    // play ability sound effect
    private void playActivationSound(ShipAPI ship) {
        // Pitch 1 and volume 0.5, positioned at the ship and moving with it.
        Global.getSoundPlayer().playSound("Moci_Whales_call", 1f, 0.5f, ship.getLocation(), ship.getVelocity());
    }

    // unique identifier for the system instance
    private String getIdWithShip(ShipAPI ship) {
        // Joins the class name and ship id, so each ship gets its own engine time key.
        return this.getClass().getSimpleName() + "_" + ship.getId();
    }
}
