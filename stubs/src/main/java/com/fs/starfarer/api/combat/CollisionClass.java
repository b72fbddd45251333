// Stand-in for Starsector's CollisionClass.
package com.fs.starfarer.api.combat;

public enum CollisionClass {
    NONE, SHIP, ASTEROID, FIGHTER, PROJECTILE_FF, PROJECTILE_NO_FF, PROJECTILE_FIGHTER, MISSILE_FF, MISSILE_NO_FF, HITS_SHIPS_AND_ASTEROIDS, RAY, RAY_FIGHTER, GAS_CLOUD
}
