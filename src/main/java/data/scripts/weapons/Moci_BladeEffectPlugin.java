/*
 * Holds a single static calculation that turns hit distance into a damage multiplier.
 */
package data.scripts.weapons;

/**
 * 光剑公共计算
 */
public class Moci_BladeEffectPlugin {

    // 剑身前半段（射程的50%以内）造成全额伤害
    private static final float FULL_DAMAGE_FRACTION = 0.5f;
    // 剑尖（达到或超过射程）只造成50%伤害
    private static final float MIN_DAMAGE_MULT = 0.5f;

    /**
     * 距离衰减：距离在射程一半以内为1，之后线性下降，到射程末端为0.5
     */
    public static float calculateDistanceDamageMultiplier(float distance, float baseRange) {
        if (baseRange <= 0f) {
            return 1f;
        }
        float fullRange = baseRange * FULL_DAMAGE_FRACTION;
        if (distance <= fullRange) {
            return 1f;
        }
        // Example: a range of 400 gives fullRange 200, so a hit at 300 has progress 0.5 and a
        // multiplier of 0.75; a range of 0 or less disables falloff.
        float progress = Math.min(1f, (distance - fullRange) / (baseRange - fullRange));
        return 1f - progress * (1f - MIN_DAMAGE_MULT);
    }
}
