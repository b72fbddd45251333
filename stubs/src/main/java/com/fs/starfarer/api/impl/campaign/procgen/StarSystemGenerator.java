// Stand-in for Starsector's StarSystemGenerator: the system types and the generator's random source.
package com.fs.starfarer.api.impl.campaign.procgen;

import java.util.Random;

public class StarSystemGenerator {
    public enum StarSystemType { NEBULA }

    public static Random random = new Random();
}
