// Stand-in for MagicLib's MagicUI: status bars on the HUD and beside the ship; nothing is drawn, each bar is counted and its text kept.
package org.magiclib.util;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.combat.CombatEngine;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

public class MagicUI {
    /** the last bar drawn for each ship: its fill and texts */
    public static final Map<ShipAPI, String> lastBars = new HashMap<>();

    public static void drawHUDStatusBar(ShipAPI ship, float fill, Color innerColor, Color borderColor, float secondFill, String bottomText,
                                        String topText, boolean offset) {
        ((CombatEngine) Global.getCombatEngine()).draw("HUD bars");
        lastBars.put(ship, String.format("%s %.2f %s", bottomText, fill, topText));
    }

    /**
     * Text and number are ignored and never kept in lastBars; MagicLib shows both beside the bar.
     */
    public static void drawInterfaceStatusBar(ShipAPI ship, float fill, Color innerColor, Color borderColor, float secondFill, String text,
                                              int number) {
        ((CombatEngine) Global.getCombatEngine()).draw("HUD bars");
    }
}
