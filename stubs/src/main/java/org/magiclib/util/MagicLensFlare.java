// Stand-in for MagicLib's MagicLensFlare: lens flares; nothing is drawn, each flare is counted.
package org.magiclib.util;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.combat.CombatEngine;
import org.lwjgl.util.vector.Vector2f;

import java.awt.Color;

public class MagicLensFlare {
    public static void createSharpFlare(CombatEngineAPI engine, CombatEntityAPI origin, Vector2f point, float thickness, float length,
                                        float angle, Color fringeColor, Color coreColor) {
        ((CombatEngine) engine).draw("lens flares");
    }
}
