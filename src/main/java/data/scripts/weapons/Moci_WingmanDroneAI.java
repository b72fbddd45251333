/*
 * Keeps a drone near a mothership and between it and incoming fire; the drone has no targeting of
 * its own. advance ticks three timers. One refreshes a list of nearby enemy non-fighter ships.
 * Another picks the strongest projectile or beam aimed at the mothership. The third occasionally
 * picks an enemy ship carrying heavy weapons. advance then calls maneuver every frame. maneuver
 * sums weighted unit vectors to intercept the threat, keep clear of enemy ships, hold a band
 * around the mothership and follow its motion. It circles the mothership when those vectors nearly
 * cancel. The resulting direction is applied as a heading without turning the drone.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.BeamAPI;
import com.fs.starfarer.api.combat.CollisionGridAPI;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.GuidedMissileAI;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.ShipAIConfig;
import com.fs.starfarer.api.combat.ShipAIPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipwideAIFlags;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.util.IntervalUtil;
import com.fs.starfarer.api.util.Misc;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.lazywizard.lazylib.MathUtils;
import org.lazywizard.lazylib.VectorUtils;
import org.lazywizard.lazylib.combat.AIUtils;
import org.lwjgl.util.vector.Vector2f;

public class Moci_WingmanDroneAI implements ShipAIPlugin {
    private final ShipAPI drone;
    private final ShipAPI mothership;

    //威胁检测
    private IntervalUtil threatFinder = new IntervalUtil(0.2f, 0.3f);
    /**
     * Heaviest hostile projectile aimed at the mothership; reset to null at the start of every
     * scan.
     */
    private CombatEntityAPI threat;
    /**
     * Weapon of the first sustained beam on the mothership dealing at least 500 damage. It only
     * makes hasThreat true; steering follows threat alone.
     */
    private WeaponAPI beamThreatSource;

    //下风预判
    private IntervalUtil threatHolderTracker = new IntervalUtil(2f, 3f);
    /**
     * Kept until it dies or moves more than 2500 units from the mothership; used only to choose
     * which way to circle.
     */
    private ShipAPI potentialThreatHolder = null;

    //避碰检测
    private static final float MAX_HARD_AVOID_RANGE = 200f;
    /**
     * Base clearance added to an enemy's collision radius. maneuver varies it by ±25% and triples
     * it while intercepting.
     */
    private static final float AVOID_RANGE = 50f;
    private static final float COHESION_RANGE = 100f;
    /**
     * Refreshed every 0.05–0.1 s, much more often than the threat scans.
     */
    private IntervalUtil updateListTracker = new IntervalUtil(0.05f, 0.1f);
    /**
     * Holds only enemy ships that are not fighters, despite the wider element type.
     */
    private List<CombatEntityAPI> hardAvoidList = new ArrayList<>(); //散开

    private ShipwideAIFlags flags = new ShipwideAIFlags();
    private ShipAIConfig config = new ShipAIConfig();
    private float elapsed = 0f;

    public Moci_WingmanDroneAI(ShipAPI drone, ShipAPI mothership) {
        this.drone = drone;
        this.mothership = mothership;

        // Scanning in the constructor lets the drone react before threatFinder first elapses; this
        // needs a non-null mothership.
        doThreatAnalysis();
    }

    @Override
    public void advance(float amount) {
        if (Global.getCombatEngine().isPaused()) return;
        // A dead mothership stops all steering, so the drone's engine controls are left untouched.
        if (drone == null || mothership == null || !drone.isAlive() || !mothership.isAlive()) return;

        // Timers advance only past the pause check above, so every scan pauses with the engine.
        flags.advance(amount);
        updateListTracker.advance(amount);
        threatFinder.advance(amount);
        threatHolderTracker.advance(amount);

        if (updateListTracker.intervalElapsed()) {
            updateHardAvoidList();
        }
        if (threatFinder.intervalElapsed()) {
            doThreatAnalysis();
        }
        if (threatHolderTracker.intervalElapsed()) {
            threatHolderAnalysis();
        }

        maneuver();

        if (!Global.getCombatEngine().isPaused()) {
            elapsed += amount;
        }
    }

    private void updateHardAvoidList() {
        //load list of hard avoid entities
        hardAvoidList.clear();

        CollisionGridAPI grid = Global.getCombatEngine().getAiGridShips();
        // The query box is 400 by 400 units centred on the drone.
        Iterator<Object> iter = grid.getCheckIterator(drone.getLocation(), MAX_HARD_AVOID_RANGE * 2f, MAX_HARD_AVOID_RANGE * 2f);
        while (iter.hasNext()) {
            Object o = iter.next();
            if (!(o instanceof ShipAPI) || ((ShipAPI) o).isFighter() || ((ShipAPI) o).getOwner() == drone.getOwner())
                continue;
            hardAvoidList.add((ShipAPI) o);
        }
    }

    private void maneuver() {
        if (mothership == null) return;
        CombatEngineAPI engine = Global.getCombatEngine();

        float avoidRange = AVOID_RANGE;
        //make avoidRange ebb and flow over time
        // dont want drones to hug/shove eachother on a consistent radius
        float sin = (float) Math.sin(engine.getElapsedInContactWithEnemy() * 1);
        float mult = 1f + (sin * 0.25f);
        avoidRange *= mult;

        //fine tuned blend of various priorities to choose a vector direction
        Vector2f total = new Vector2f();

        //intercept incoming threat
        if (hasThreat() && threat != null) {
            // Targets where the drone could meet the threat at top speed; a null result skips the
            // interception pull.
            Vector2f tInter = AIUtils.getBestInterceptPoint(drone.getLocation(), drone.getMaxSpeedWithoutBoost(), threat.getLocation(), threat.getVelocity());
            if (tInter != null) {
                float dist = Misc.getDistance(drone.getLocation(), tInter);
                Vector2f dir = Misc.getUnitVectorAtDegreeAngle(Misc.getAngleInDegrees(drone.getLocation(), tInter));
                // The pull grows with distance and is capped at 200 units: 100 units away gives
                // weight 1.5, and 300 away gives 3.
                float f = dist / MAX_HARD_AVOID_RANGE;
                if (f > 1f) f = 1f;
                dir.scale(f * 3f);
                Vector2f.add(total, dir, total);

                avoidRange *= 3f;
            }
        }
        boolean hardAvoiding = false;

        //ships, don't collide
        for (CombatEntityAPI other : hardAvoidList) {
            float dist = Misc.getDistance(drone.getLocation(), other.getLocation());
            // Example: radius 100 with clearance 50 gives 200. At 100 units, f is 0.5 and the push
            // weight is 2.5.
            float hardAvoidRange = other.getCollisionRadius() + avoidRange + 50f;
            if (dist < hardAvoidRange) {
                Vector2f dir = Misc.getUnitVectorAtDegreeAngle(Misc.getAngleInDegrees(other.getLocation(), drone.getLocation()));
                float f = 1f - (dist / hardAvoidRange);
                dir.scale(f * 5f);
                Vector2f.add(total, dir, total);

                hardAvoiding = f > 0.5f;
            }
        }

        //stay close to the mothership without colliding
        float sourceRejoin = mothership.getCollisionRadius() + (mothership.getHullSize().ordinal() * 20f);
        float sourceRepel = mothership.getCollisionRadius() + (mothership.getHullSize().ordinal() * 10f);
        float sourceCohesion = mothership.getCollisionRadius() + (200f);

        float dist = Misc.getDistance(drone.getLocation(), mothership.getLocation());
        if (dist > sourceRejoin) {
            Vector2f dir = Misc.getUnitVectorAtDegreeAngle(Misc.getAngleInDegrees(drone.getLocation(), mothership.getLocation()));
            // f is negative below sourceRejoin + 200, giving a weak outward push, and positive
            // beyond it. Example: rejoin 150 at distance 450 gives 450/350 - 1 ≈ 0.29.
            float f = dist / (sourceRejoin + 200f) - 1;
            dir.scale(f * 0.5f);
            Vector2f.add(total, dir, total);
        }
        if (dist < sourceRepel) {
            Vector2f dir = Misc.getUnitVectorAtDegreeAngle(Misc.getAngleInDegrees(mothership.getLocation(), drone.getLocation()));
            // Repulsion rises linearly to weight 5 at the mothership's centre.
            float f = 1 - dist / sourceRepel;
            dir.scale(f * 5f);
            Vector2f.add(total, dir, total);
        }
        // Only when the mothership moves faster than 20: the drone is nudged along its velocity,
        // more strongly the closer it is.
        if (dist < sourceCohesion && mothership.getVelocity().length() > 20f) {
            Vector2f dir = new Vector2f(mothership.getVelocity());
            Misc.normalise(dir);
            float f = 1f - (dist / sourceCohesion);
            dir.scale(f * 1f);
            Vector2f.add(total, dir, total);
        }

        //if no other behavior applies, circle the source by taking theta perpendicular to the vector between drone and source
        if (total.length() <= 0.05f) {
            // Re-rolled every idle frame, so the circling side can change between frames.
            float offset = Math.random() > 0.5f ? 90f : -90f; //choose my favorite circle
            if (potentialThreatHolder != null) {
                float diff = MathUtils.getShortestRotation(VectorUtils.getAngle(mothership.getLocation(), drone.getLocation()), VectorUtils.getAngle(mothership.getLocation(), potentialThreatHolder.getLocation()));
                // Beyond 60 degrees between drone and holder, as seen from the mothership, the
                // sign of diff overrides the coin flip.
                if (Math.abs(diff) > 60f) offset = diff > 0 ? -90f : 90f; //spin the opposite way away from the threat holder, if possible
            }
            Vector2f dir = Misc.getUnitVectorAtDegreeAngle(Misc.getAngleInDegrees(drone.getLocation(), mothership.getLocation()) + offset);
            dir.scale(1f);
            Vector2f.add(total, dir, total);
        }

        if (total.length() > 0) {
            float dir = Misc.getAngleInDegrees(total);
            // Only the direction of total is used; 10000 is passed as the desired speed.
            engine.headInDirectionWithoutTurning(drone, dir, 10000f);
            drone.getEngineController().forceShowAccelerating();
        }
    }

    private void doThreatAnalysis() {
        threat = null;
        beamThreatSource = null;

        //projectiles
        float dmgMax = 0f;
        for (DamagingProjectileAPI proj : Global.getCombatEngine().getProjectiles()) {
            // Skips owner 100, the mothership's own side, and anything under 200 damage.
            if (proj.getOwner() == 100 || proj.getOwner() == mothership.getOwner()) continue;
            if (proj.getDamageAmount() < 200f) continue;
            if (isAimingSource(proj, mothership)
                    && (proj.getDamageAmount() > dmgMax || (proj.getDamageAmount() == dmgMax && Math.random() > 0.5f))) {
                // Only projectiles within 2000 units count; the comparison uses squared distances.
                if (MathUtils.getDistanceSquared(mothership.getLocation(), proj.getLocation()) <= 2000f * 2000f) {
                    threat = proj;
                    dmgMax = proj.getDamageAmount();
                }
            }
        }

        //beams
        for (BeamAPI beam : Global.getCombatEngine().getBeams()) {
            if (!(beam.getDamageTarget() instanceof ShipAPI)) continue;
            // Only beams whose damage target is the mothership itself; the loop stops at the first
            // beam that passes.
            if ((ShipAPI) beam.getDamageTarget() != mothership) continue;
            if (beam.getDamage().getDamage() < 500f) continue;
            if (beam.getWeapon().isBurstBeam()) continue;
            beamThreatSource = beam.getWeapon();
            break;
        }
    }

    //only should scan periodically
    private void threatHolderAnalysis() {
        // Returns early while the current pick is alive and within 2500, so a new pick is made
        // only after the old one is lost.
        if (potentialThreatHolder != null) {
            if (!potentialThreatHolder.isAlive() || MathUtils.getDistance(potentialThreatHolder.getLocation(), mothership.getLocation()) > 2500f) {
                potentialThreatHolder = null;
            } else { //no need to reiterate
                return;
            }
        }
        List<ShipAPI> list = AIUtils.getNearbyEnemies(mothership, 2000f);
        for (ShipAPI s : list) {
            if (s.getOwner() == 100 || s.getOwner() == mothership.getOwner()) continue;
            float sumTotal = 0f;
            for (WeaponAPI w : s.getUsableWeapons()) {
                if (w.getDamage().getDamage() >= 500f && w.getCooldownRemaining() <= 2f) sumTotal += w.getDamage().getDamage();
            }
            // Chance is heavy damage / (heavy damage + 4000): 4000 gives 50%. Each success
            // overwrites earlier picks in the loop, so the last success wins.
            if (Math.random() < sumTotal / (sumTotal + 4000f)) {
                //random pick, weighted by heavy weapon damage
                potentialThreatHolder = s;
            }
        }
    }

    private boolean hasThreat() {
        return beamThreatSource != null || threat != null;
    }

    private boolean isAimingSource(DamagingProjectileAPI proj, ShipAPI source) {
        if (proj.isFading() || proj.isExpired()) return false;
        if (proj instanceof MissileAPI) {
            MissileAPI m = (MissileAPI) proj;
            if (m.isGuided() && m.getAI() instanceof GuidedMissileAI) {
                // A guided missile counts only by its AI target, whatever its current path.
                return ((GuidedMissileAI) m.getAI()).getTarget() == source;
            }
        }
        // Segment from the projectile to 1500 times its velocity ahead. The shot counts if that
        // segment passes within the mothership's shield radius.
        Vector2f closest = MathUtils.getNearestPointOnLine(source.getLocation(), proj.getLocation(), Vector2f.add(proj.getLocation(), (Vector2f) new Vector2f(proj.getVelocity()).scale(1500f), null));
        return MathUtils.getDistance(closest, source.getLocation()) <= source.getShieldRadiusEvenIfNoShield();
    }

    @Override
    public void setDoNotFireDelay(float amount) {
    }

    @Override
    public void forceCircumstanceEvaluation() {
        // Lets the engine force an immediate threat rescan.
        doThreatAnalysis();
    }

    @Override
    public ShipwideAIFlags getAIFlags() {
        return flags;
    }

    @Override
    public void cancelCurrentManeuver() {
    }

    @Override
    public ShipAIConfig getConfig() {
        return config;
    }

    @Override
    public boolean needsRefit() {
        return false;
    }
}
