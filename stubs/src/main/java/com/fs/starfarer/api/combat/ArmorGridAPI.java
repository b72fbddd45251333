// Stand-in for Starsector's ArmorGridAPI: the ship's armour cells.
package com.fs.starfarer.api.combat;

public interface ArmorGridAPI {
    float[][] getGrid();
    float getMaxArmorInCell();
    float getArmorValue(int cellX, int cellY);
    void setArmorValue(int cellX, int cellY, float value);
}
