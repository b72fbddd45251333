// Stand-in for LazyLib's VectorUtils: angles between points.
package org.lazywizard.lazylib;

import org.lwjgl.util.vector.Vector2f;

public class VectorUtils {
    /** The angle from one point to another, in degrees, 0 to 360. */
    public static float getAngle(Vector2f from, Vector2f to) {
        float a = (float) Math.toDegrees(Math.atan2(to.y - from.y, to.x - from.x));
        return a < 0 ? a + 360f : a;
    }
}
