/*
 * Turns a decorative head weapon toward the ship's target by a fixed fraction of the target's
 * offset from the ship's facing, at a capped turn rate, and eases it back to the facing when there
 * is no target. Each call also finds the weapon in the HEAD_LIGHT slot, copies the head's angle
 * onto it, and holds its paused animation on a frame chosen from the target offset, or on frame 0
 * when there is no target.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipwideAIFlags;
import com.fs.starfarer.api.combat.WeaponAPI;

import org.lazywizard.lazylib.MathUtils;
import org.lazywizard.lazylib.VectorUtils;

public class Moci_MechLightingHeadDeco_MSWeaponEffect extends Moci_MechHeadDecoWeaponEfect {
    private static final float FOLLOW_RATIO = 0.4f;
    private static final float ROTATION_SPEED = 8f;
    private static final float MAX_ROTATION = 180f;
    private static final String HEAD_LIGHT_SLOT_ID = "HEAD_LIGHT";

    @Override
    public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
        if (engine == null || engine.isPaused())
            return;
        ShipAPI ship = weapon.getShip();
        if (!ship.isAlive())
            return;
        // The slot is searched again on every call, and the first weapon whose slot id equals
        // HEAD_LIGHT is used; a null slot id simply does not match.
        WeaponAPI headLightWeapon = null;
        for (WeaponAPI w : ship.getAllWeapons()) {
            if (HEAD_LIGHT_SLOT_ID.equals(w.getSlot().getId())) {
                headLightWeapon = w;
                break;
            }
        }
        ShipAPI target = ship.getShipTarget();
        // When the ship has an AI and the system-target flag is set, the flagged target replaces
        // the ship's selected target.
        if (ship.getShipAI() != null && ship.getAIFlags().hasFlag(ShipwideAIFlags.AIFlags.TARGET_FOR_SHIP_SYSTEM)) {
            target = (ShipAPI) ship.getAIFlags().getCustom(ShipwideAIFlags.AIFlags.TARGET_FOR_SHIP_SYSTEM);
        }
        if (target != null) {
            float targetAngle = VectorUtils.getAngle(weapon.getLocation(),
                    target.getLocation());
            float shipFacing = ship.getFacing();
            float targetRelativeToShip = MathUtils.getShortestRotation(shipFacing, targetAngle);
            // For example, a target 50 degrees off the facing gives 20 degrees, so the head aims
            // at the facing plus 20.
            float newRelativeAngle = targetRelativeToShip * FOLLOW_RATIO;
            float newAngle = shipFacing + newRelativeAngle;
            float currentAngle = weapon.getCurrAngle();
            float rotation = MathUtils.getShortestRotation(currentAngle, newAngle);
            // At 8 degrees per second, a 0.5 second frame allows 4 degrees, so a 20 degree gap
            // takes about five such frames to close.
            float maxRotation = ROTATION_SPEED * amount;
            if (Math.abs(rotation) > maxRotation) {
                rotation = Math.signum(rotation) * maxRotation;
            }
            weapon.setCurrAngle(currentAngle + rotation);
            if (headLightWeapon != null) {
                headLightWeapon.setCurrAngle(weapon.getCurrAngle());
                if (headLightWeapon.getAnimation() != null) {
                    headLightWeapon.getAnimation().pause();
                    // 타겟의 상대 각도에 따라 애니메이션 프레임 선택
                    int frame = 0;
                    // The frame comes from the normalized full target offset, not from the head's
                    // lagging angle: below -45 gives 5, -45 up to -20 gives 4, -20 up to 20 gives
                    // 3, 20 up to 45 gives 2, and 45 or more gives 1.
                    float ang = Moci_Weapon2Effect.normalizeAngle(targetRelativeToShip);
                    if (ang < -45f)
                        frame = 5;
                    else if (ang < -20f)
                        frame = 4;
                    else if (ang < 20f)
                        frame = 3;
                    else if (ang < 45f)
                        frame = 2;
                    else
                        frame = 1;
                    headLightWeapon.getAnimation().setFrame(frame);
                }
            }
        } else {
            float shipFacing = ship.getFacing();
            float currentAngle = weapon.getCurrAngle();
            // With no target, the head eases back toward the facing at the same capped rate.
            float rotation = MathUtils.getShortestRotation(currentAngle, shipFacing);
            float maxRotation = ROTATION_SPEED * amount;
            if (Math.abs(rotation) > maxRotation) {
                rotation = Math.signum(rotation) * maxRotation;
            }
            weapon.setCurrAngle(currentAngle + rotation);
            if (headLightWeapon != null) {
                headLightWeapon.setCurrAngle(weapon.getCurrAngle());
                if (headLightWeapon.getAnimation() != null) {
                    headLightWeapon.getAnimation().pause();
                    headLightWeapon.getAnimation().setFrame(0);
                }
            }
        }
    }
}
