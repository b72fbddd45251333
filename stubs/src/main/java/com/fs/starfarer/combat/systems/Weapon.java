// Stand-in for the game's weapon: a spec in a slot, with ammo, cooldown, facing and range from the ship's stats.
package com.fs.starfarer.combat.systems;

import com.fs.starfarer.api.combat.MissileRenderDataAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.StatBonus;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.graphics.SpriteAPI;
import com.fs.starfarer.api.loading.WeaponSlotAPI;
import com.fs.starfarer.api.loading.WeaponSpecAPI;
import com.fs.starfarer.combat.entities.Ship;
import com.fs.starfarer.graphics.Sprite;
import com.fs.starfarer.loading.WeaponSlot;
import com.fs.starfarer.loading.WeaponSpec;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Weapon implements WeaponAPI {
    public final Ship ship;
    public final WeaponSlot slot;
    public WeaponSpec spec;
    public float currAngle, cooldownRemaining;
    public int ammo;
    public boolean disabled;
    public int frame;
    public final List<MissileRenderDataAPI> missileRenderData = new ArrayList<>();

    public Weapon(Ship ship, WeaponSlot slot, WeaponSpec spec) {
        this.ship = ship;
        this.slot = slot;
        this.spec = spec;
        currAngle = ship.getFacing() + slot.angle;
        ammo = getMaxAmmo();
        if (spec.type == WeaponType.MISSILE) {
            for (int i = 0; i < (int) spec.get("barrels", 1); i++) {
                final Sprite s = new Sprite(spec.id + "_missile", 8f, 24f);
                missileRenderData.add(() -> s);
            }
        }
    }

    public String getId() { return spec.id; }
    public WeaponSpecAPI getSpec() { return spec; }
    public WeaponSlotAPI getSlot() { return slot; }
    public WeaponType getType() { return spec.type; }
    public WeaponSize getSize() { return spec.size; }
    public ShipAPI getShip() { return ship; }
    public List<MissileRenderDataAPI> getMissileRenderData() { return missileRenderData; }

    /** Gives this weapon a copy of its spec, so that changes to it stay with this weapon. */
    public void ensureClonedSpec() {
        spec = new WeaponSpec(new JSONObject(spec.json.toString()));
    }

    public boolean usesAmmo() { return spec.get("ammo", 0) > 0; }

    public int getMaxAmmo() {
        if (!usesAmmo()) return Integer.MAX_VALUE;
        StatBonus bonus = spec.type == WeaponType.MISSILE ? ship.getMutableStats().getMissileAmmoBonus()
                : spec.type == WeaponType.ENERGY ? ship.getMutableStats().getEnergyAmmoBonus()
                : ship.getMutableStats().getBallisticAmmoBonus();
        return Math.round(bonus.computeEffective(spec.get("ammo", 0)));
    }

    /** The spec's range with the stats' range bonus for the weapon's type. */
    public float getRange() {
        StatBonus bonus = spec.type == WeaponType.MISSILE ? ship.getMutableStats().getMissileWeaponRangeBonus()
                : spec.type == WeaponType.ENERGY ? ship.getMutableStats().getEnergyWeaponRangeBonus()
                : ship.getMutableStats().getBallisticWeaponRangeBonus();
        return bonus.computeEffective(spec.get("range", 0));
    }
}
