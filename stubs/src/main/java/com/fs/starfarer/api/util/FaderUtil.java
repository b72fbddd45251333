// Stand-in for Starsector's FaderUtil: a brightness that fades in and out over set times, and can bounce back.
package com.fs.starfarer.api.util;

public class FaderUtil {
    private float brightness;
    private final float durationIn, durationOut;
    private final boolean bounceUp, bounceDown;
    /** +1 fading in, -1 fading out, 0 still */
    private int direction;

    public FaderUtil(float brightness, float durationIn, float durationOut) {
        this(brightness, durationIn, durationOut, false, false);
    }

    /** bounceUp: once faded out it fades in again; bounceDown: once faded in it fades out again. */
    public FaderUtil(float brightness, float durationIn, float durationOut, boolean bounceUp, boolean bounceDown) {
        this.brightness = brightness;
        this.durationIn = durationIn;
        this.durationOut = durationOut;
        this.bounceUp = bounceUp;
        this.bounceDown = bounceDown;
    }

    public void fadeIn() { direction = 1; }
    public void fadeOut() { direction = -1; }
    public void forceIn() {
        brightness = 1f;
        direction = 0;
    }

    public void advance(float amount) {
        if (direction == 0 && brightness >= 1f && bounceDown) direction = -1;
        else if (direction == 0 && brightness <= 0f && bounceUp) direction = 1;
        if (direction > 0) {
            brightness = durationIn <= 0 ? 1f : Math.min(1f, brightness + amount / durationIn);
            if (brightness >= 1f) direction = bounceDown ? -1 : 0;
        } else if (direction < 0) {
            brightness = durationOut <= 0 ? 0f : Math.max(0f, brightness - amount / durationOut);
            if (brightness <= 0f) direction = bounceUp ? 1 : 0;
        }
    }

    public float getBrightness() { return brightness; }
    /** fully in and not fading out */
    public boolean isFadedIn() { return brightness >= 1f && direction >= 0; }
    /** fully out and not fading in */
    public boolean isFadedOut() { return brightness <= 0f && direction <= 0; }
}
