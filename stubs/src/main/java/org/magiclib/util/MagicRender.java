// Stand-in for MagicLib's MagicRender: sprites drawn in the battle for a while; nothing is drawn, each call is counted.
package org.magiclib.util;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.CombatEngineLayers;
import com.fs.starfarer.api.graphics.SpriteAPI;
import com.fs.starfarer.combat.CombatEngine;
import org.lwjgl.util.vector.Vector2f;

import java.awt.Color;

public class MagicRender {
    public static void battlespace(SpriteAPI sprite, Vector2f loc, Vector2f vel, Vector2f size, Vector2f growth, float angle, float spin,
                                   Color color, boolean additive, float jitterRange, float jitterTilt, float flickerRange,
                                   float flickerMedian, float maxDelay, float fadein, float full, float fadeout, CombatEngineLayers layer) {
        ((CombatEngine) Global.getCombatEngine()).draw("MagicRender sprites");
    }

    /** A sprite for this frame only: counted, and its place kept for the battle report. */
    public static void singleframe(SpriteAPI sprite, Vector2f loc, Vector2f size, float angle, Color color, boolean additive) {
        ((CombatEngine) Global.getCombatEngine()).draw("MagicRender sprites");
        ((CombatEngine) Global.getCombatEngine()).singleFrameSprites.add(new Vector2f(loc));
    }

    public static void battlespace(SpriteAPI sprite, Vector2f loc, Vector2f vel, Vector2f size, Vector2f growth, float angle, float spin,
                                   Color color, boolean additive, float fadein, float full, float fadeout) {
        ((CombatEngine) Global.getCombatEngine()).draw("MagicRender sprites");
    }

    /** Whether a point is on screen (within the given share of the screen's size): the stand-in's view takes in the whole battle. */
    public static boolean screenCheck(float distance, Vector2f point) {
        return true;
    }
}
