// Stand-in for Starsector's DamagingExplosionSpec: the explosion when a ship dies.
package com.fs.starfarer.api.loading;

import com.fs.starfarer.api.combat.ShipAPI;

public class DamagingExplosionSpec {

    /** Collision radius plus 100, times the ship's "explosion_radius_mult". */
    public static float getShipExplosionRadius(ShipAPI ship) {
        return (ship.getCollisionRadius() + 100f) * ship.getMutableStats().getDynamic().getStat("explosion_radius_mult").getModifiedValue();
    }
}
