// Stand-in for Starsector's SpriteAPI: an image and how it is drawn.
package com.fs.starfarer.api.graphics;

import java.awt.Color;

public interface SpriteAPI {
    float getWidth();
    float getHeight();
    void setSize(float width, float height);
    void setWidth(float width);
    void setHeight(float height);
    float getCenterX();
    float getCenterY();
    void setCenter(float x, float y);
    void setAngle(float angle);
    void setColor(Color color);
    void setAlphaMult(float alphaMult);
    void setAdditiveBlend();
    void renderAtCenter(float x, float y);
    Color getColor();
    void bindTexture();
    float getAlphaMult();
    void setNormalBlend();
    void renderWithCorners(float blX, float blY, float tlX, float tlY, float trX, float trY, float brX, float brY);
}
