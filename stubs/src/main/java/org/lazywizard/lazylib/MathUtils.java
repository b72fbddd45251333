// Stand-in for LazyLib's MathUtils: distances and random numbers and points.
package org.lazywizard.lazylib;

import org.lwjgl.util.vector.Vector2f;

import java.util.Random;

public class MathUtils {
    private static final Random rng = new Random();

    public static float getDistance(Vector2f a, Vector2f b) {
        return (float) Math.hypot(a.x - b.x, a.y - b.y);
    }

    public static float getRandomNumberInRange(float min, float max) {
        return min + rng.nextFloat() * (max - min);
    }

    /** A random point within the radius of the centre, at an angle between the two given, in degrees. */
    public static Vector2f getRandomPointInCone(Vector2f center, float radius, float minAngle, float maxAngle) {
        double a = Math.toRadians(getRandomNumberInRange(minAngle, maxAngle));
        float r = radius * (float) Math.sqrt(rng.nextFloat());
        return new Vector2f(center.x + r * (float) Math.cos(a), center.y + r * (float) Math.sin(a));
    }
}
