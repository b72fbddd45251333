/*
 * Each combat frame shrinks the ship's six weapon cover sprites (large, medium and small, for
 * hardpoints and turrets) to zero size, then calls ensureClonedSpec on every weapon in a turret or
 * hardpoint slot.
 */
package data.hullmods;

import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.impl.hullmods.BaseLogisticsHullMod;

public class Moci_HiddenCover extends BaseLogisticsHullMod {
    private void hideWeaponCovers(ShipAPI ship) {
        // 将各类武器槽位护盖尺寸设为0以隐藏
        if (ship.getLargeHardpointCover() != null) {
            ship.getLargeHardpointCover().setSize(0, 0);
        }
        if (ship.getMediumHardpointCover() != null) {
            ship.getMediumHardpointCover().setSize(0, 0);
        }
        if (ship.getSmallHardpointCover() != null) {
            ship.getSmallHardpointCover().setSize(0, 0);
        }
        if (ship.getLargeTurretCover() != null) {
            ship.getLargeTurretCover().setSize(0, 0);
        }
        if (ship.getMediumTurretCover() != null) {
            ship.getMediumTurretCover().setSize(0, 0);
        }
        if (ship.getSmallTurretCover() != null) {
            ship.getSmallTurretCover().setSize(0, 0);
        }

        // 为炮塔和硬点武器克隆独立的武器规格
        for (WeaponAPI weapon : ship.getAllWeapons()) {
            if (weapon != null) {
                if (weapon.getSlot().isTurret() || weapon.getSlot().isHardpoint()) {
                    weapon.ensureClonedSpec(); 
                }
            }
        }
    }

    @Override
    public void advanceInCombat(ShipAPI ship, float amount) {
        // Runs every frame, so the zero sizes are reapplied continuously instead of once.
        if (ship == null) {
            return;
        }

        // 隐藏武器护盖
        hideWeaponCovers(ship);
    }
}
