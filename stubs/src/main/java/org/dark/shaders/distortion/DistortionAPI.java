// Stand-in for GraphicsLib's distortions: a distortion that lives for its lifetime (for good without one).
package org.dark.shaders.distortion;

public interface DistortionAPI {
    /** Advances the distortion; returns false once it has run out. */
    boolean advance(float amount);
}
