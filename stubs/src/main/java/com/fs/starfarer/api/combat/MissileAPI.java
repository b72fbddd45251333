// Stand-in for Starsector's MissileAPI: a missile in flight.
package com.fs.starfarer.api.combat;

public interface MissileAPI extends DamagingProjectileAPI {
}
