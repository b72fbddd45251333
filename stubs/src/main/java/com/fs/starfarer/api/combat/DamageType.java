// Stand-in for Starsector's DamageType.
package com.fs.starfarer.api.combat;

public enum DamageType { KINETIC, HIGH_EXPLOSIVE, FRAGMENTATION, ENERGY, OTHER }
