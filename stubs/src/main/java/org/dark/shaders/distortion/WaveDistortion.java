// Stand-in for GraphicsLib's WaveDistortion: a wave over an arc around a moving point, with size and intensity; it stays until its lifetime, if set, runs out.
package org.dark.shaders.distortion;

import org.lwjgl.util.vector.Vector2f;

public class WaveDistortion implements DistortionAPI {
    public final Vector2f location = new Vector2f(), velocity = new Vector2f();
    public float size, intensity, arcStart, arcEnd = 360f, lifetime = -1f, age;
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

    public boolean advance(float amount) {
        age += amount;
        location.translate(velocity.x * amount, velocity.y * amount);
        return lifetime < 0 || age < lifetime;
    }
}
