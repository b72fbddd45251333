// Stand-in for GraphicsLib's WaveDistortion: a wave over an arc around a moving point, with size and intensity; it stays until its lifetime, if set, runs out, or its size or intensity fades out.
package org.dark.shaders.distortion;

import org.lwjgl.util.vector.Vector2f;

public class WaveDistortion implements DistortionAPI {
    public final Vector2f location = new Vector2f(), velocity = new Vector2f();
    public float size, intensity, arcStart, arcEnd = 360f, lifetime = -1f, age, sizeFade = -1f, sizeFadeTime, sizeFadeLeft, intensityFade = -1f, intensityFadeTime, intensityFadeLeft;
    public boolean flipped;

    public WaveDistortion(Vector2f location, Vector2f velocity) {
        this.location.set(location);
        this.velocity.set(velocity);
    }

    public void setSize(float size) { this.size = size; }
    public void setIntensity(float intensity) { this.intensity = intensity; }
    public void setArc(float start, float end) {
        arcStart = start;
        arcEnd = end;
    }
    public void flip(boolean flipped) { this.flipped = flipped; }
    public void setLifetime(float lifetime) { this.lifetime = lifetime; }
    public void setLocation(Vector2f location) { this.location.set(location); }
    /** The size shrinks to nothing over the time given; then the wave is gone. */
    public void fadeOutSize(float time) {
        sizeFade = size;
        sizeFadeTime = sizeFadeLeft = time;
    }
    /** The intensity fades to nothing over the time given; then the wave is gone. */
    public void fadeOutIntensity(float time) {
        intensityFade = intensity;
        intensityFadeTime = intensityFadeLeft = time;
    }

    public boolean advance(float amount) {
        age += amount;
        location.translate(velocity.x * amount, velocity.y * amount);
        if (sizeFade >= 0) {
            sizeFadeLeft -= amount;
            size = sizeFade * Math.max(0f, sizeFadeLeft) / sizeFadeTime;
            if (sizeFadeLeft <= 0) return false;
        }
        if (intensityFade >= 0) {
            intensityFadeLeft -= amount;
            intensity = intensityFade * Math.max(0f, intensityFadeLeft) / intensityFadeTime;
            if (intensityFadeLeft <= 0) return false;
        }
        return lifetime < 0 || age < lifetime;
    }
}
