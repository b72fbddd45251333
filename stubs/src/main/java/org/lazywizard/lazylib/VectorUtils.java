// Stand-in for LazyLib's VectorUtils: angles between points.
package org.lazywizard.lazylib;

import org.lwjgl.util.vector.Vector2f;

public class VectorUtils {
    /** The angle from one point to another, in degrees, 0 to 360. */
    public static float getAngle(Vector2f from, Vector2f to) {
        float a = (float) Math.toDegrees(Math.atan2(to.y - from.y, to.x - from.x));
        return a < 0 ? a + 360f : a;
    }

    /** The vector turned by the angle in degrees, in place. */
    public static Vector2f rotate(Vector2f v, float angle) {
        return rotate(v, angle, v);
    }

    /** The vector turned by the angle in degrees, written to dest. */
    public static Vector2f rotate(Vector2f v, float angle, Vector2f dest) {
        double a = Math.toRadians(angle);
        float x = v.x * (float) Math.cos(a) - v.y * (float) Math.sin(a), y = v.x * (float) Math.sin(a) + v.y * (float) Math.cos(a);
        dest.set(x, y);
        return dest;
    }

    /** The unit vector from one point toward another. */
    public static Vector2f getDirectionalVector(Vector2f from, Vector2f to) {
        Vector2f v = Vector2f.sub(to, from, null);
        if (v.lengthSquared() > 0) v.normalise();
        return v;
    }

    /** The angle a vector points at, in degrees from 0 to 360. */
    public static float getFacing(Vector2f v) {
        return MathUtils.clampAngle((float) Math.toDegrees(Math.atan2(v.y, v.x)));
    }

    /** A point turned around a pivot by the angle, in degrees. */
    public static Vector2f rotateAroundPivot(Vector2f point, Vector2f pivot, float angle) {
        Vector2f out = rotate(new Vector2f(point.x - pivot.x, point.y - pivot.y), angle);
        return new Vector2f(out.x + pivot.x, out.y + pivot.y);
    }
}
