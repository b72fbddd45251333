// Stand-in for Starsector's TooltipMakerAPI: where a hullmod or intel writes its text, buttons and fields.
package com.fs.starfarer.api.ui;

import com.fs.starfarer.api.fleet.FleetMemberAPI;

import java.awt.Color;
import java.util.List;

public interface TooltipMakerAPI extends UIComponentAPI {
    LabelAPI addPara(String format, float pad);
    LabelAPI addPara(String format, float pad, Color hl, String... highlights);
    LabelAPI addPara(String format, float pad, Color[] hl, String... highlights);
    LabelAPI addPara(String str, Color color, float pad);
    LabelAPI addSectionHeading(String str, Alignment align, float pad);
    LabelAPI addSectionHeading(String str, Color textColor, Color bgColor, Alignment align, float pad);
    void addSpacer(float height);
    Object beginTable(Color base, Color dark, Color bright, float itemHeight, Object... columns);
    void addRow(Object... data);
    void addTable(String emptyText, int andMore, float pad);
    void setParaFontDefault();
    void addImage(String spriteName, float height, float pad);
    void addShipList(int cols, int rows, float iconSize, Color baseColor, List<FleetMemberAPI> members, float pad);
    ButtonAPI addButton(String text, Object data, float width, float height, float pad);
    ButtonAPI addButton(String text, Object data, Color base, Color bg, float width, float height, float pad);
    ButtonAPI addAreaCheckbox(String text, Object data, Color base, Color bg, Color bright, float width, float height, float pad);
    TextFieldAPI addTextField(float width, float pad);
    UIComponentAPI addCustom(UIComponentAPI component, float pad);
    TooltipMakerAPI beginImageWithText(String spriteName, float imageHeight);
    UIComponentAPI addImageWithText(float pad);
}
