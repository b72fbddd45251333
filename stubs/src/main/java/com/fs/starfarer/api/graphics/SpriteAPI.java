// Stand-in for Starsector's SpriteAPI: an image and how it is drawn.
package com.fs.starfarer.api.graphics;

public interface SpriteAPI {
    float getWidth();
    float getHeight();
    void setSize(float width, float height);
}
