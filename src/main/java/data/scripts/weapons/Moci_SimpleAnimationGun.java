/*
 * Drives a charge-up weapon each combat frame, sliding its sprite's center as it charges and
 * spawning muzzle flash, lens flare and smoke at the active barrel while it fires. Setup runs
 * lazily on the first frame in which the sprite and slot exist. It records the sprite's original
 * center and picks the slide axis and sign from the slot id. Each later frame runs the muzzle
 * effects, with barrel tracking, before the sprite offset is eased and applied. The barrel index
 * is shared state: rotation advances it, and muzzle placement reads it to choose the fire offset.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.graphics.SpriteAPI;

import java.awt.Color;

import org.lazywizard.lazylib.MathUtils;
import org.lazywizard.lazylib.VectorUtils;
import org.lwjgl.util.vector.Vector2f;
import org.magiclib.util.MagicAnim;
import org.magiclib.util.MagicRender;

public class Moci_SimpleAnimationGun implements EveryFrameWeaponEffectPlugin {

    private static final float OFFSET_MAX = 15f;
    private static final float CHARGE_THRESHOLD = 0f;
    private static final float ANIMATION_SPEED = 2.5f;
    private static final String SLOT_MAIN_L = "MAIN_L";
    private static final String SLOT_MAIN_R = "MAIN_R";

    private static final boolean ENABLE_MUZZLE_FLASH = true;
    private static final boolean ENABLE_LENS_FLARE = true;
    private static final boolean ENABLE_HEAT_SMOKE = true;

    private static final float FLASH_INTERVAL = 0.1f;
    private static final Color FLASH_COLOR = new Color(255, 200, 100, 200);

    private static final String LENS_FLARE_SPRITE_ID = "tahlan_lens_flare2";
    private static final Color FLARE_COLOR_PRIMARY = new Color(255, 30, 0, 80);
    private static final Color FLARE_COLOR_SECONDARY = new Color(255, 200, 200, 100);
    private static final Vector2f FLARE_SIZE_PRIMARY = new Vector2f(200f, 10f);
    private static final Vector2f FLARE_SIZE_SECONDARY = new Vector2f(150f, 2f);

    private static final float SMOKE_INTERVAL = 0.15f;
    private static final float SMOKE_SPEED = 25f;
    private static final float SMOKE_SIZE = 15f;
    private static final float SMOKE_SIZE_MULT = 2.5f;
    private static final float SMOKE_DURATION = 3f;
    private static final Color SMOKE_COLOR = new Color(120, 120, 120, 100);

    /**
     * Current eased displacement of the sprite center, in sprite units, added to whichever
     * original coordinate the slide axis selects.
     */
    private float currentOffset = 0f;
    private boolean initialized = false;
    private SpriteAPI weaponSprite = null;
    /**
     * Captured once at setup so every frame's offset is measured from the untouched center rather
     * than piling onto the last frame's shifted one.
     */
    private float originalCenterX = 0f;
    private float originalCenterY = 0f;
    private String slotId = null;

    private boolean isXAxisAnimation = false;
    /**
     * Sign applied to the target offset: +1 moves the center toward positive coordinates on the
     * chosen axis, -1 toward negative.
     */
    private float offsetDirection = 1f;

    /**
     * Seconds of continuous firing since the last flash or smoke puff; both timers are zeroed
     * whenever the weapon stops firing.
     */
    private float flashTimer = 0f;
    private float smokeTimer = 0f;
    /**
     * Latched when charge reaches full, and cleared when that charge is released, which is what
     * advances the barrel.
     */
    private boolean hasFiredThisCharge = false;
    private int currentBarrel = 0;

    @Override
    public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
        // While paused nothing moves, so the sprite keeps its last offset.
        if (engine == null || engine.isPaused()) {
            return;
        }

        ShipAPI ship = weapon.getShip();
        if (ship == null || !ship.isAlive()) {
            return;
        }

        if (!initialized) {
            weaponSprite = weapon.getSprite();
            // Setup leaves initialized false here, so it is retried on the next frame until the
            // sprite and slot are both available.
            if (weaponSprite == null || weapon.getSlot() == null) {
                return;
            }

            originalCenterX = weaponSprite.getCenterX();
            originalCenterY = weaponSprite.getCenterY();
            slotId = weapon.getSlot().getId();

            determineAnimationDirection();

            initialized = true;
        }

        // Effects run before the animation update, so muzzle placement this frame uses the barrel
        // index as rotation leaves it.
        handleMuzzleEffects(amount, engine, weapon);
        handleWeaponAnimation(amount, weapon);
    }

    // Side slots slide sideways in opposite directions; all others slide along Y.
    private void determineAnimationDirection() {
        if (slotId == null) {
            isXAxisAnimation = false;
            offsetDirection = -1f;
            return;
        }

        // MAIN_L shifts the center toward +x and MAIN_R toward -x; every other id, and a null id,
        // moves toward -y.
        if (SLOT_MAIN_L.equals(slotId)) {
            isXAxisAnimation = true;
            offsetDirection = 1f;
        } else if (SLOT_MAIN_R.equals(slotId)) {
            isXAxisAnimation = true;
            offsetDirection = -1f;
        } else {
            isXAxisAnimation = false;
            offsetDirection = -1f;
        }
    }

    private void handleWeaponAnimation(float amount, WeaponAPI weapon) {
        float chargeLevel = weapon.getChargeLevel();

        float targetOffset = calculateTargetOffset(chargeLevel);

        // Easing is proportional: with a gap of 10, an amount of 0.016 s and speed 2.5, the step
        // is 10 * 2.5 * 0.016 = 0.4, so the offset closes about 4% of the gap per frame at that
        // rate.
        float offsetDifference = targetOffset - currentOffset;

        // Ease towards the target offset, snapping once close enough.
        if (Math.abs(offsetDifference) < 0.1f) {
            // Snapping once within 0.1 ends the ever-shrinking steps that proportional easing
            // would otherwise produce.
            currentOffset = targetOffset;
        } else {
            float smoothStep = offsetDifference * ANIMATION_SPEED * amount;
            currentOffset += smoothStep;
        }

        applyOffsetToWeapon(weapon);
    }

    private float calculateTargetOffset(float chargeLevel) {
        // The target is the smoothed charge scaled by OFFSET_MAX and the slot's direction, so the
        // sprite pulls back as charge rises and returns as it falls.
        if (chargeLevel >= CHARGE_THRESHOLD) {
            float normalizedCharge = MagicAnim.normalizeRange(chargeLevel, 0f, 1f);
            float smoothedCharge = MagicAnim.smooth(normalizedCharge);
            return smoothedCharge * OFFSET_MAX * offsetDirection;
        }
        return 0f;
    }

    private void applyOffsetToWeapon(WeaponAPI weapon) {
        if (weaponSprite == null) {
            return;
        }

        // Only the chosen axis is offset; the other coordinate is reset to its original value
        // every frame.
        if (isXAxisAnimation) {
            float newCenterX = originalCenterX + currentOffset;
            weaponSprite.setCenter(newCenterX, originalCenterY);
        } else {
            float newCenterY = originalCenterY + currentOffset;
            weaponSprite.setCenter(originalCenterX, newCenterY);
        }
    }

    private void handleMuzzleEffects(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
        // Off-screen weapons, more than 400 units outside the viewport, return here before effects
        // and barrel rotation, so timers keep their values and the barrel index does not advance
        // while off-screen.
        if (!engine.getViewport().isNearViewport(weapon.getLocation(), 400f)) {
            return;
        }

        float chargeLevel = weapon.getChargeLevel();
        boolean isFiring = weapon.isFiring();

        if (isFiring && chargeLevel > 0f) {
            Vector2f muzzleLocation = calculateMuzzleLocation(weapon);

            if (ENABLE_MUZZLE_FLASH) {
                handleMuzzleFlash(amount, engine, weapon, muzzleLocation);
            }

            if (ENABLE_LENS_FLARE) {
                handleLensFlare(engine, weapon, muzzleLocation);
            }

            if (ENABLE_HEAT_SMOKE) {
                handleHeatSmoke(amount, engine, weapon, muzzleLocation);
            }
        } else {
            // Zeroing means a new burst waits a full interval before its first flash or smoke
            // puff.
            flashTimer = 0f;
            smokeTimer = 0f;
        }

        handleBarrelRotation(weapon, chargeLevel, isFiring);
    }

    private void handleMuzzleFlash(float amount, CombatEngineAPI engine, WeaponAPI weapon, Vector2f muzzleLocation) {
        flashTimer += amount;
        // The timer resets to zero rather than subtracting the interval, so any overshoot past 0.1
        // s is dropped and flashes come slightly less often than every 0.1 s.
        if (flashTimer >= FLASH_INTERVAL) {
            float size = MathUtils.getRandomNumberInRange(15f, 25f);
            float duration = MathUtils.getRandomNumberInRange(0.2f, 0.25f);
            // Passing the ship's velocity keeps the flash travelling with the ship instead of
            // lagging behind it.
            engine.addHitParticle(muzzleLocation, weapon.getShip().getVelocity(), size, 0.8f, duration, FLASH_COLOR);
            flashTimer = 0f;
        }
    }

    private void handleLensFlare(CombatEngineAPI engine, WeaponAPI weapon, Vector2f muzzleLocation) {
        try {
            // Both flares are drawn for a single frame only, so they stay visible just as long as
            // this runs each firing frame.
            SpriteAPI flare1 = Global.getSettings().getSprite("fx", LENS_FLARE_SPRITE_ID);
            SpriteAPI flare2 = Global.getSettings().getSprite("fx", LENS_FLARE_SPRITE_ID);

            // Each flare is jittered to a random point at most 2 units from the muzzle, giving a
            // slight flicker.
            Vector2f flarePos1 = MathUtils.getRandomPointInCircle(muzzleLocation, MathUtils.getRandomNumberInRange(0f, 2f));
            MagicRender.singleframe(flare1, flarePos1, FLARE_SIZE_PRIMARY, 0f, FLARE_COLOR_PRIMARY, true);

            Vector2f flarePos2 = MathUtils.getRandomPointInCircle(muzzleLocation, MathUtils.getRandomNumberInRange(0f, 2f));
            MagicRender.singleframe(flare2, flarePos2, FLARE_SIZE_SECONDARY, 0f, FLARE_COLOR_SECONDARY, true);
        } catch (Exception e) {
        }
    }

    private void handleHeatSmoke(float amount, CombatEngineAPI engine, WeaponAPI weapon, Vector2f muzzleLocation) {
        smokeTimer += amount;
        if (smokeTimer >= SMOKE_INTERVAL) {
            float weaponAngle = weapon.getCurrAngle();

            // Two puffs per interval, each placed up to 5 units off the muzzle on both axes.
            for (int i = 0; i < 2; i++) {
                Vector2f smokeLoc = new Vector2f(muzzleLocation);
                smokeLoc.x += MathUtils.getRandomNumberInRange(-5f, 5f);
                smokeLoc.y += MathUtils.getRandomNumberInRange(-5f, 5f);

                // Smoke drifts backwards from the muzzle with some spread.
                float smokeAngle = weaponAngle + 180f + MathUtils.getRandomNumberInRange(-30f, 30f);
                // The direction to a point 10 units away is a unit vector, so scaling by
                // SMOKE_SPEED gives a drift speed of 25.
                Vector2f smokeVel = VectorUtils.getDirectionalVector(smokeLoc,
                        MathUtils.getPointOnCircumference(smokeLoc, 10f, smokeAngle));
                smokeVel.scale(SMOKE_SPEED);
                // Writes the sum back into smokeVel, so puffs inherit the ship's motion on top of
                // their backward drift.
                Vector2f.add(weapon.getShip().getVelocity(), smokeVel, smokeVel);

                engine.addNebulaSmokeParticle(smokeLoc, smokeVel, SMOKE_SIZE, SMOKE_SIZE_MULT, 0.1f, 0.1f, SMOKE_DURATION, SMOKE_COLOR);
            }
            smokeTimer = 0f;
        }
    }

    // Advances to the next barrel once a full charge has been released.
    private void handleBarrelRotation(WeaponAPI weapon, float chargeLevel, boolean isFiring) {
        if (chargeLevel >= 1f && !hasFiredThisCharge) {
            hasFiredThisCharge = true;
        }

        // Release is detected when charge drops to zero or firing stops; then the index moves on
        // and wraps, so with two barrels it goes 0, 1, 0.
        if (hasFiredThisCharge && (chargeLevel <= 0f || !isFiring)) {
            hasFiredThisCharge = false;
            currentBarrel++;
            int barrelCount = getBarrelCount(weapon);
            if (currentBarrel >= barrelCount) {
                currentBarrel = 0;
            }
        }
    }

    private int getBarrelCount(WeaponAPI weapon) {
        // Barrel count is the size of the angle-offset list for the slot type, checked in the
        // order hardpoint, hidden, turret.
        if (weapon.getSlot().isHardpoint()) {
            return weapon.getSpec().getHardpointAngleOffsets().size();
        } else if (weapon.getSlot().isHidden()) {
            return weapon.getSpec().getHiddenAngleOffsets().size();
        } else {
            return weapon.getSpec().getTurretAngleOffsets().size();
        }
    }

    private Vector2f calculateMuzzleLocation(WeaponAPI weapon) {
        // Starts from the current barrel's fire offset in the weapon's own frame; currentBarrel
        // must be a valid index into that list.
        Vector2f trueCenterLocation = new Vector2f(0, 0);
        if (weapon.getSlot().isHardpoint()) {
            trueCenterLocation.x += weapon.getSpec().getHardpointFireOffsets().get(currentBarrel).x;
            trueCenterLocation.y += weapon.getSpec().getHardpointFireOffsets().get(currentBarrel).y;
        } else if (weapon.getSlot().isTurret()) {
            trueCenterLocation.x += weapon.getSpec().getTurretFireOffsets().get(currentBarrel).x;
            trueCenterLocation.y += weapon.getSpec().getTurretFireOffsets().get(currentBarrel).y;
        } else {
            trueCenterLocation.x += weapon.getSpec().getHiddenFireOffsets().get(currentBarrel).x;
            trueCenterLocation.y += weapon.getSpec().getHiddenFireOffsets().get(currentBarrel).y;
        }
        // Rotating about the origin by the weapon's facing and then adding its location turns the
        // offset into a world position: offset (10, 0) at 90 degrees becomes (0, 10) from the
        // weapon.
        trueCenterLocation = VectorUtils.rotate(trueCenterLocation, weapon.getCurrAngle(), new Vector2f(0f, 0f));
        trueCenterLocation.x += weapon.getLocation().x;
        trueCenterLocation.y += weapon.getLocation().y;
        return trueCenterLocation;
    }
}
