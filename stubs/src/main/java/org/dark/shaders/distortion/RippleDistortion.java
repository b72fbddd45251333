// Stand-in for GraphicsLib's RippleDistortion: a ripple at a point with size and intensity that fade, over its lifetime.
package org.dark.shaders.distortion;

import org.lwjgl.util.vector.Vector2f;

public class RippleDistortion implements DistortionAPI {
    public final Vector2f location = new Vector2f();
    public float intensity, size, lifetime = -1f, frameRate, currentFrame, fadeInSize, fadeOutIntensity, age;
    public boolean flipped;

    public void setLocation(Vector2f location) { this.location.set(location); }
    public void setIntensity(float intensity) { this.intensity = intensity; }
    public void setSize(float size) { this.size = size; }
    public void setLifetime(float lifetime) { this.lifetime = lifetime; }
    public void setFrameRate(float frameRate) { this.frameRate = frameRate; }
    public void setCurrentFrame(float frame) { currentFrame = frame; }
    /**
     * Only the time is stored, so the size stays as set, unlike GraphicsLib, which fades it in
     * over that time.
     */
    public void fadeInSize(float time) { fadeInSize = time; }
    public void fadeOutIntensity(float time) { fadeOutIntensity = time; }
    public void flip(boolean flipped) { this.flipped = flipped; }

    public boolean advance(float amount) {
        age += amount;
        currentFrame += frameRate * amount;
        return lifetime < 0 || age < lifetime;
    }
}
