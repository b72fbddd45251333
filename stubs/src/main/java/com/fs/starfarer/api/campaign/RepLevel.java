// Stand-in for Starsector's RepLevel: reputation levels, each a band of the relationship value from -1 to 1.
package com.fs.starfarer.api.campaign;

public enum RepLevel {
    VENGEFUL(-1f, -0.75f), HOSTILE(-0.75f, -0.5f), INHOSPITABLE(-0.5f, -0.25f), SUSPICIOUS(-0.25f, -0.1f), NEUTRAL(-0.1f, 0.1f),
    FAVORABLE(0.1f, 0.25f), WELCOMING(0.25f, 0.5f), FRIENDLY(0.5f, 0.75f), COOPERATIVE(0.75f, 1f);

    private final float min, max;

    RepLevel(float min, float max) {
        this.min = min;
        this.max = max;
    }

    /** The value a relationship is set to for this level: its end away from neutral. */
    public float getValue() { return Math.abs(min) > Math.abs(max) ? min : this == NEUTRAL ? 0f : max; }

    public static RepLevel getLevelFor(float rel) {
        for (RepLevel l : values()) if (rel < l.max || l == COOPERATIVE) return l;
        return COOPERATIVE;
    }
}
