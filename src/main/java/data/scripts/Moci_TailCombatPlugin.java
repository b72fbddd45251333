/*
 * Draws a segmented, swaying tail behind every live ship whose hull id equals SHIP_ID during
 * combat. init loads three tail sprites and takes their heights as segment lengths. It then
 * registers a renderer that is handed the same tailStates map. On each unpaused frame, advance
 * drops ships that are dead or out of play, hides the sprites of the tail slot's weapon, and
 * rewrites each ship's segment angles and positions in that map for the renderer to draw. The
 * segments form a chain: the root chases the reversed angle of the follow weapon (or of the ship's
 * facing), and each later segment chases the one before it.
 */
package data.scripts;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.BaseEveryFrameCombatPlugin;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.graphics.SpriteAPI;
import com.fs.starfarer.api.input.InputEventAPI;

import java.awt.Color;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.lazywizard.lazylib.MathUtils;
import org.lazywizard.lazylib.VectorUtils;
import org.lwjgl.util.vector.Vector2f;

public class Moci_TailCombatPlugin extends BaseEveryFrameCombatPlugin {

    private static final String SHIP_ID = "Moci_ReinWeissRitter";
    private static final String TAIL_WEAPON_ID = "TAIL";
    private static final String TAIL_S_SPRITE_PATH = "graphics/ships/Mobile_Suit/Moci_ReinWeissRitter/tail/ReinWeissRitter_tail_s.png";
    private static final String TAIL_M_SPRITE_PATH = "graphics/ships/Mobile_Suit/Moci_ReinWeissRitter/tail/ReinWeissRitter_tail_m.png";
    private static final String TAIL_L_SPRITE_PATH = "graphics/ships/Mobile_Suit/Moci_ReinWeissRitter/tail/ReinWeissRitter_tail_l.png";
    /**
     * Eighteen small segments, followed by one medium and one large segment, give 20 segments per
     * tail.
     */
    private static final int NUM_S_SEGMENTS = 18;
    /**
     * Rate per second at which an angle closes the gap to its target; it is scaled by frame time,
     * so at 6.0 and a 1/60 s frame the gap shrinks by 10%.
     */
    private static final float SMOOTHING_FACTOR = 6.0f;
    /**
     * Degrees of root offset per degree-per-second of ship turn rate, applied against the
     * direction of the turn.
     */
    private static final float INERTIA_FACTOR = 0.5f;
    /**
     * Offset in ship-local coordinates, rotated by the ship's facing; used only when no slot with
     * FOLLOW_WEAPON_ID exists.
     */
    private static final Vector2f MOUNT_LOCATION = new Vector2f(-46, -34);
    private static final String FOLLOW_WEAPON_ID = "ARM_R_MAIN";

    private CombatEngineAPI engine;

    private SpriteAPI spriteS;
    private SpriteAPI spriteM;
    private SpriteAPI spriteL;

    private float lengthS = 0f;
    private float lengthM = 0f;
    private float lengthL = 0f;

    /**
     * The renderer is constructed with this map instance, so it gets the per-ship segment data
     * written here; entries are keyed by ship object.
     */
    private Map<ShipAPI, Moci_ReinWeissRitterTailRenderer.TailState> tailStates = new HashMap<>();
    /**
     * Every processed ship is set to true; entries are dropped together with dead or removed
     * ships.
     */
    private Map<ShipAPI, Boolean> originalTailHidden = new HashMap<>();

    private boolean rendererAdded = false;
    private Moci_ReinWeissRitterTailRenderer rendererInstance;

    private boolean initCalled = false;

    @Override
    public void init(CombatEngineAPI engine) {
        if (this.initCalled) {
        }
        this.initCalled = true;
        
        this.engine = engine;
        // Starts from empty maps so no tail state carries over from an earlier init call.
        tailStates.clear();
        originalTailHidden.clear();
        this.rendererAdded = false;

        try {
            spriteS = Global.getSettings().getSprite(TAIL_S_SPRITE_PATH);
            spriteM = Global.getSettings().getSprite(TAIL_M_SPRITE_PATH);
            spriteL = Global.getSettings().getSprite(TAIL_L_SPRITE_PATH);
            // The sprite's height serves as that segment's length along the tail; a missing sprite
            // yields length 0.
            lengthS = (spriteS != null) ? spriteS.getHeight() : 0f;
            lengthM = (spriteM != null) ? spriteM.getHeight() : 0f;
            lengthL = (spriteL != null) ? spriteL.getHeight() : 0f;
            if (lengthS <= 0 || lengthM <= 0 || lengthL <= 0) {
            }
        } catch (Exception e) {
            // A failure while loading nulls all three sprites together; the lengths keep whatever
            // values had already been read.
            spriteS = spriteM = spriteL = null;
        }

        if (!rendererAdded && engine != null) {
             try {
                 this.rendererInstance = new Moci_ReinWeissRitterTailRenderer(spriteS, spriteM, spriteL, lengthS, lengthM, lengthL, tailStates);
                 engine.addLayeredRenderingPlugin(this.rendererInstance);
                 rendererAdded = true;
             } catch (Exception e) {
             }
        }
    }

    @Override
    public void advance(float amount, List<InputEventAPI> events) {
        // Returning while paused freezes the tail, since all easing below is scaled by amount.
        if (engine == null || engine.isPaused()) {
            return;
        }

        // Iterator.remove is used so that entries can be deleted during traversal without a
        // ConcurrentModificationException.
        Iterator<ShipAPI> tailIter = tailStates.keySet().iterator();
        while (tailIter.hasNext()) {
            ShipAPI ship = tailIter.next();
            if (!ship.isAlive() || !engine.isEntityInPlay(ship)) {
                tailIter.remove();
            }
        }
        Iterator<ShipAPI> hiddenIter = originalTailHidden.keySet().iterator();
        while (hiddenIter.hasNext()) {
            ShipAPI ship = hiddenIter.next();
            if (!ship.isAlive() || !engine.isEntityInPlay(ship)) {
                hiddenIter.remove();
            }
        }

        for (ShipAPI ship : engine.getShips()) {
            if (!ship.isAlive() || !ship.getHullSpec().getHullId().equals(SHIP_ID)) {
                continue;
            }

            boolean foundTail = false;
            for (WeaponAPI w : ship.getAllWeapons()) {
                if (TAIL_WEAPON_ID.equals(w.getSlot().getId())) {
                    foundTail = true;
                    try {
                        // The slot weapon's sprites are made fully transparent on every frame, so
                        // only the segmented tail is visible.
                        Color transparent = new Color(0,0,0,0);
                        if (w.getSprite() != null) { w.getSprite().setAlphaMult(0f); w.getSprite().setColor(transparent); }
                        if (w.getBarrelSpriteAPI() != null) { w.getBarrelSpriteAPI().setAlphaMult(0f); w.getBarrelSpriteAPI().setColor(transparent); }
                        if (w.getUnderSpriteAPI() != null) { w.getUnderSpriteAPI().setAlphaMult(0f); w.getUnderSpriteAPI().setColor(transparent); }
                        if (w.getGlowSpriteAPI() != null) { w.getGlowSpriteAPI().setAlphaMult(0f); w.getGlowSpriteAPI().setColor(transparent); }
                    } catch (Exception e) {
                        Boolean wasHiddenOnError = originalTailHidden.get(ship);
                        if (wasHiddenOnError == null || wasHiddenOnError) {
                        }
                    }
                    // Only the first slot whose id matches is handled.
                    break;
                }
            }
            Boolean wasHiddenBeforeCheck = originalTailHidden.get(ship);
            if (!foundTail && (wasHiddenBeforeCheck == null || wasHiddenBeforeCheck)) {
            }
            originalTailHidden.put(ship, true);

            // State is created the first time a ship is seen and then reused, which lets segments
            // ease from their previous angles.
            Moci_ReinWeissRitterTailRenderer.TailState state = tailStates.get(ship);
            if (state == null) {
                state = new Moci_ReinWeissRitterTailRenderer.TailState();
                tailStates.put(ship, state);
            }

            // The list must hold exactly 20 entries before the calculation, because
            // getSegmentLength maps indices 18 and 19 to the medium and large pieces.
            ensureSegmentListSize(state);
            calculateTailSegments(ship, state, amount);
        }
    }

    /**
     * Pads the list with fresh SegmentData or trims it from the end until its size is
     * NUM_S_SEGMENTS + 2, that is 20.
     */
    private void ensureSegmentListSize(Moci_ReinWeissRitterTailRenderer.TailState state) {
        int totalSegments = NUM_S_SEGMENTS + 2;
        while(state.segments.size() < totalSegments) {
            state.segments.add(new Moci_ReinWeissRitterTailRenderer.SegmentData());
        }
        while(state.segments.size() > totalSegments) {
            state.segments.remove(state.segments.size() - 1);
        }
    }

    /**
     * Walks the segments from root to tip, easing each angle toward its target. Each segment's
     * centre is placed half its length out from the current attach point. The attach point then
     * advances by that same half length, so each segment starts at the centre of the one before
     * it.
     */
    private void calculateTailSegments(ShipAPI ship, Moci_ReinWeissRitterTailRenderer.TailState state, float amount) {
        Vector2f shipLocation = ship.getLocation();
        float shipFacing = ship.getFacing();
        float shipAngularVelocity = ship.getAngularVelocity();

        WeaponAPI followWeapon = null;
        for (WeaponAPI w : ship.getAllWeapons()) {
            if (w.getSlot().getId().equals(FOLLOW_WEAPON_ID)) {
                followWeapon = w;
                break;
            }
        }

        Vector2f baseMountPoint;
        float targetWeaponAngle;

        if (followWeapon != null) {
            baseMountPoint = followWeapon.getLocation();
            // The tail points away from the weapon: a weapon angle of 270 gives a target of 90,
            // and clampAngle keeps the result within 0–360.
            targetWeaponAngle = MathUtils.clampAngle(followWeapon.getCurrAngle() + 180f);
        } else {
            // The local mount offset is rotated about the origin by the facing and then shifted by
            // the ship's location to get a world point.
            baseMountPoint = VectorUtils.rotateAroundPivot(MOUNT_LOCATION, new Vector2f(), shipFacing);
            Vector2f.add(baseMountPoint, shipLocation, baseMountPoint);
            targetWeaponAngle = MathUtils.clampAngle(shipFacing + 180f);
        }

        Vector2f currentAttachPoint = baseMountPoint;

        for (int i = 0; i < state.segments.size(); i++) {
            Moci_ReinWeissRitterTailRenderer.SegmentData currentSegment = state.segments.get(i);
            float segmentLength = getSegmentLength(i);
            // A zero length from an unloaded sprite falls back to 1, so segments still advance
            // along the chain.
            if (segmentLength <= 0) segmentLength = 1f;

            float currentTargetAngle;
            if (i == 0) {
                float currentAngle = currentSegment.angle;
                // A segment with angle 0 sitting at the origin is treated as new and starts at the
                // target, rather than swinging in from 0 degrees.
                if (currentAngle == 0f && currentSegment.position.lengthSquared() == 0) {
                    currentAngle = targetWeaponAngle;
                }
                float angleDiff = MathUtils.getShortestRotation(currentAngle, targetWeaponAngle);
                float smoothedAngle = MathUtils.clampAngle(currentAngle + angleDiff * SMOOTHING_FACTOR * amount);
                // For example, a ship turning at 40 degrees per second shifts the root's target by
                // -20 degrees, so the tail lags behind the turn.
                float inertiaOffset = -shipAngularVelocity * INERTIA_FACTOR;
                currentTargetAngle = smoothedAngle + inertiaOffset;
            } else {
                Moci_ReinWeissRitterTailRenderer.SegmentData prevSegment = state.segments.get(i - 1);
                if (currentSegment.angle == 0f && currentSegment.position.lengthSquared() == 0) {
                    currentSegment.angle = prevSegment.angle;
                }
                // The loop runs from root to tip, so this is the previous segment's angle as
                // already updated in this frame; motion spreads down the tail one easing step per
                // segment.
                currentTargetAngle = prevSegment.angle;
            }

            float angleDiffToTarget = MathUtils.getShortestRotation(currentSegment.angle, currentTargetAngle);
            float damping = 0.1f;
            // 6.0 × 0.9 = 5.4 per second, so about 9% of the gap closes on a 1/60 s frame; the
            // root is eased twice, first toward the weapon angle and then toward that result.
            float effectiveSmoothing = SMOOTHING_FACTOR * (1.0f - damping);
            float finalAngle = MathUtils.clampAngle(currentSegment.angle + angleDiffToTarget * effectiveSmoothing * amount);

            // The root segment may swing at most this far away from the target angle
            if (i == 0) {
                // For example, a target of 90 and a finalAngle of 110 give a swingDiff of 20, so
                // finalAngle becomes 105.
                float maxSwingAngle = 15f;
                float swingDiff = MathUtils.getShortestRotation(targetWeaponAngle, finalAngle);
                if (Math.abs(swingDiff) > maxSwingAngle) {
                    finalAngle = MathUtils.clampAngle(targetWeaponAngle + Math.signum(swingDiff) * maxSwingAngle);
                }
            }

            // Passing null makes getPointOnCircumference return a new vector, so the stored attach
            // point is not altered.
            Vector2f centerOffset = MathUtils.getPointOnCircumference(null, segmentLength / 2f, finalAngle);
            Vector2f currentPosition = Vector2f.add(currentAttachPoint, centerOffset, null);

            currentSegment.angle = finalAngle;
            currentSegment.position.set(currentPosition);

            if (i == 0) {
            }
            else if (i == state.segments.size() - 1) {
            }

            float overlapFactor = 0.5f;
             // With overlapFactor 0.5 the next attach point equals this segment's centre, so
             // neighbouring segments overlap by half.
             Vector2f nextBaseOffset = MathUtils.getPointOnCircumference(null, segmentLength * overlapFactor, finalAngle);
             currentAttachPoint = Vector2f.add(currentAttachPoint, nextBaseOffset, null);
        }
    }

    /**
     * Index 0–17 gives the small length, 18 the medium, 19 the large; any other index gives 0,
     * which the caller raises to 1.
     */
    private float getSegmentLength(int index) {
        if (index < NUM_S_SEGMENTS) return lengthS;
        if (index == NUM_S_SEGMENTS) return lengthM;
        if (index == NUM_S_SEGMENTS + 1) return lengthL;
        return 0f;
    }
}
