// Stand-in for Starsector's PositionAPI: where a component sits on its panel.
package com.fs.starfarer.api.ui;

public interface PositionAPI {
    PositionAPI inTL(float x, float y);
    PositionAPI rightOfTop(UIComponentAPI other, float pad);
    PositionAPI belowLeft(UIComponentAPI other, float pad);
}
