// Stand-in for LazyLib's AIUtils: intercept points and nearby enemies.
package org.lazywizard.lazylib.combat;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import org.lwjgl.util.vector.Vector2f;

import java.util.ArrayList;
import java.util.List;

public class AIUtils {
    /** Where something at the point moving at the speed meets a target with the given velocity; null if it never can. */
    public static Vector2f getBestInterceptPoint(Vector2f point, float speed, Vector2f targetLoc, Vector2f targetVel) {
        float dx = targetLoc.x - point.x, dy = targetLoc.y - point.y;
        float a = targetVel.lengthSquared() - speed * speed, b = 2 * (dx * targetVel.x + dy * targetVel.y), c = dx * dx + dy * dy;
        float t;
        if (Math.abs(a) < 1e-6f) {
            if (b == 0) return null;
            t = -c / b;
        } else {
            float disc = b * b - 4 * a * c;
            if (disc < 0) return null;
            float r = (float) Math.sqrt(disc), t1 = (-b - r) / (2 * a), t2 = (-b + r) / (2 * a);
            t = Math.min(t1, t2) > 0 ? Math.min(t1, t2) : Math.max(t1, t2);
        }
        if (t < 0) return null;
        return new Vector2f(targetLoc.x + targetVel.x * t, targetLoc.y + targetVel.y * t);
    }

    /** The live ships of other sides whose collision circle comes within the range of the entity. */
    public static List<ShipAPI> getNearbyEnemies(CombatEntityAPI entity, float range) {
        List<ShipAPI> out = new ArrayList<>();
        for (ShipAPI s : CombatUtils.getShipsWithinRange(entity.getLocation(), range)) {
            if (s.isAlive() && s.getOwner() != entity.getOwner()) out.add(s);
        }
        return out;
    }

    /** The live ships of other sides. */
    public static List<ShipAPI> getEnemiesOnMap(CombatEntityAPI entity) {
        List<ShipAPI> out = new ArrayList<>();
        for (ShipAPI s : Global.getCombatEngine().getShips()) {
            if (s.isAlive() && s.getOwner() != entity.getOwner()) out.add(s);
        }
        return out;
    }

    /** The nearest live ship of another side, or null. */
    public static ShipAPI getNearestEnemy(CombatEntityAPI entity) {
        ShipAPI best = null;
        float bestDist = Float.MAX_VALUE;
        for (ShipAPI s : getEnemiesOnMap(entity)) {
            float d = (float) Math.hypot(s.getLocation().x - entity.getLocation().x, s.getLocation().y - entity.getLocation().y);
            if (d < bestDist) {
                best = s;
                bestDist = d;
            }
        }
        return best;
    }
}
