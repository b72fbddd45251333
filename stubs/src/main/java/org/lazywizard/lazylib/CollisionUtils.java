// Stand-in for LazyLib's CollisionUtils: whether a point lies in an entity's bounds (here, its collision circle).
package org.lazywizard.lazylib;

import com.fs.starfarer.api.combat.CombatEntityAPI;
import org.lwjgl.util.vector.Vector2f;

public class CollisionUtils {
    public static boolean isPointWithinBounds(Vector2f point, CombatEntityAPI entity) {
        return MathUtils.getDistance(point, entity.getLocation()) <= entity.getCollisionRadius();
    }
}
