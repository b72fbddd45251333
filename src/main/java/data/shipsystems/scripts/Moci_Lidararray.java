/*
 * Runs a ship system that arms slots whose IDs start with MAINGUN_, vents flux once those guns are
 * spent, and drives decorative lasers and a beam PD range bonus. Slot IDs start with a fixed
 * prefix. apply and unapply lazily gather the main guns and matching engines and attach one
 * ventBuff listener. While ACTIVE, finite-ammo guns are loaded and the ship vents when all are
 * empty and idle. During OUT, smoke is emitted. Separately, ventBuff watches every vent and grants
 * a timed stat buff scaled by the flux level at that moment.
 */
package data.shipsystems.scripts;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipEngineControllerAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.combat.listeners.AdvanceableListener;
import com.fs.starfarer.api.impl.combat.BaseShipSystemScript;
import com.fs.starfarer.api.loading.WeaponSlotAPI;
import com.fs.starfarer.api.plugins.ShipSystemStatsScript;
import com.fs.starfarer.api.util.IntervalUtil;
import com.fs.starfarer.api.util.Misc;

import data.scripts.weapons.Moci_DecoLaserFacingController;

import java.awt.Color;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.lazywizard.lazylib.MathUtils;
import org.lazywizard.lazylib.VectorUtils;
import org.lwjgl.util.vector.Vector2f;

/**
 * Instance fields carry the arm/vent cycle between frames, so one instance must serve one ship.
 */
public class Moci_Lidararray extends BaseShipSystemScript {
    /**
     * Ship-relative offsets filled by the static block below and shared by every instance; init
     * compares them with live engine positions.
     */
    private static final Set<Vector2f> ENGINE_LOC = new HashSet<>();

    /**
     * Engines of this ship whose positions fell within 1 unit of an ENGINE_LOC offset; ventBuff
     * zeroes their flame while no buff runs.
     */
    private final Set<ShipEngineControllerAPI.ShipEngineAPI> ENGINES = new HashSet<>();
    //maximum laser rotation
    private static final float LASER_MAX_ARC_HALF = 2f;

    //how much ammo to add to each system weapon
    private static final int ADD_AMMO = 3;

    //prefix for all system weapon slots
    private static final String MAIN_GUN_SLOT = "MAINGUN_";
    private static final String SMOKE_SLOT = "SMOKE_";
    //smoke parameters
    private static final float SMOKE_SPEED = 80f;
    private static final float SMOKE_SIZE = 20f;
    private static final float SMOKE_SIZE_MULT = 2.5f;
    private static final float SMOKE_DURATION = 0.8f;
    private static final Color SMOKE_COLOR = new Color(255, 255, 255, 202);

    // glow multipliers on engines while venting
    private static final float ENGINE_GLOW_LENGTH_MULT = 1f;
    private static final float ENGINE_GLOW_WIDTH_MULT = 1f;
    private static final float ENGINE_GLOW_GLOW_MULT = 1.5f;

    /**
     * Seconds of buff at full flux; the buff lasts flux level times this value.
     */
    private static final float FULL_FLUX_BUFF_DURATION = 25f;

    private static final float VENTING_SPEED_INCREASE = 50f;
    private static final float VENTING_ACC_INCREASE = 20f;
    private static final float VENTING_DEC_INCREASE = 20f;
    private static final float VENTING_TURN_RATE_INCREASE = 20f;
    private static final float VENTING_TURN_ACC_INCREASE = 20f;
    /**
     * Applied as a multiplier, so hull, armor and EMP damage taken are halved.
     */
    private static final float VENTING_DAMAGE_TAKEN_MULT = 0.5f;
    /**
     * Repair times are multiplied by 1/10, so repairs run ten times faster.
     */
    private static final float REPAIR_RATE_MULT = 10f;

    private static final Color VENTING_JITTER_COLOR = new Color(255, 255, 255, 45);
    private static final Color VENTING_JITTER_UNDER_COLOR = new Color(100, 165, 255, 155);
    //smoke interval tracker
    IntervalUtil smokeInterval = new IntervalUtil(0.1f, 0.1f);
    //has the init run yet
    boolean init = false;
    //all system weapons
    Set<WeaponAPI> mainGuns = new HashSet<>();
    //has ammo already been added?
    boolean addedAmmo = true;
    //should vent if out of ammo
    boolean shouldVent = false;


    /**
     * Called each frame while the system is on; the OUT branch disarms the guns, and both paths
     * end by updating the lasers and range bonus.
     */
    @Override
    public void apply(MutableShipStatsAPI stats, String id, State state, float effectLevel) {
        if (stats.getEntity() instanceof ShipAPI) {
            ShipAPI ship = (ShipAPI) stats.getEntity();
            // The ship is only reachable through stats, so setup waits for the first call.
            if (!init) init(ship);

            if (state == State.ACTIVE) {
                //if first active frame add ammo
                if (!addedAmmo) {
                    // Cleared by the OUT branch and by unapply, so ammo is loaded once per
                    // activation; its initial true skips loading until one of those has run.
                    addedAmmo = true;
                    for (WeaponAPI weapon : mainGuns) {
                        //if infinite ammo ignore
                        if (weapon.getMaxAmmo() != Integer.MAX_VALUE) {
                            // Sets the count to exactly 3 rather than adding, so leftover ammo
                            // does not stack.
                            weapon.setAmmo(ADD_AMMO);
                            // Arms the vent only if some gun actually received ammo, so
                            // infinite-ammo guns never trigger it.
                            shouldVent = true;
                        }
                    }
                }

                //check if all weapons are finished firing
                boolean outOfAmmo = true;
                // A charge level above zero counts as still firing, so the vent waits until the
                // final shot has finished, not just until ammo hits zero.
                for (WeaponAPI weapon : mainGuns) {
                    if (weapon.getChargeLevel() > 0 || weapon.getAmmo() > 0) {
                        outOfAmmo = false;
                        break;
                    }
                }
                //if all weapons have been used vent
                if (outOfAmmo && shouldVent) {
                    // Cleared at once so the vent fires a single time per loading.
                    ship.getFluxTracker().ventFlux();
                    shouldVent = false;
                }

            } else if (state == State.OUT) {
                addedAmmo = false;
                for (WeaponAPI weapon : mainGuns) {
                    //if infinite ammo ignore
                    if (weapon.getMaxAmmo() != Integer.MAX_VALUE) {
                        weapon.setAmmo(0);
                    }
                }

                //burst out some smoke at regular intervals during chargedown
                CombatEngineAPI engine = Global.getCombatEngine();
                // With a fixed 0.1 s interval this gives about ten bursts per second, regardless
                // of frame rate.
                smokeInterval.advance(engine.getElapsedInLastFrame());
                if (smokeInterval.intervalElapsed()) {
                    for (WeaponSlotAPI slot : ship.getHullSpec().getAllWeaponSlotsCopy()) {
                        if (slot.getId().startsWith(SMOKE_SLOT)) {
                            // Slot offsets are ship-relative, so they are rotated by facing and
                            // moved to the ship's position.
                            Vector2f loc = OffSetToLocation(ship, slot.getLocation());
                            float angle = Misc.normalizeAngle(slot.getAngle() + ship.getFacing());
                            // A unit vector along the slot angle; scaled to 80 and added to the
                            // ship's velocity so the smoke leaves the nozzle while moving with the
                            // ship.
                            Vector2f vel = VectorUtils.getDirectionalVector(loc, MathUtils.getPointOnCircumference(loc, 10f, angle));
                            vel.scale(SMOKE_SPEED);
                            Vector2f.add(ship.getVelocity(), vel, vel);

                            engine.addNebulaSmokeParticle(loc, vel, SMOKE_SIZE, SMOKE_SIZE_MULT, 0.1f, 0.1f, SMOKE_DURATION, SMOKE_COLOR);
                        }
                    }
                }
            }

            //if OUT state all lasers are visible otherwise effect control
            if (state == State.OUT) advance(stats, 1f);
            else advance(stats, effectLevel);
        }
    }

    /**
     * Also runs setup, because unapply may come before any apply.
     */
    @Override
    public void unapply(MutableShipStatsAPI stats, String id) {
        // Must come before the unmodify at the end, since advance re-applies the range bonus;
        // reversing them would leave the bonus in place.
        advance(stats, 0f);
        if (addedAmmo) {
            addedAmmo = false;
        }
        if (stats.getEntity() instanceof ShipAPI) {
            ShipAPI ship = (ShipAPI) stats.getEntity();
            if (!init) init(ship);

            //give weapons 0 ammo on unapply
            for (WeaponAPI weapon : mainGuns) {
                if (weapon.getMaxAmmo() != Integer.MAX_VALUE) {
                    weapon.setAmmo(0);
                }
            }

            //vent if shouldVent is still true
            if (shouldVent) {
                // Any vent still owed when the system ends is paid here, so loaded guns that were
                // never emptied still vent.
                ship.getFluxTracker().ventFlux();
                shouldVent = false;
            }
        }

        //unapply range bonus
        stats.getBeamPDWeaponRangeBonus().unmodify("Moci_Lidarrage_Lidar_Range");
    }

    /**
     * Rotates the offset by facing, then adds the entity's location; e.g. offset (10, 0) with
     * facing 90 becomes (0, 10), then shifted to the entity.
     */
    public static Vector2f OffSetToLocation(final CombatEntityAPI entity, final Vector2f offset) {
        Vector2f loc = new Vector2f(offset);
        VectorUtils.rotate(loc, entity.getFacing(), loc);
        Vector2f.add(loc, entity.getLocation(), loc);
        return loc;
    }

    /**
     * Both the weapon set and ENGINES only grow here, and the init flag makes this run once per
     * instance.
     */
    private void init(ShipAPI ship) {
        init = true;
        //find all main gun weapons
        for (WeaponAPI weapon : ship.getAllWeapons()) {
            if (weapon.getSlot().getId().startsWith(MAIN_GUN_SLOT)) {
                mainGuns.add(weapon);
            }
        }

        // Checks by class so repeated setup does not stack listeners on one ship.
        if (!ship.hasListenerOfClass(ventBuff.class)) {
            ship.addListener(new ventBuff(ship));
        }

        for (ShipEngineControllerAPI.ShipEngineAPI eng : ship.getEngineController().getShipEngines()) {
            for (Vector2f offset : ENGINE_LOC) {
                Vector2f loc = OffSetToLocation(ship, offset);
                // A 1-unit tolerance absorbs float error between the rotated offset and the
                // engine's reported position.
                if (Misc.getDistance(loc, eng.getLocation()) < 1f) {
                    ENGINES.add(eng);
                }
            }
        }
    }

    /**
     * The level sets how far the decorative lasers show; OUT passes 1 and unapply passes 0.
     */
    private void advance(MutableShipStatsAPI stats, float effectLevel) {
        if (stats.getEntity() instanceof ShipAPI) {
            ShipAPI ship = (ShipAPI) stats.getEntity();

            float maxRange = 0f;
            for (WeaponAPI weapon : mainGuns) {
                if (weapon.getSlot().getId().startsWith(MAIN_GUN_SLOT)) {
                    maxRange = Math.max(maxRange, weapon.getRange());
                }
            }
            // Flat bonus equals the longest main gun range minus 1000; e.g. a 1400 range gun gives
            // +400, and no main guns gives -1000.
            stats.getBeamPDWeaponRangeBonus().modifyFlat("Moci_Lidarrage_Lidar_Range", maxRange - 1000f);

            //drive the decorative laser weapons
            Map<String, List<Moci_DecoLaserFacingController>> map = getDecoWeapons(ship);
            for (String key : map.keySet()) {
                // Signs alternate within each list, so its controllers get +2, -2, +2 ... degree
                // arcs; i restarts at 1 for each key.
                int i = 1;
                for (Moci_DecoLaserFacingController weapon : map.get(key)) {
                    weapon.run(effectLevel, ship.getFacing(), LASER_MAX_ARC_HALF * i);
                    i *= -1;
                }
            }
        }
    }

    /**
     * Returns the map stored in the ship's custom data, creating and storing an empty one on first
     * use so later calls share it; this class only reads it.
     */
    public static Map<String, List<Moci_DecoLaserFacingController>> getDecoWeapons(ShipAPI ship) {
        if (ship.getCustomData().containsKey("Moci_DragonlikeLaserWeapon")) {
            return (Map<String, List<Moci_DecoLaserFacingController>>) ship.getCustomData().get("Moci_DragonlikeLaserWeapon");
        }

        Map<String, List<Moci_DecoLaserFacingController>> map = new HashMap();
        ship.setCustomData("Moci_DragonlikeLaserWeapon", map);
        return map;
    }


    /**
     * Inner class, so it reads ENGINES of the script instance that created it.
     */
    private class ventBuff implements AdvanceableListener {
        final ShipAPI ship;
        boolean venting = false;
        float duration = 0f;

        private ventBuff(final ShipAPI ship) {
            this.ship = ship;
        }

        @Override
        public void advance(float amount) {
            CombatEngineAPI engine = Global.getCombatEngine();
            // Skips all work while paused, so the buff timer does not drain.
            if (engine != null && !engine.isPaused() && ship != null && ship.isAlive()) {
                // The status line only appears for the player's ship, but the timer below runs for
                // every ship.
                if (duration > 0f && ship == engine.getPlayerShip()) {
                    if (STATUS_ICON == null || STATUS_NAME == null || STATUS_DESC_FORMAT == null) {
                        return;
                    }
                    float damageReduction=50f;
                    String desc = "";
                    try {
                        // The string formats each value with %s; the speed shows as 50 and the
                        // remaining time is truncated to whole seconds.
                        desc = String.format(STATUS_DESC_FORMAT,
                                (int) VENTING_SPEED_INCREASE,
                                (int) (damageReduction) + "%",
                                (int) duration);
                    } catch (Exception e) {
                        // Fallback text used if formatting throws.
                        desc = "BUFF激活中";
                    }

                    // The fixed key object makes each frame refresh one status entry instead of
                    // adding a new one.
                    engine.maintainStatusForPlayerShip(
                            Moci_STATUS_KEY,
                            STATUS_ICON,
                            STATUS_NAME,
                            desc,
                            false
                    );
                }

                if (!venting) {
                    // The venting flag turns the continuous vent state into a single start event,
                    // so one vent grants one buff.
                    if (ship.getFluxTracker().isVenting()) {
                        venting = true;
                        // Uses flux level at vent start; e.g. 0.6 flux gives 0.6 × 25 = 15 s. A
                        // new vent during a buff replaces the remaining time.
                        addBuff(ship.getFluxLevel() * FULL_FLUX_BUFF_DURATION);
                    }
                } else {
                    if (ship.getFluxTracker().isVenting()) {
                        //still venting, do nothing and wait
                    } else {
                        //venting stopped!
                        venting = false;
                    }
                }

                if (duration > 0f) {
                    duration -= amount;
                    // Mirrors the remaining time into custom data each frame.
                    ship.setCustomData("LIDAR_BUFF_DURATION", duration);

                    //glow and jitter
                    ship.setJitterUnder(ship, VENTING_JITTER_UNDER_COLOR, 1f, 25, 0f, 9f);
                    ship.setJitter(ship, VENTING_JITTER_COLOR, 1f, 2, 0f, 5f);

                    // Passing this as the key ties the flame extension to the listener.
                    ship.getEngineController().extendFlame(this, ENGINE_GLOW_LENGTH_MULT, ENGINE_GLOW_WIDTH_MULT, ENGINE_GLOW_GLOW_MULT);

                    // Removal happens only on the frame the timer crosses zero.
                    if (duration <= 0f) {
                        removeBuff();
                    }
                } else {
                    //keep the matched engines unlit while no buff is active
                    for (ShipEngineControllerAPI.ShipEngineAPI eng : ENGINES) {
                        // Repeated each frame while the timer is not positive.
                        ship.getEngineController().setFlameLevel(eng.getEngineSlot(), 0f);
                    }
                }
            }
        }

        /**
         * Every modifier shares buffId, so calling again replaces earlier values instead of
         * stacking.
         */
        void addBuff(float duration) {
            this.duration = duration;
            ship.setCustomData("LIDAR_BUFF_DURATION", duration);

            MutableShipStatsAPI stats = ship.getMutableStats();

            //add those buffs
            stats.getMaxSpeed().modifyFlat(buffId, VENTING_SPEED_INCREASE);

            stats.getAcceleration().modifyFlat(buffId, VENTING_ACC_INCREASE);
            stats.getDeceleration().modifyFlat(buffId, VENTING_DEC_INCREASE);

            stats.getTurnAcceleration().modifyFlat(buffId, VENTING_TURN_ACC_INCREASE);
            stats.getMaxTurnRate().modifyFlat(buffId, VENTING_TURN_RATE_INCREASE);

            stats.getHullDamageTakenMult().modifyMult(buffId, VENTING_DAMAGE_TAKEN_MULT);
            stats.getArmorDamageTakenMult().modifyMult(buffId, VENTING_DAMAGE_TAKEN_MULT);
            stats.getEmpDamageTakenMult().modifyMult(buffId, VENTING_DAMAGE_TAKEN_MULT);

            // Repair time multiplier of 0.1.
            stats.getCombatEngineRepairTimeMult().modifyMult(buffId, 1f / REPAIR_RATE_MULT);
            stats.getCombatWeaponRepairTimeMult().modifyMult(buffId, 1f / REPAIR_RATE_MULT);
        }

        void removeBuff() {
            // Reverses addBuff under the same buffId and drops the mirrored duration key.
            ship.getCustomData().remove("LIDAR_BUFF_DURATION");

            MutableShipStatsAPI stats = ship.getMutableStats();


            //remove those buffs
            stats.getMaxSpeed().unmodify(buffId);

            stats.getAcceleration().unmodify(buffId);
            stats.getDeceleration().unmodify(buffId);

            stats.getTurnAcceleration().unmodify(buffId);
            stats.getMaxTurnRate().unmodify(buffId);

            stats.getHullDamageTakenMult().unmodify(buffId);
            stats.getArmorDamageTakenMult().unmodify(buffId);
            stats.getEmpDamageTakenMult().unmodify(buffId);

            stats.getCombatEngineRepairTimeMult().unmodify(buffId);
            stats.getCombatWeaponRepairTimeMult().unmodify(buffId);
        }
    }

    static {
        // Entries come in pairs that differ only in the sign of y.
        ENGINE_LOC.add(new Vector2f(31, 126));
        ENGINE_LOC.add(new Vector2f(28, 123));
        ENGINE_LOC.add(new Vector2f(26, 120));
        ENGINE_LOC.add(new Vector2f(-34, 127));
        ENGINE_LOC.add(new Vector2f(31, -126));
        ENGINE_LOC.add(new Vector2f(28, -123));
        ENGINE_LOC.add(new Vector2f(26, -120));
        ENGINE_LOC.add(new Vector2f(-34, -127));
    }

    /**
     * A unique identity object used only as the status key.
     */
    private static final Object Moci_STATUS_KEY = new Object();
    private static final String STATUS_ICON = "graphics/icons/hullsys/damper_field.png";
    private static final String STATUS_NAME = "幅能装甲";
    /**
     * Three %s slots, filled in order: speed bonus, damage reduction text, remaining seconds.
     */
    private static final String STATUS_DESC_FORMAT = "最高速度+ %s | 机动性提高 | 减伤 %s | 剩余: %s ";
    /**
     * Shared modifier ID for all of addBuff's stats.
     */
    private static final String buffId = "Moci_Lidararray_ventBuff";

}
