// Stand-in for Starsector's CustomPanelAPI: a panel holding tooltips and other panels.
package com.fs.starfarer.api.ui;

public interface CustomPanelAPI extends UIComponentAPI {
    TooltipMakerAPI createUIElement(float width, float height, boolean withScroller);
    PositionAPI addUIElement(TooltipMakerAPI element);
    CustomPanelAPI createCustomPanel(float width, float height, CustomUIPanelPlugin plugin);
}
