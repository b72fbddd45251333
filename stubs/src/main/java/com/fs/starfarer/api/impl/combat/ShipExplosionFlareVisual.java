// Stand-in for Starsector's ShipExplosionFlareVisual: a flare over a ship, a layered render plugin that lasts a second.
package com.fs.starfarer.api.impl.combat;

import com.fs.starfarer.api.combat.BaseCombatLayeredRenderingPlugin;
import com.fs.starfarer.api.combat.ShipAPI;

import java.awt.Color;

public class ShipExplosionFlareVisual extends BaseCombatLayeredRenderingPlugin {
    public static class ShipExplosionFlareParams {
        public ShipAPI attachedTo;
        public Color color;
        public float flareWidth, flareHeight;

        public ShipExplosionFlareParams(ShipAPI attachedTo, Color color, float flareWidth, float flareHeight) {
            this.attachedTo = attachedTo;
            this.color = color;
            this.flareWidth = flareWidth;
            this.flareHeight = flareHeight;
        }
    }

    private float elapsed;

    /**
     * The parameters are ignored and nothing is drawn, unlike the game's visual, which draws the
     * flare.
     */
    public ShipExplosionFlareVisual(ShipExplosionFlareParams p) {}

    public void advance(float amount) { elapsed += amount; }
    public boolean isExpired() { return elapsed >= 1f; }
}
