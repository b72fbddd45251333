package data.scripts;

import org.lwjgl.util.vector.Vector2f;

/**
 * 个人常用数学工具
 */
public class MathPersonal {

    /**
     * 把数值限制在 [min, max] 之间
     */
    public static float clamp(float min, float max, float value) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * a 与 b 之间的随机数（a、b 大小顺序不限）
     */
    public static float randBetween(float a, float b) {
        return a + (float) Math.random() * (b - a);
    }

    /**
     * 从 center 出发，沿 angle 方向（角度）距离 distance 的点
     */
    public static Vector2f getVector(Vector2f center, float angle, float distance) {
        double rad = Math.toRadians(angle);
        return new Vector2f(center.x + (float) Math.cos(rad) * distance, center.y + (float) Math.sin(rad) * distance);
    }

    /**
     * 0~360 的随机角度
     */
    public static float getRandomAngle() {
        return (float) Math.random() * 360f;
    }
}
