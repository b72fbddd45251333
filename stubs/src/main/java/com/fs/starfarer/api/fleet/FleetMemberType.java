// Stand-in for Starsector's FleetMemberType.
package com.fs.starfarer.api.fleet;

public enum FleetMemberType { SHIP, FIGHTER_WING }
