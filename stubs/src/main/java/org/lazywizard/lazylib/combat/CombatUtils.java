// Stand-in for LazyLib's CombatUtils: pushing ships and finding the ships near a point.
package org.lazywizard.lazylib.combat;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.ShipAPI;
import org.lwjgl.util.vector.Vector2f;

import java.util.ArrayList;
import java.util.List;

public class CombatUtils {
    /** A push: the ship's velocity changes by force / mass in the direction given, in degrees. */
    public static void applyForce(ShipAPI ship, float direction, float force) {
        double a = Math.toRadians(direction);
        float dv = force / Math.max(1f, ship.getMass());
        ship.getVelocity().x += dv * (float) Math.cos(a);
        ship.getVelocity().y += dv * (float) Math.sin(a);
    }

    /** The battle's ships whose collision circle comes within the range of the point. */
    public static List<ShipAPI> getShipsWithinRange(Vector2f location, float range) {
        List<ShipAPI> out = new ArrayList<>();
        for (ShipAPI s : Global.getCombatEngine().getShips()) {
            if (Math.hypot(s.getLocation().x - location.x, s.getLocation().y - location.y) - s.getCollisionRadius() <= range) out.add(s);
        }
        return out;
    }
}
