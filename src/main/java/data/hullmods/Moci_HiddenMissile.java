/*
 * Each combat frame sets the width and height of every missile render sprite on the ship's weapons
 * to zero, hiding the missiles drawn on launchers; weapons or entries without render data or a
 * sprite are skipped.
 */
package data.hullmods;

import com.fs.starfarer.api.combat.MissileRenderDataAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.impl.hullmods.BaseLogisticsHullMod;

public class Moci_HiddenMissile extends BaseLogisticsHullMod {
    private void hideMissileSprites(ShipAPI ship) {
        for (WeaponAPI weapon : ship.getAllWeapons()) {
            if (weapon != null && weapon.getMissileRenderData() != null) {
                for (MissileRenderDataAPI render : weapon.getMissileRenderData()) {
                    if (render != null && render.getSprite() != null) {
                        render.getSprite().setWidth(0);
                        render.getSprite().setHeight(0);
                    }
                }
            }
        }

    }

    @Override
    public void advanceInCombat(ShipAPI ship, float amount) {
        // Reapplied every frame instead of once at ship creation.
        if (ship == null) {
            return;
        }

        hideMissileSprites(ship);
    }
}
