// Stand-in for Starsector's BaseLogisticsHullMod: the base of logistics hullmods.
package com.fs.starfarer.api.impl.hullmods;

import com.fs.starfarer.api.combat.BaseHullMod;

public class BaseLogisticsHullMod extends BaseHullMod {
}
