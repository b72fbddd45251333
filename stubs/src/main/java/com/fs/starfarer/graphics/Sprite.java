// Stand-in for the game's sprite: its size, centre, angle, colour and alpha; drawing it is only counted.
package com.fs.starfarer.graphics;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.graphics.SpriteAPI;
import com.fs.starfarer.combat.CombatEngine;

import java.awt.Color;

public class Sprite implements SpriteAPI {
    public String path;
    public float width, height, centerX, centerY, angle, alphaMult = 1f;
    public Color color = Color.WHITE;
    public boolean additive;

    public Sprite(String path, float width, float height) {
        this.path = path;
        this.width = width;
        this.height = height;
        this.centerX = width / 2f;
        this.centerY = height / 2f;
    }

    public float getWidth() { return width; }
    public float getHeight() { return height; }
    public void setSize(float width, float height) {
        this.width = width;
        this.height = height;
    }
    public void setWidth(float width) { this.width = width; }
    public void setHeight(float height) { this.height = height; }
    public float getCenterX() { return centerX; }
    public float getCenterY() { return centerY; }
    public void setCenter(float x, float y) {
        centerX = x;
        centerY = y;
    }
    public void setAngle(float angle) { this.angle = angle; }
    public void setColor(Color color) { this.color = color; }
    public Color getColor() { return color; }
    public void setAlphaMult(float alphaMult) { this.alphaMult = alphaMult; }
    public float getAlphaMult() { return alphaMult; }
    /** Nothing is drawn, so no texture is bound. */
    public void bindTexture() {}
    public void setAdditiveBlend() { additive = true; }
    public void setNormalBlend() { additive = false; }

    /** Drawn between four corners: counted as a sprite, like any other drawing. */
    public void renderWithCorners(float blX, float blY, float tlX, float tlY, float trX, float trY, float brX, float brY) {
        // Uses only the midpoint of the bottom-left and top-right corners and ignores the other
        // two.
        renderAtCenter((blX + trX) / 2f, (blY + trY) / 2f);
    }

    /**
     * Angle, colour, alpha and blend are only stored and never affect anything, unlike the game's
     * sprite, which draws with them; a draw is counted only when the engine is a CombatEngine.
     */
    public void renderAtCenter(float x, float y) {
        if (Global.getCombatEngine() instanceof CombatEngine) ((CombatEngine) Global.getCombatEngine()).draw("sprites");
    }
}
