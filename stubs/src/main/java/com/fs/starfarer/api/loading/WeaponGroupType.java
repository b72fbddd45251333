// Stand-in for Starsector's WeaponGroupType: a weapon group fires its weapons together or in turn.
package com.fs.starfarer.api.loading;

public enum WeaponGroupType { LINKED, ALTERNATING }
