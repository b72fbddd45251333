// Stand-in for LazyLib's MathUtils: distances and random numbers and points.
package org.lazywizard.lazylib;

import org.lwjgl.util.vector.Vector2f;
import com.fs.starfarer.api.combat.CombatEntityAPI;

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

    public static float getDistanceSquared(Vector2f a, Vector2f b) {
        float dx = a.x - b.x, dy = a.y - b.y;
        return dx * dx + dy * dy;
    }

    /** The point of the segment from start to end nearest the given point. */
    public static Vector2f getNearestPointOnLine(Vector2f point, Vector2f start, Vector2f end) {
        float dx = end.x - start.x, dy = end.y - start.y, len2 = dx * dx + dy * dy;
        float t = len2 == 0 ? 0 : Math.max(0f, Math.min(1f, ((point.x - start.x) * dx + (point.y - start.y) * dy) / len2));
        return new Vector2f(start.x + t * dx, start.y + t * dy);
    }

    /** The smallest turn from one angle to another, in degrees, -180 to 180. */
    public static float getShortestRotation(float from, float to) {
        return ((to - from) % 360f + 540f) % 360f - 180f;
    }

    /** The distance between two entities' collision circles; 0 when they overlap. */
    public static float getDistance(CombatEntityAPI a, CombatEntityAPI b) {
        return Math.max(0f, getDistance(a.getLocation(), b.getLocation()) - a.getCollisionRadius() - b.getCollisionRadius());
    }

    /** A random point on the circle of the radius around the centre (the origin when null). */
    public static Vector2f getRandomPointOnCircumference(Vector2f center, float radius) {
        return getPoint(center == null ? new Vector2f() : center, radius, rng.nextFloat() * 360f);
    }

    /** A random point within the circle, spread evenly over its area. */
    public static Vector2f getRandomPointInCircle(Vector2f center, float radius) {
        return getPoint(center, radius * (float) Math.sqrt(rng.nextFloat()), rng.nextFloat() * 360f);
    }

    /** The point at the distance from a point, at the angle in degrees. */
    public static Vector2f getPoint(Vector2f from, float distance, float angle) {
        double a = Math.toRadians(angle);
        return new Vector2f(from.x + distance * (float) Math.cos(a), from.y + distance * (float) Math.sin(a));
    }

    /** The point on the circle of the radius around the centre at the angle in degrees. */
    public static Vector2f getPointOnCircumference(Vector2f center, float radius, float angle) {
        return getPoint(center == null ? new Vector2f() : center, radius, angle);
    }

    /** A whole number from min to max, both included. */
    public static int getRandomNumberInRange(int min, int max) {
        return min + rng.nextInt(max - min + 1);
    }

    /** An angle brought into 0 to 360 degrees. */
    public static float clampAngle(float angle) {
        return (angle % 360f + 360f) % 360f;
    }
}
