// Stand-in for Starsector's Misc: the helpers that the mod calls.
package com.fs.starfarer.api.util;

import org.lwjgl.util.vector.Vector2f;

import java.awt.Color;

public class Misc {

    public static Color getHighlightColor() { return new Color(255, 200, 0); }
    public static Color getPositiveHighlightColor() { return new Color(100, 255, 100); }
    public static Color getNegativeHighlightColor() { return new Color(255, 80, 80); }
    public static Color getTextColor() { return new Color(220, 220, 220); }
    public static Color getGrayColor() { return new Color(140, 140, 140); }
    public static Color getBasePlayerColor() { return new Color(100, 200, 255); }
    public static Color getDarkPlayerColor() { return new Color(30, 70, 100); }
    public static Color getBrightPlayerColor() { return new Color(170, 230, 255); }

    public static float getDistance(Vector2f a, Vector2f b) {
        float dx = a.x - b.x, dy = a.y - b.y;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    public static Vector2f getUnitVectorAtDegreeAngle(float degrees) {
        double r = Math.toRadians(degrees);
        return new Vector2f((float) Math.cos(r), (float) Math.sin(r));
    }
}
