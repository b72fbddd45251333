/*
 * Drives one ship that seeks out an allied ship carrying the Moci_VortexClanEvolution hullmod,
 * flies to it and is consumed by it. advance runs a small state machine. SEARCHING rescans on a
 * short random interval and keeps the highest-scoring valid ally. APPROACHING steers toward the
 * target's mouth weapon, or its hull centre, with a PID controller. FEEDING pins the ship there
 * for a fixed time before performFeeding tags and heals the target and removes this ship. Every
 * frame re-applies a FIGHTER collision override through the shared Moci_CollisionStateManager, and
 * abort withdraws it once the ship dies or feeding ends.
 */
package data.hullmods;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.ShipAIConfig;
import com.fs.starfarer.api.combat.ShipAIPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipwideAIFlags;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.util.IntervalUtil;
import com.fs.starfarer.api.util.Misc;

import data.scripts.Moci_CollisionStateManager;

import java.awt.Color;
import java.util.Iterator;
import java.util.List;

import org.lazywizard.lazylib.VectorUtils;
import org.lwjgl.util.vector.Vector2f;
import org.magiclib.subsystems.drones.PIDController;

public class Moci_FeedingAI implements ShipAIPlugin {

    private ShipwideAIFlags flag;
    private ShipAIConfig config;
    private ShipAPI ship;

    private ShipAPI targetShip = null;
    private WeaponAPI mouthWeapon = null;
    /**
     * One controller instance is reused for both the approach and the wandering movement.
     */
    private PIDController controller = new PIDController(2f, 2f, 6f, 0.5f);
    /**
     * The target scan runs once per 1 to 1.5 seconds of combat time rather than every frame.
     */
    private IntervalUtil scanInterval = new IntervalUtil(1f, 1.5f);
    
    /**
     * Set when feeding ends, whether it succeeded or the target was lost; from then on advance
     * only calls abort.
     */
    private boolean feedingComplete = false;
    private float animationTimer = 0f;
    
    /**
     * COMPLETED has no case in advance's switch because it is always set together with
     * feedingComplete, so advance returns at its early abort check first.
     */
    public enum STATE {
        SEARCHING,
        APPROACHING,
        FEEDING,
        COMPLETED
    }
    private STATE state = STATE.SEARCHING;
    
    private static final String COLLISION_MODIFIER_ID = "Moci_FeedingAI";
    private static final int COLLISION_PRIORITY = 200;
    
    private Moci_CollisionStateManager collisionManager;
    
    private static final float SCAN_RANGE = 1500f;
    /**
     * The distance from this ship to the aim point (mouth weapon or hull centre) at which the
     * approach turns into feeding.
     */
    private static final float FEEDING_RANGE = 50f;
    /**
     * Hull-level fractions used by calculateTargetScore to add a bonus for badly damaged allies.
     */
    private static final float CRITICAL_HEALTH_THRESHOLD = 0.15f;
    private static final float LOW_HEALTH_THRESHOLD = 0.5f;
    /**
     * Seconds the ship stays pinned to the target before performFeeding runs.
     */
    private static final float ANIMATION_DURATION = 2.0f;
    /**
     * Only shown in the floating text on the fed ship; this class adds no points itself.
     */
    private static final int EVOLUTION_POINTS_PER_FOOD = 3;

    public Moci_FeedingAI(ShipAPI ship, ShipwideAIFlags flag, ShipAIConfig config) {
        this.ship = ship;
        this.flag = flag;
        this.config = config;
        this.collisionManager = Moci_CollisionStateManager.getInstance();
        // Registers the ship's default collision with the manager before any modifier is pushed
        // for it.
        collisionManager.initializeDefaultCollision(ship);
    }

    @Override
    public void setDoNotFireDelay(float amount) {}

    @Override
    public void forceCircumstanceEvaluation() {}

    @Override
    public void advance(float amount) {
        // Dead or finished ships abort on every call, which restores controls and drops the
        // collision modifier.
        if (!ship.isAlive() || feedingComplete) {
            abort();
            return;
        }
        
        // Re-applied every frame so the modifier stays in force for as long as this AI runs; abort
        // removes it by the same id.
        collisionManager.setCollisionModifier(ship, COLLISION_MODIFIER_ID, COLLISION_PRIORITY, CollisionClass.FIGHTER);

        switch (state) {
            case SEARCHING:
                advanceSearching(amount);
                break;
            case APPROACHING:
                advanceApproaching(amount);
                break;
            case FEEDING:
                advanceFeeding(amount);
                break;
        }
    }
    
    private void advanceSearching(float amount) {
        scanInterval.advance(amount);
        
        if (scanInterval.intervalElapsed()) {
            // A found target moves the AI straight to APPROACHING. If nothing qualifies, the state
            // stays SEARCHING and the next interval tries again.
            if (targetShip == null || !isValidTarget(targetShip)) {
                targetShip = findBestTarget();
                if (targetShip != null) {
                    mouthWeapon = findMouthWeapon(targetShip);
                    state = STATE.APPROACHING;
                }
            }
        }
        
        // wander picks a fresh random point each frame while there is no target.
        if (targetShip == null) {
            wander();
        }
    }
    
    private void advanceApproaching(float amount) {
        // A target that dies, changes side or moves beyond SCAN_RANGE sends the AI back to
        // searching. The mouth weapon is cleared with the target so a stale one is not used.
        if (targetShip == null || !isValidTarget(targetShip)) {
            state = STATE.SEARCHING;
            targetShip = null;
            mouthWeapon = null;
            return;
        }
        
        Vector2f targetLoc;
        float targetFacing = 0f;
        
        // Aims at the mouth weapon's position and current angle when the target has one, otherwise
        // at the hull centre and facing.
        if (mouthWeapon != null) {
            targetLoc = mouthWeapon.getLocation();
            targetFacing = mouthWeapon.getCurrAngle();
        } else {
            targetLoc = targetShip.getLocation();
            targetFacing = targetShip.getFacing();
        }
        
        float dist = Misc.getDistance(ship.getLocation(), targetLoc);
        
        // On entering feeding, the ship and its modules play the landing animation onto the
        // target. The ship is then made intangible and inert: no collision, phased, and controls,
        // defenses and ship system locked until abort.
        if (dist <= FEEDING_RANGE) {
            state = STATE.FEEDING;
            animationTimer = 0f;
            
            ship.beginLandingAnimation(targetShip);
            
            List<ShipAPI> modules = ship.getChildModulesCopy();
            for (ShipAPI module : modules) {
                module.beginLandingAnimation(targetShip);
            }
            
            ship.setCollisionClass(CollisionClass.NONE);
            ship.setPhased(true);
            ship.setControlsLocked(true);
            ship.setDefenseDisabled(true);
            ship.setShipSystemDisabled(true);
        } else {
            // Far out, the ship faces the point it flies to; inside 200 units it turns to the
            // target's facing so it arrives aligned. For example, at 300 units it heads toward the
            // mouth, and at 120 units it matches the mouth's angle.
            if (dist >= 200f) {
                controller.move(targetLoc, ship);
                controller.rotate(VectorUtils.getAngle(ship.getLocation(), targetLoc), ship);
            } else {
                controller.move(targetLoc, ship);
                controller.rotate(targetFacing, ship);
            }
        }
    }
    
    private void advanceFeeding(float amount) {
        // Losing the target mid-feed ends without performFeeding, so this ship survives, and the
        // next advance aborts and re-enables it.
        if (targetShip == null || !targetShip.isAlive()) {
            state = STATE.COMPLETED;
            feedingComplete = true;
            return;
        }
        
        animationTimer += amount;
        
        Vector2f targetLoc;
        float targetFacing = 0f;
        
        if (mouthWeapon != null) {
            targetLoc = mouthWeapon.getLocation();
            targetFacing = mouthWeapon.getCurrAngle();
        } else {
            targetLoc = targetShip.getLocation();
            targetFacing = targetShip.getFacing();
        }
        
        // The position is set directly each frame, overriding movement, so the ship stays on a
        // moving mouth.
        ship.getLocation().set(targetLoc);
        ship.setFacing(targetFacing);
        
        // At 1/60 s per frame the timer reaches 2.0 after about 120 frames.
        if (animationTimer >= ANIMATION_DURATION) {
            performFeeding();
            state = STATE.COMPLETED;
            feedingComplete = true;
        }
    }

    private ShipAPI findBestTarget() {
        ShipAPI bestTarget = null;
        float bestScore = -1f;
        
        // The grid query is a 3000 by 3000 box centred on the ship, which covers the 1500-unit
        // radius; isValidTarget then trims the result to the circle.
        Iterator<Object> iter = Global.getCombatEngine()
            .getAiGridShips().getCheckIterator(ship.getLocation(), SCAN_RANGE * 2, SCAN_RANGE * 2);
        
        while (iter.hasNext()) {
            Object obj = iter.next();
            if (!(obj instanceof ShipAPI)) continue;
            
            ShipAPI candidate = (ShipAPI) obj;
            
            if (!isValidTarget(candidate)) continue;
            
            float score = calculateTargetScore(candidate);
            
            // Starting at -1 lets the first valid candidate win even with a score of 0; ties keep
            // the earlier candidate.
            if (score > bestScore) {
                bestScore = score;
                bestTarget = candidate;
            }
        }
        
        return bestTarget;
    }
    
    /**
     * Used both to pick targets and to recheck them every approach frame, so a target pulling
     * beyond SCAN_RANGE also breaks off the approach.
     */
    private boolean isValidTarget(ShipAPI target) {
        if (!target.isAlive()) return false;
        if (target.getOwner() != ship.getOwner()) return false;
        if (target == ship) return false;
        
        if (target.isFighter() || target.isDrone()) return false;
        if (!target.getVariant().getHullMods().contains("Moci_VortexClanEvolution")) return false;
        
        // D-hull variants resolve to their parent hull id, so damaged versions still match the
        // evolution lookup.
        String hullId = target.getHullSpec().getDParentHullId();
        if (hullId == null) hullId = target.getHullSpec().getHullId();
        
        int evolutionIndex = Moci_VortexClanEvolution.getEvolutionIndex(hullId);
        if (evolutionIndex < 0) return false;
        
        float dist = Misc.getDistance(ship.getLocation(), target.getLocation());
        if (dist > SCAN_RANGE) return false;
        
        return true;
    }
    
    /**
     * Example: hull level 0.1, evolution index 2, distance 750. The score starts at 1000 + 120 =
     * 1120. The distance factor is 0.5, giving 1120 × 0.75 = 840. The health factor is 0.9, giving
     * 840 × 0.93 = 781.2.
     */
    private float calculateTargetScore(ShipAPI target) {
        float score = 0f;
        
        float health = target.getHullLevel();
        if (health <= CRITICAL_HEALTH_THRESHOLD) {
            score += 1000f;
        } else if (health <= LOW_HEALTH_THRESHOLD) {
            score += 500f;
        }
        
        float sizeScore = getSizeScore(target);
        score += sizeScore;
        
        float dist = Misc.getDistance(ship.getLocation(), target.getLocation());
        // isValidTarget already limits distance to SCAN_RANGE, so the factor stays between 0 and
        // 1.
        float distanceFactor = Math.max(0f, (SCAN_RANGE - dist) / SCAN_RANGE);
        score *= (0.5f + 0.5f * distanceFactor);
        
        float healthFactor = 1f - health;
        score *= (0.3f + 0.7f * healthFactor);
        
        return score;
    }
    
    /**
     * Valid targets always have an evolution index of 0 or more, so when called from
     * calculateTargetScore only the first branch is reached. The fleet-point and hull-size
     * fallbacks serve ships without an index.
     */
    private float getSizeScore(ShipAPI target) {
        int evolutionIndex = getEvolutionIndex(target);
        if (evolutionIndex >= 0) {
            return 100f + evolutionIndex * 10f;
        }
        
        float fleetPts = target.getFleetMember() != null 
            ? target.getFleetMember().getDeploymentPointsCost() 
            : 0f;
        
        if (fleetPts <= 0f) {
            switch (target.getHullSize()) {
                case FRIGATE: return 20f;
                case DESTROYER: return 40f;
                case CRUISER: return 60f;
                case CAPITAL_SHIP: return 80f;
                default: return 10f;
            }
        }
        
        return fleetPts * 2f;
    }
    
    private int getEvolutionIndex(ShipAPI target) {
        String hullId = target.getHullSpec().getDParentHullId();
        if (hullId == null) hullId = target.getHullSpec().getHullId();
        return Moci_VortexClanEvolution.getEvolutionIndex(hullId);
    }
    
    /**
     * Returns the first weapon whose slot id contains one of the marker substrings, lower-casing
     * first so Latin markers match in any case. Returns null when none match, and the approach
     * then uses the hull centre.
     */
    private WeaponAPI findMouthWeapon(ShipAPI target) {
        for (WeaponAPI weapon : target.getAllWeapons()) {
            if (weapon.getSlot() == null) continue;
            String slotId = weapon.getSlot().getId().toLowerCase();
            if (slotId.contains("mouth") || slotId.contains("嘴部") || slotId.contains("maw")) {
                return weapon;
            }
        }
        return null;
    }
    
    /**
     * Acts only if the target's first VortexEvolutionListener is present. In that case it records
     * this ship in the target's custom data, queues healing, shows text, then zeroes this ship's
     * hull and removes it. Without a listener nothing happens, and this ship stays alive but
     * aborts.
     */
    private void performFeeding() {
        if (targetShip == null) return;

        Object listenerObj = null;
        Iterator<?> iterator = targetShip.getListeners(Moci_VortexClanEvolution.VortexEvolutionListener.class).iterator();
        if (iterator.hasNext()) {
            Object listener = iterator.next();
            listenerObj = listener;
        }
        
        if (listenerObj instanceof Moci_VortexClanEvolution.VortexEvolutionListener) {
            targetShip.setCustomData("Moci_FeedingReceived", ship);
            applyHealingEffect(targetShip);
            Global.getCombatEngine().addFloatingText(
                targetShip.getLocation(),
                "获得食物！+" + EVOLUTION_POINTS_PER_FOOD + "进化点",
                20f, Color.GREEN, targetShip, 2f, 3f
            );
            
            Global.getCombatEngine().addFloatingText(
                ship.getLocation(),
                "已被消耗",
                15f, Color.ORANGE, ship, 1f, 2f
            );
            
            ship.setHitpoints(0f);
            Global.getCombatEngine().removeEntity(ship);
        }
    }
    
    /**
     * Stores only the amount, a 5-second duration and the per-second rate in custom data; target
     * hitpoints are not changed here. Example: 8000 max hull gives 400 healing at 80 per second.
     * The 5000 cap applies from 100000 max hull.
     */
    private void applyHealingEffect(ShipAPI target) {
        float maxHull = target.getMaxHitpoints();
        float healAmount = Math.min(maxHull * 0.05f, 5000f);
        
        target.setCustomData("Moci_FeedingHeal_Amount", healAmount);
        target.setCustomData("Moci_FeedingHeal_Timer", 5f);
        target.setCustomData("Moci_FeedingHeal_Rate", healAmount / 5f);
        
        Global.getCombatEngine().addFloatingText(
            target.getLocation(), 
            "结构回复中...", 
            15f, Color.CYAN, target, 1f, 2f
        );
    }

    private void wander() {
        Vector2f wanderTarget = new Vector2f(ship.getLocation());
        // Offsets up to ±250 units on each axis around the current position.
        wanderTarget.x += (Math.random() - 0.5) * 500;
        wanderTarget.y += (Math.random() - 0.5) * 500;
        controller.move(wanderTarget, ship);
    }

    /**
     * Default AI is restored first. Ship flags are restored only on a living ship, but the
     * collision modifier is removed either way.
     */
    protected void abort() {
        ship.resetDefaultAI();
        ship.getShipAI().forceCircumstanceEvaluation();
        if (ship.isAlive()) {
            ship.setControlsLocked(false);
            ship.setDefenseDisabled(false);
            ship.setShipSystemDisabled(false);
            ship.setPhased(false);
            ship.setCollisionClass(CollisionClass.FIGHTER);
        }
        
        collisionManager.removeCollisionModifier(ship, COLLISION_MODIFIER_ID);
    }

    @Override
    public boolean needsRefit() {
        return false;
    }

    @Override
    public ShipwideAIFlags getAIFlags() {
        return flag;
    }

    @Override
    public void cancelCurrentManeuver() {}

    @Override
    public ShipAIConfig getConfig() {
        return config;
    }
}
