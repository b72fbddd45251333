// Stand-in for Starsector's TooltipMakerAPI: where a hullmod or intel writes its text.
package com.fs.starfarer.api.ui;

import java.awt.Color;

public interface TooltipMakerAPI {
    LabelAPI addPara(String format, float pad);
    LabelAPI addPara(String format, float pad, Color hl, String... highlights);
    LabelAPI addPara(String format, float pad, Color[] hl, String... highlights);
    LabelAPI addSectionHeading(String str, Alignment align, float pad);
    LabelAPI addSectionHeading(String str, Color textColor, Color bgColor, Alignment align, float pad);
    void addSpacer(float height);
    Object beginTable(Color base, Color dark, Color bright, float itemHeight, Object... columns);
    void addRow(Object... data);
    void addTable(String emptyText, int andMore, float pad);
}
