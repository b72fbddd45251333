// Stand-in for the game's tooltip: collects the text, buttons, fields and panels that a hullmod or intel writes, in order.
package com.fs.starfarer.ui;

import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.ui.Alignment;
import com.fs.starfarer.api.ui.ButtonAPI;
import com.fs.starfarer.api.ui.TextFieldAPI;
import com.fs.starfarer.api.ui.UIComponentAPI;
import com.fs.starfarer.api.ui.LabelAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

public class TooltipText implements TooltipMakerAPI {
    public final List<String> lines = new ArrayList<>();
    /** lines, buttons, text fields and the panels put into this one, in order */
    public final List<Object> items = new ArrayList<>();
    private TooltipText imageWithText;

    private LabelAPI line(String text) {
        lines.add(text);
        items.add(text);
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
    /**
     * The highlight colours are ignored, and only the text is kept.
     */
    public LabelAPI addPara(String format, float pad, Color hl, String... highlights) { return line(format(format, highlights)); }
    public LabelAPI addPara(String format, float pad, Color[] hl, String... highlights) { return line(format(format, highlights)); }
    public LabelAPI addSectionHeading(String str, Alignment align, float pad) { return line("== " + str + " =="); }
    public LabelAPI addSectionHeading(String str, Color textColor, Color bgColor, Alignment align, float pad) { return line("== " + str + " =="); }
    /**
     * Adds no space and no line, unlike the game's tooltip, which leaves a vertical gap.
     */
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

    /**
     * The rows are already written by addRow, so placing the table adds nothing here, and
     * emptyText and andMore are ignored.
     */
    public void addTable(String emptyText, int andMore, float pad) {}

    public LabelAPI addPara(String str, Color color, float pad) { return line(str); }
    public void setParaFontDefault() {}
    public void addImage(String spriteName, float height, float pad) { line("(image " + spriteName + ")"); }

    public void addShipList(int cols, int rows, float iconSize, Color baseColor, List<FleetMemberAPI> members, float pad) {
        List<String> names = new ArrayList<>();
        for (FleetMemberAPI m : members) names.add(m.getHullSpec().getHullName());
        line("(ships " + names + ")");
    }

    private ButtonAPI button(String text, Object data, boolean checkbox) {
        UI.Button b = new UI.Button(text, data, checkbox);
        items.add(b);
        return b;
    }

    public ButtonAPI addButton(String text, Object data, float width, float height, float pad) { return button(text, data, false); }
    public ButtonAPI addButton(String text, Object data, Color base, Color bg, float width, float height, float pad) { return button(text, data, false); }
    public ButtonAPI addAreaCheckbox(String text, Object data, Color base, Color bg, Color bright, float width, float height, float pad) { return button(text, data, true); }

    public TextFieldAPI addTextField(float width, float pad) {
        UI.TextField f = new UI.TextField();
        items.add(f);
        return f;
    }

    public UIComponentAPI addCustom(UIComponentAPI component, float pad) {
        items.add(component);
        return component;
    }

    public TooltipMakerAPI beginImageWithText(String spriteName, float imageHeight) {
        imageWithText = new TooltipText();
        imageWithText.addImage(spriteName, imageHeight, 0f);
        return imageWithText;
    }

    public UIComponentAPI addImageWithText(float pad) { return addCustom(imageWithText, pad); }

    /** The lines, with those of the tooltips put into this one in their places. */
    public List<String> allLines() {
        List<String> out = new ArrayList<>();
        for (Object item : items) {
            if (item instanceof String) out.add((String) item);
            else if (item instanceof TooltipText) out.addAll(((TooltipText) item).allLines());
        }
        return out;
    }
}
