// Stand-in for MagicLib's MagicAnim: easing of animation values.
package org.magiclib.util;

public class MagicAnim {
    /** Where the value lies between min and max, as 0 to 1. */
    public static float normalizeRange(float value, float min, float max) {
        if (max <= min) return value >= max ? 1f : 0f;
        return Math.max(0f, Math.min(1f, (value - min) / (max - min)));
    }

    /** An ease-in-out of a 0 to 1 value. */
    public static float smooth(float x) {
        x = Math.max(0f, Math.min(1f, x));
        return x * x * (3f - 2f * x);
    }
}
