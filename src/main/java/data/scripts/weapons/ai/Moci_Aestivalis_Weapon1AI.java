/*
 * Fires when any living, non-hulk enemy ship is within 600 units plus its collision radius of the
 * mounting ship and inside a 5-degree arc around the ship's facing. The check runs only while the
 * ship is AI-controlled. advance recomputes the shouldFire flag each frame and the engine reads it
 * through shouldFire. The target getters always return null, so aiming is left to the turret's own
 * rotation.
 */
package data.scripts.weapons.ai;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.AutofireAIPlugin;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.util.Misc;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.util.vector.Vector2f;

public class Moci_Aestivalis_Weapon1AI implements AutofireAIPlugin {

    private static final float RANGE = 600f;
    private static final float ARC = 5f;


    private final WeaponAPI weapon;
    private final ShipAPI ship;

    public Moci_Aestivalis_Weapon1AI(WeaponAPI weapon) {

        this.weapon = weapon;
        ship = weapon.getShip();

    }


    @Override
    public void advance(float amount) {



        // Reset before every early return so a true from an earlier frame never carries over once
        // no enemy qualifies or a player takes control.
        shouldFire = false;

        //Only act when the ship is AI-controlled
        if (ship.getShipAI() == null) return;

        //If we are firing, we're probably still doing the last thing.
        if (weapon.isFiring() || weapon.getCooldownRemaining() != 0) return;


        // The engine's ship list is copied before iterating. The loop variable shadows the field,
        // so this.ship is the mounting ship and ship is the candidate.
        List<ShipAPI> ships = new ArrayList<>(Global.getCombatEngine().getShips());
        for (ShipAPI ship : ships) {//遍歷所有艦船
            if (!ship.isAlive()) continue;
            if (ship.isHulk()) continue;
            if (ship == this.ship || ship.getOwner() == this.ship.getOwner()) continue;

            // The candidate's radius widens the reach. For example, radius 100 gives 700, compared
            // as a squared distance (490000) so no square root is needed.
            float range = ship.getCollisionRadius() + RANGE;
            if (Misc.getDistanceSq(ship.getLocation(), this.ship.getLocation()) < range * range) {

                if (Misc.isInArc(this.ship.getFacing(), ARC, this.ship.getLocation(), ship.getLocation())) {
                    // One qualifying enemy is enough, so the scan stops at the first match.
                    shouldFire = true;
                        return;
                }

            }


        }



    }



    private boolean shouldFire = false;
    @Override
    public boolean shouldFire() {
        return shouldFire;
    }

    @Override
    public void forceOff() {
    }


    //Looks like we only need these if we have specific targets we want to aim at independently of the rotation of the turret
    private final Vector2f target = null;
    @Override
    public Vector2f getTarget() {
        return target;
    }

    private final ShipAPI targetShip = null;
    @Override
    public ShipAPI getTargetShip() {
        return targetShip;
    }

    @Override
    public WeaponAPI getWeapon() {
        return weapon;
    }

    private final MissileAPI targetMissile = null;
    @Override
    public MissileAPI getTargetMissile() {
        return targetMissile;
    }
}
