// Stand-in for the game's tooltip: collects the text that a hullmod or intel writes, line by line.
package com.fs.starfarer.ui;

import com.fs.starfarer.api.ui.Alignment;
import com.fs.starfarer.api.ui.LabelAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

public class TooltipText implements TooltipMakerAPI {
    public final List<String> lines = new ArrayList<>();

    private LabelAPI line(String text) {
        lines.add(text);
        return () -> text;
    }

    /** Puts the highlights into the %s places, as the game's paragraphs do. */
    public static String format(String format, String... highlights) {
        if (highlights == null || highlights.length == 0) return format;
        try {
            return String.format(format, (Object[]) highlights);
        } catch (java.util.IllegalFormatException e) {
            return format + " " + String.join(", ", highlights);
        }
    }

    public LabelAPI addPara(String format, float pad) { return line(format); }
    public LabelAPI addPara(String format, float pad, Color hl, String... highlights) { return line(format(format, highlights)); }
    public LabelAPI addPara(String format, float pad, Color[] hl, String... highlights) { return line(format(format, highlights)); }
    public LabelAPI addSectionHeading(String str, Alignment align, float pad) { return line("== " + str + " =="); }
    public LabelAPI addSectionHeading(String str, Color textColor, Color bgColor, Alignment align, float pad) { return line("== " + str + " =="); }
    public void addSpacer(float height) {}

    public Object beginTable(Color base, Color dark, Color bright, float itemHeight, Object... columns) {
        StringBuilder b = new StringBuilder("|");
        for (Object c : columns) if (c instanceof String) b.append(' ').append(c).append(" |");
        line(b.toString());
        return this;
    }

    public void addRow(Object... data) {
        StringBuilder b = new StringBuilder("|");
        for (Object c : data) if (c instanceof String) b.append(' ').append(c).append(" |");
        line(b.toString());
    }

    public void addTable(String emptyText, int andMore, float pad) {}
}
