// Stand-in for the game's sprite: its size and how it would be drawn; nothing is drawn.
package com.fs.starfarer.graphics;

import com.fs.starfarer.api.graphics.SpriteAPI;

public class Sprite implements SpriteAPI {
    public String path;
    public float width, height;

    public Sprite(String path, float width, float height) {
        this.path = path;
        this.width = width;
        this.height = height;
    }

    public float getWidth() { return width; }
    public float getHeight() { return height; }
    public void setSize(float width, float height) {
        this.width = width;
        this.height = height;
    }
}
