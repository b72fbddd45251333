/*
 * Switches a limited-ammo weapon's animation to its spent frame when the ammo runs out, leaves a
 * discarded copy behind once, and speeds up the ship while the weapon stays empty. On its first
 * frame, advance chooses sprite or drone mode from the weapon id. Each later frame it compares the
 * ammo with the previous frame to catch the change to empty, which calls performDiscard. Sprite
 * mode keeps a fading image in a static map shared by every instance and adds a render plugin that
 * draws it until updateSpriteEffects runs its time out. Drone mode spawns an FX drone built from a
 * hull spec.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.BaseCombatLayeredRenderingPlugin;
import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEngineLayers;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipHullSpecAPI;
import com.fs.starfarer.api.combat.ShipVariantAPI;
import com.fs.starfarer.api.combat.ViewportAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.graphics.SpriteAPI;
import com.fs.starfarer.api.util.FaderUtil;

import java.awt.Color;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.lwjgl.util.vector.Vector2f;

public class Moci_DiscardableLauncher_Effect implements EveryFrameWeaponEffectPlugin {

    private static final int MODE_SPRITE = 0;
    private static final int MODE_DRONE = 1;
    private static final float SPRITE_DURATION = 5f;
    /**
     * A fraction, scaled to 10 for modifyPercent, which takes percent.
     */
    private static final float SPEED_BONUS = 0.1f;
    private static final String DRONE_HULL_ID = "moci_discarded_launcher_drone";

    private boolean initialized = false;
    private boolean wasEmpty = false;
    /**
     * Never reset, so each plugin instance discards at most once, even if it reloads and empties
     * again.
     */
    private boolean hasDiscarded = false;
    /**
     * An id containing "drone" in any case switches this to MODE_DRONE on the first frame.
     * setEffectMode can set either mode.
     */
    private int effectMode = MODE_SPRITE;
    private String droneHullId = DRONE_HULL_ID;

    /**
     * Static, so sprites from every launcher in the battle share one map and one countdown.
     */
    private static final Map<String, DiscardedSprite> activeSprites = new HashMap<>();
    /**
     * Engine time of the last countdown. Several instances call updateSpriteEffects in the same
     * frame, and this lets only the first one subtract amount.
     */
    private static float lastUpdateTime = -1f;

    private static class DiscardedSprite {
        SpriteAPI sprite;
        Vector2f location;
        float facing;
        FaderUtil fader;
        float timeLeft;

        DiscardedSprite(SpriteAPI sprite, Vector2f location, float facing, float duration) {
            this.sprite = sprite;
            // Copied, so the image stays at the spot where the weapon was discarded.
            this.location = new Vector2f(location);
            this.facing = facing;
            // Brightness starts at 0 and is set to fade in. Its value becomes the sprite's alpha
            // when drawn.
            this.fader = new FaderUtil(0f, 1f, duration);
            this.fader.fadeIn();
            this.timeLeft = duration;
        }
    }

    @Override
    public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
        if (engine == null || engine.isPaused()) return;
        ShipAPI ship = weapon.getShip();
        if (ship == null || !ship.isAlive()) return;
        if (!initialized) {
            initialized = true;
            String weaponId = weapon.getId();
            if (weaponId.toLowerCase().contains("drone")) {
                effectMode = MODE_DRONE;
            }
        }

        // Weapons with no ammo or no second animation frame return here. That also skips the
        // shared sprite countdown for this instance.
        if (weapon.getSpec().getMaxAmmo() <= 0 || weapon.getAnimation() == null || weapon.getAnimation().getNumFrames() < 2) return;
        boolean isEmpty = weapon.getAmmo() <= 0;
        if (isEmpty) {
            weapon.getAnimation().setFrame(1);
            // Together with wasEmpty, this fires only on the frame the ammo first reaches zero,
            // not on every empty frame.
            if (!wasEmpty && !hasDiscarded) {
                performDiscard(engine, weapon);
                hasDiscarded = true;
            }
            // Applied on every empty frame under the same id, which replaces the earlier modifier
            // instead of stacking. Example: a max speed of 100 becomes 110.
            applyShipBonus(ship);
        } else {
            weapon.getAnimation().setFrame(0);
            removeShipBonus(ship);
        }
        wasEmpty = isEmpty;
        updateSpriteEffects(amount);
    }

    private void performDiscard(CombatEngineAPI engine, WeaponAPI weapon) {
        Vector2f weaponLocation = weapon.getLocation();
        float weaponFacing = weapon.getCurrAngle();
        if (effectMode == MODE_SPRITE) generateDiscardedSprite(weapon, weaponLocation, weaponFacing);
        else generateDiscardedDrone(engine, weapon, weaponLocation, weaponFacing);
    }

    private void generateDiscardedSprite(WeaponAPI weapon, Vector2f location, float facing) {
        SpriteAPI weaponSprite = weapon.getSprite();
        if (weaponSprite == null) return;
        String spriteName = weapon.getSlot().isHardpoint() ? weapon.getSpec().getHardpointSpriteName() : weapon.getSpec().getTurretSpriteName();
        SpriteAPI discardedSprite = Global.getSettings().getSprite(spriteName);
        if (discardedSprite == null) return;
        discardedSprite.setSize(weaponSprite.getWidth(), weaponSprite.getHeight());
        discardedSprite.setCenter(weaponSprite.getCenterX(), weaponSprite.getCenterY());
        // Ship id, slot id and the current millisecond keep the map keys of different launchers
        // apart.
        String spriteId = weapon.getShip().getId() + "_" + weapon.getSlot().getId() + "_" + System.currentTimeMillis();
        final DiscardedSprite discarded = new DiscardedSprite(discardedSprite, location, facing, SPRITE_DURATION);
        activeSprites.put(spriteId, discarded);
        // The larger side is used as the render radius. The entity is moved to the discard point
        // below, so culling checks the right place.
        final float radius = Math.max(weaponSprite.getWidth(), weaponSprite.getHeight());
        CombatEntityAPI renderEntity = Global.getCombatEngine().addLayeredRenderingPlugin(new BaseCombatLayeredRenderingPlugin() {
            @Override
            public void render(CombatEngineLayers layer, ViewportAPI viewport) {
                renderDiscardedSprite(discarded);
            }

            @Override
            public EnumSet<CombatEngineLayers> getActiveLayers() {
                return EnumSet.of(CombatEngineLayers.ABOVE_SHIPS_AND_MISSILES_LAYER);
            }

            @Override
            public float getRenderRadius() {
                return radius;
            }

            @Override
            public boolean isExpired() {
                // Expires at the same moment updateSpriteEffects removes the map entry, since both
                // test the same timer.
                return discarded.timeLeft <= 0f;
            }
        });
        if (renderEntity != null) renderEntity.getLocation().set(location);
    }

    private void generateDiscardedDrone(CombatEngineAPI engine, WeaponAPI weapon, Vector2f location, float facing) {
        try {
            ShipHullSpecAPI spec = Global.getSettings().getHullSpec(droneHullId);
            if (spec == null) {
                Global.getLogger(this.getClass()).warn("Drone hull " + droneHullId + " not found, skipping drone generation");
                return;
            }
            // An empty variant, so the drone carries only the bare hull.
            ShipVariantAPI variant = Global.getSettings().createEmptyVariant(droneHullId + "_Discarded", spec);
            ShipAPI drone = engine.createFXDrone(variant);
            drone.setLayer(CombatEngineLayers.ABOVE_SHIPS_AND_MISSILES_LAYER);
            drone.setOwner(weapon.getShip().getOwner());
            if (weapon.getShip().isAlly()) drone.setAlly(true);
            drone.setDrone(true);
            drone.setCollisionClass(CollisionClass.FIGHTER);
            drone.getLocation().set(location);
            drone.setFacing(facing);
            engine.addEntity(drone);
            drone.setHullSize(ShipAPI.HullSize.FIGHTER);

        } catch (Exception e) {
            Global.getLogger(this.getClass()).error("Error generating discarded drone: " + e.getMessage());
        }
    }

    private void applyShipBonus(ShipAPI ship) {
        ship.getMutableStats().getMaxSpeed().modifyPercent("discarded_launcher", SPEED_BONUS * 100f);
        ship.getMutableStats().getAcceleration().modifyPercent("discarded_launcher", SPEED_BONUS * 100f);
        ship.getMutableStats().getDeceleration().modifyPercent("discarded_launcher", SPEED_BONUS * 100f);
        ship.getMutableStats().getMaxTurnRate().modifyPercent("discarded_launcher", SPEED_BONUS * 100f);
        ship.getMutableStats().getTurnAcceleration().modifyPercent("discarded_launcher", SPEED_BONUS * 100f);
    }

    private void removeShipBonus(ShipAPI ship) {
        ship.getMutableStats().getMaxSpeed().unmodify("discarded_launcher");
        ship.getMutableStats().getAcceleration().unmodify("discarded_launcher");
        ship.getMutableStats().getDeceleration().unmodify("discarded_launcher");
        ship.getMutableStats().getMaxTurnRate().unmodify("discarded_launcher");
        ship.getMutableStats().getTurnAcceleration().unmodify("discarded_launcher");
    }

    private void updateSpriteEffects(float amount) {
        if (activeSprites.isEmpty()) return;
        float now = Global.getCombatEngine().getTotalElapsedTime(false);
        if (now == lastUpdateTime) return;
        lastUpdateTime = now;
        Iterator<Map.Entry<String, DiscardedSprite>> iterator = activeSprites.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, DiscardedSprite> entry = iterator.next();
            DiscardedSprite sprite = entry.getValue();
            // The timer and the fader advance by the same amount. A 5-second sprite therefore
            // expires after 5 s of unpaused frames in which some launcher reached this method.
            sprite.timeLeft -= amount;
            sprite.fader.advance(amount);
            if (sprite.timeLeft <= 0f) iterator.remove();
        }
    }

    private void renderDiscardedSprite(DiscardedSprite sprite) {
        if (sprite.sprite == null) return;
        float alpha = sprite.fader.getBrightness();
        Color color = new Color(1f, 1f, 1f, alpha);
        sprite.sprite.setColor(color);
        // Weapon facing and sprite angle differ by 90 degrees. Example: a facing of 90 draws at
        // angle 0.
        sprite.sprite.setAngle(sprite.facing - 90);
        sprite.sprite.renderAtCenter(sprite.location.x, sprite.location.y);
    }

    public void setEffectMode(int mode) { this.effectMode = mode; }
    public void setDroneHullId(String hullId) { this.droneHullId = hullId; }
}
