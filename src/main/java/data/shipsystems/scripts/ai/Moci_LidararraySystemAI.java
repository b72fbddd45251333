/*
 * Fires the lidar array system when the AI's target is within main-gun range and inside a wide
 * frontal arc. init caches every weapon whose slot id starts with MAINGUN_ and takes the longest
 * of their ranges as systemRange. advance polls on a random 0.5 to 1 second interval.
 * activateSystem then works out whether the Moci_lidararray id sits in the regular system slot or
 * the phase-cloak slot and issues the matching command.
 */
package data.shipsystems.scripts.ai;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipCommand;
import com.fs.starfarer.api.combat.ShipSystemAIScript;
import com.fs.starfarer.api.combat.ShipSystemAPI;
import com.fs.starfarer.api.combat.ShipwideAIFlags;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.util.IntervalUtil;
import com.fs.starfarer.api.util.Misc;

import java.util.HashSet;
import java.util.Set;

import org.lwjgl.util.vector.Vector2f;

public class Moci_LidararraySystemAI implements ShipSystemAIScript
{

    private ShipAPI ship;
    private ShipSystemAPI system;
    private ShipwideAIFlags flags;
    private CombatEngineAPI engine;
    private IntervalUtil tracker = new IntervalUtil(0.5f, 1.0f);
    private float sinceLast = 0f;

    private static final String MAIN_GUN_SLOT = "MAINGUN_";
    private Set<WeaponAPI> mainGuns = new HashSet<>();
    private float systemRange = 0f;
    private static final float MAX_FIRING_ARC = 90f;

    @Override
    public void init(ShipAPI ship, ShipSystemAPI system, ShipwideAIFlags flags, CombatEngineAPI engine)
    {
        this.ship = ship;
        this.system = system;
        this.flags = flags;
        this.engine = engine;

        cacheMainGuns();
        calculateSystemRange();
    }

    @Override
    public void advance(float amount, Vector2f missileDangerDir, Vector2f collisionDangerDir, ShipAPI target)
    {
        // Both timers advance before the early return, so the interval keeps running while the
        // system is active or there is no target, and a check can fall due on the first eligible
        // frame.
        tracker.advance(amount);
        sinceLast += amount;

        if (engine == null || engine.isPaused() || system.isActive() || target == null) return;

        if (tracker.intervalElapsed())
        {
            boolean targetInRange = isTargetInRange(target);
            boolean targetInArc = isTargetInArc(target);

            if (targetInRange && targetInArc) activateSystem();
        }
    }

    private void cacheMainGuns()
    {
        for (WeaponAPI weapon : ship.getAllWeapons())
        {
            if (weapon.getSlot().getId().startsWith(MAIN_GUN_SLOT)) mainGuns.add(weapon);
        }
    }

    private void calculateSystemRange()
    {
        WeaponAPI farthestRangeGun = findFarthestRangeGun();

        // With no main guns the range is 0, so a target only counts as in range when it is closer
        // than its own collision radius.
        if (farthestRangeGun != null) systemRange = farthestRangeGun.getRange();
        else systemRange = 0f;
    }

    private WeaponAPI findFarthestRangeGun()
    {
        WeaponAPI farthestRangeGun = null;
        float maxRange = 0f;

        for (WeaponAPI weapon : mainGuns)
        {
            float weaponRange = weapon.getRange();

            // The strict comparison keeps the first gun found, in the set's iteration order, among
            // guns with equal range; a gun with zero range is never picked.
            if (weaponRange > maxRange)
            {
                maxRange = weaponRange;
                farthestRangeGun = weapon;
            }
        }

        return farthestRangeGun;
    }

    private boolean isTargetInRange(ShipAPI target)
    {
        float distance = Misc.getDistance(ship.getLocation(), target.getLocation());
        // The target must be strictly closer than range plus collision radius: with 800 range and
        // a 100 radius, a distance of 899 passes and 900 fails.
        return distance < systemRange + target.getCollisionRadius();
    }

    private boolean isTargetInArc(ShipAPI target)
    {
        float shipFacing = ship.getFacing();
        Vector2f targetLocation = target.getLocation();
        return Misc.isInArc(shipFacing, MAX_FIRING_ARC, ship.getLocation(), targetLocation);
    }

    private void activateSystem()
    {
        String shipSystemId = (ship.getSystem() == null) ? "" : ship.getSystem().getId();
        String defendedId = (ship.getPhaseCloak() == null) ? "" : ship.getPhaseCloak().getId();

        // If neither slot holds the lidar id, nothing is used and sinceLast is left unchanged.
        if ("Moci_lidararray".equals(shipSystemId))
        {
            ship.useSystem();
            sinceLast = 0f;
        }
        else if ("Moci_lidararray".equals(defendedId))
        {
            ship.giveCommand(ShipCommand.TOGGLE_SHIELD_OR_PHASE_CLOAK, null, 0);
            sinceLast = 0f;
        }
    }
}
