// Stand-in for MagicLib's MagicFakeBeam: a beam drawn for a moment that deals its damage to the first ship on its line.
package org.magiclib.util;

import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.util.Misc;
import com.fs.starfarer.combat.CombatEngine;
import org.lwjgl.util.vector.Vector2f;

import java.awt.Color;

public class MagicFakeBeam {
    public static void spawnFakeBeam(CombatEngineAPI engine, Vector2f from, float range, float angle, float width, float full, float fading,
                                     float impactSize, Color core, Color fringe, float normalDamage, DamageType type, float emp, ShipAPI source) {
        ((CombatEngine) engine).draw("fake beams");
        Vector2f dir = Misc.getUnitVectorAtDegreeAngle(angle);
        ShipAPI hit = null;
        float reach = range;
        // Only ships can be hit, and each counts as its collision circle, so the hit lies where
        // the line first enters that circle, capped at range.
        for (ShipAPI s : engine.getShips()) {
            if (s == source || !s.isAlive() || s.getCollisionClass() == CollisionClass.NONE || s.getOwner() == source.getOwner()) continue;
            float rx = s.getLocation().x - from.x, ry = s.getLocation().y - from.y, along = rx * dir.x + ry * dir.y;
            float off2 = rx * rx + ry * ry - along * along, r = s.getCollisionRadius();
            if (along < 0 || off2 > r * r) continue;
            float at = Math.max(0f, along - (float) Math.sqrt(r * r - off2));
            if (at < reach) {
                reach = at;
                hit = s;
            }
        }
        if (hit != null) {
            engine.applyDamage(hit, new Vector2f(from.x + dir.x * reach, from.y + dir.y * reach), normalDamage, type, emp, false, false, source);
        }
    }

    /** The same beam, drawn with its own textures. */
    public static void spawnAdvancedFakeBeam(CombatEngineAPI engine, Vector2f from, float range, float angle, float width, float widthEnd,
                                             float textureScroll, String core, String fringe, float coreLength, float fringeLength,
                                             float coreWidth, float fringeWidth, float full, float fading, float impactSize, Color coreColor,
                                             Color fringeColor, float normalDamage, DamageType type, float emp, ShipAPI source) {
        spawnFakeBeam(engine, from, range, angle, width, full, fading, impactSize, coreColor, fringeColor, normalDamage, type, emp, source);
    }
}
