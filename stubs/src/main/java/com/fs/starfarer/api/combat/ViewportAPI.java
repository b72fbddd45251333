// Stand-in for Starsector's ViewportAPI: the part of the battle on screen.
package com.fs.starfarer.api.combat;

import org.lwjgl.util.vector.Vector2f;

public interface ViewportAPI {
    boolean isNearViewport(Vector2f loc, float nearDistance);
    float getViewMult();
    float getAlphaMult();
}
