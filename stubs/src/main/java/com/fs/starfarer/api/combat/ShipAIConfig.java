// Stand-in for Starsector's ShipAIConfig.
package com.fs.starfarer.api.combat;

public class ShipAIConfig {
    public String personalityOverride = null;
}
