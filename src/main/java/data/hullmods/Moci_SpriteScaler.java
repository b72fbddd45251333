/*
 * Draws a ship and its weapons at half size, changing only sprite sizes and centers. After ship
 * creation it records each sprite's original width, height and center in the ship's custom data.
 * Every combat frame it resets each sprite to those originals times SCALE_FACTOR, so repeated
 * frames never compound the shrink. If the records are missing when combat runs, that frame only
 * stores them and scaling starts on the next frame.
 */
package data.hullmods;

import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.graphics.SpriteAPI;

import java.util.HashMap;
import java.util.Map;

/**
 * 贴图缩放船插
 * 缩小船体和武器贴图50%，保持碰撞计算不变
 */
public class Moci_SpriteScaler extends BaseHullMod {

    private static final float SCALE_FACTOR = 0.5f; // 缩放系数
    private static final String SHIP_ORIGINAL_SIZE_KEY = "moci_scaler_ship_original_size";
    private static final String WEAPON_ORIGINAL_SIZES_KEY = "moci_scaler_weapon_original_sizes";

    /**
     * Snapshot of one sprite's dimensions and center, taken once and never updated.
     */
    private static class OriginalSize {
        public final float width;
        public final float height;
        public final float centerX;
        public final float centerY;

        public OriginalSize(float width, float height, float centerX, float centerY) {
            this.width = width;
            this.height = height;
            this.centerX = centerX;
            this.centerY = centerY;
        }
    }

    /**
     * Per-weapon set of four optional snapshots; a null field means that sprite was absent at
     * snapshot time and is skipped when scaling.
     */
    private static class WeaponOriginalSizes {
        public OriginalSize mainSprite = null;
        public OriginalSize barrelSprite = null;
        public OriginalSize glowSprite = null;
        public OriginalSize underSprite = null;
    }

    @Override
    public void applyEffectsAfterShipCreation(ShipAPI ship, String id) {
        // 初始化原始尺寸存储
        initializeShipSprite(ship);
        initializeWeaponSprites(ship);
    }

    @Override
    public void advanceInCombat(ShipAPI ship, float amount) {
        if (ship == null) return;

        // 每帧应用缩放
        applyShipSpriteScaling(ship);
        applyWeaponSpriteScaling(ship);
    }

    private void initializeShipSprite(ShipAPI ship) {
        SpriteAPI shipSprite = ship.getSpriteAPI();
        if (shipSprite == null) return;

        // 检查是否已经初始化
        if (ship.getCustomData().containsKey(SHIP_ORIGINAL_SIZE_KEY)) return;

        // 存储原始尺寸
        OriginalSize originalSize = new OriginalSize(
                shipSprite.getWidth(),
                shipSprite.getHeight(),
                shipSprite.getCenterX(),
                shipSprite.getCenterY()
        );
        ship.setCustomData(SHIP_ORIGINAL_SIZE_KEY, originalSize);
    }

    private void initializeWeaponSprites(ShipAPI ship) {
        // 检查是否已经初始化
        if (ship.getCustomData().containsKey(WEAPON_ORIGINAL_SIZES_KEY)) return;

        // Keyed by weapon.getId(); weapons returning the same ID share one entry, with the later
        // one's sizes overwriting the earlier.
        Map<String, WeaponOriginalSizes> weaponSizes = new HashMap<>();

        for (WeaponAPI weapon : ship.getAllWeapons()) {
            if (weapon == null) continue;

            WeaponOriginalSizes sizes = new WeaponOriginalSizes();

            // 主贴图
            if (weapon.getSprite() != null) {
                SpriteAPI sprite = weapon.getSprite();
                sizes.mainSprite = new OriginalSize(
                        sprite.getWidth(),
                        sprite.getHeight(),
                        sprite.getCenterX(),
                        sprite.getCenterY()
                );
            }

            // 炮管贴图
            if (weapon.getBarrelSpriteAPI() != null) {
                SpriteAPI sprite = weapon.getBarrelSpriteAPI();
                sizes.barrelSprite = new OriginalSize(
                        sprite.getWidth(),
                        sprite.getHeight(),
                        sprite.getCenterX(),
                        sprite.getCenterY()
                );
            }

            // 光效贴图
            if (weapon.getGlowSpriteAPI() != null) {
                SpriteAPI sprite = weapon.getGlowSpriteAPI();
                sizes.glowSprite = new OriginalSize(
                        sprite.getWidth(),
                        sprite.getHeight(),
                        sprite.getCenterX(),
                        sprite.getCenterY()
                );
            }

            // 底下贴图
            if (weapon.getUnderSpriteAPI() != null) {
                SpriteAPI sprite = weapon.getUnderSpriteAPI();
                sizes.underSprite = new OriginalSize(
                        sprite.getWidth(),
                        sprite.getHeight(),
                        sprite.getCenterX(),
                        sprite.getCenterY()
                );
            }

            weaponSizes.put(weapon.getId(), sizes);
        }

        // Stored even when the ship has no weapons, so an empty map still marks the snapshot as
        // taken.
        ship.setCustomData(WEAPON_ORIGINAL_SIZES_KEY, weaponSizes);
    }

    private void applyShipSpriteScaling(ShipAPI ship) {
        SpriteAPI shipSprite = ship.getSpriteAPI();
        if (shipSprite == null) return;

        OriginalSize originalSize = (OriginalSize) ship.getCustomData().get(SHIP_ORIGINAL_SIZE_KEY);
        // With no snapshot yet, take it now and leave the sprite unscaled this frame.
        if (originalSize == null) {
            // 如果没有存储原始尺寸，先初始化
            initializeShipSprite(ship);
            return;
        }

        // 设置缩放后的尺寸
        float scaledWidth = originalSize.width * SCALE_FACTOR;
        float scaledHeight = originalSize.height * SCALE_FACTOR;

        // Example: a 200x100 sprite centered at (100,50) is set to 100x50 centered at (50,25) on
        // every frame, never 50x25.
        shipSprite.setSize(scaledWidth, scaledHeight);

        // 重新设置中心点以保持位置
        shipSprite.setCenter(originalSize.centerX * SCALE_FACTOR, originalSize.centerY * SCALE_FACTOR);
    }

    private void applyWeaponSpriteScaling(ShipAPI ship) {
        Map<String, WeaponOriginalSizes> weaponSizes =
                (Map<String, WeaponOriginalSizes>) ship.getCustomData().get(WEAPON_ORIGINAL_SIZES_KEY);

        if (weaponSizes == null) {
            // 如果没有存储原始尺寸，先初始化
            initializeWeaponSprites(ship);
            return;
        }

        for (WeaponAPI weapon : ship.getAllWeapons()) {
            if (weapon == null) continue;

            WeaponOriginalSizes sizes = weaponSizes.get(weapon.getId());
            // A weapon missing from the map ends this frame's pass early, so weapons after it in
            // the list are not scaled this frame.
            if (sizes == null) {
                // 如果某个武器没有存储，重新初始化所有武器
                initializeWeaponSprites(ship);
                return;
            }

            // 设置各贴图的缩放尺寸
            if (weapon.getSprite() != null && sizes.mainSprite != null) {
                scaleSprite(weapon.getSprite(), sizes.mainSprite);
            }

            if (weapon.getBarrelSpriteAPI() != null && sizes.barrelSprite != null) {
                scaleSprite(weapon.getBarrelSpriteAPI(), sizes.barrelSprite);
            }

            if (weapon.getGlowSpriteAPI() != null && sizes.glowSprite != null) {
                scaleSprite(weapon.getGlowSpriteAPI(), sizes.glowSprite);
            }

            if (weapon.getUnderSpriteAPI() != null && sizes.underSprite != null) {
                scaleSprite(weapon.getUnderSpriteAPI(), sizes.underSprite);
            }
        }
    }

    /**
     * Shared by all four weapon sprite kinds, using the same arithmetic as the hull sprite.
     */
    private void scaleSprite(SpriteAPI sprite, OriginalSize originalSize) {
        float scaledWidth = originalSize.width * SCALE_FACTOR;
        float scaledHeight = originalSize.height * SCALE_FACTOR;

        sprite.setSize(scaledWidth, scaledHeight);

        // 按比例缩放中心点
        sprite.setCenter(originalSize.centerX * SCALE_FACTOR, originalSize.centerY * SCALE_FACTOR);
    }

    @Override
    public String getDescriptionParam(int index, ShipAPI.HullSize hullSize) {
        // The literal 50 yields "50%", matching SCALE_FACTOR 0.5 only by its value.
        if (index == 0) return "" + Math.round(50f) + "%";
        return null;
    }
}
