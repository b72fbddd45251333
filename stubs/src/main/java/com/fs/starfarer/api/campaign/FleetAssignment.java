// Stand-in for Starsector's FleetAssignment: the orders a fleet can be given.
package com.fs.starfarer.api.campaign;

public enum FleetAssignment { PATROL_SYSTEM }
