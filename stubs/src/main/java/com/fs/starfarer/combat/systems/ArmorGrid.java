// Stand-in for the game's armour grid: cells of armorRating / 15 each over the hull's sprite, 15 units a side.
package com.fs.starfarer.combat.systems;

import com.fs.starfarer.api.combat.ArmorGridAPI;

public class ArmorGrid implements ArmorGridAPI {
    public static final float CELL_SIZE = 15f;
    private final float rating;
    private final float maxInCell;
    private final float[][] grid;

    public ArmorGrid(float rating, float width, float height) {
        this.rating = rating;
        this.maxInCell = rating / 15f;
        grid = new float[Math.max(3, Math.round(width / CELL_SIZE))][Math.max(3, Math.round(height / CELL_SIZE))];
        for (float[] col : grid) java.util.Arrays.fill(col, maxInCell);
    }

    public float[][] getGrid() { return grid; }
    public float getMaxArmorInCell() { return maxInCell; }
    public float getArmorRating() { return rating; }
    public float getArmorValue(int x, int y) { return grid[x][y]; }
    public void setArmorValue(int x, int y, float value) { grid[x][y] = Math.max(0f, value); }

    /** Armour of the 3x3 cells around a cell, scaled so that full cells give the armour rating. */
    public float getLocalArmor(int cx, int cy) {
        float sum = 0f;
        for (int x = cx - 1; x <= cx + 1; x++)
            for (int y = cy - 1; y <= cy + 1; y++)
                sum += cell(x, y);
        return sum / 9f * 15f;
    }

    /** Takes up to amount from the 3x3 cells around a cell, evenly; returns what was taken. */
    public float damage(int cx, int cy, float amount) {
        float taken = 0f;
        for (int pass = 0; pass < 9 && amount - taken > 0.0001f; pass++) {
            int live = 0;
            for (int x = cx - 1; x <= cx + 1; x++)
                for (int y = cy - 1; y <= cy + 1; y++)
                    if (cell(x, y) > 0) live++;
            if (live == 0) break;
            float each = (amount - taken) / live;
            for (int x = cx - 1; x <= cx + 1; x++)
                for (int y = cy - 1; y <= cy + 1; y++) {
                    float c = cell(x, y);
                    if (c <= 0) continue;
                    float t = Math.min(c, each);
                    grid[x][y] = c - t;
                    taken += t;
                }
        }
        return taken;
    }

    public float getTotal() {
        float sum = 0f;
        for (float[] col : grid) for (float v : col) sum += v;
        return sum;
    }

    private float cell(int x, int y) {
        if (x < 0 || y < 0 || x >= grid.length || y >= grid[0].length) return 0f;
        return grid[x][y];
    }
}
