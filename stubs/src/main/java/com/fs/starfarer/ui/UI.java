// Stand-in for the game's UI widgets: buttons, text fields and custom panels; nothing is drawn, their contents are kept in order.
package com.fs.starfarer.ui;

import com.fs.starfarer.api.ui.ButtonAPI;
import com.fs.starfarer.api.ui.CustomPanelAPI;
import com.fs.starfarer.api.ui.CustomUIPanelPlugin;
import com.fs.starfarer.api.ui.PositionAPI;
import com.fs.starfarer.api.ui.TextFieldAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.ui.UIComponentAPI;

import java.util.ArrayList;
import java.util.List;

/**
 * Widgets keep their state in public fields that can be read directly; a panel returns itself from
 * every placement call, so chained layout calls all land on that panel.
 */
public class UI {
    public static class Button implements ButtonAPI {
        public final String text;
        public final Object data;
        public final boolean checkbox;
        public boolean checked;

        Button(String text, Object data, boolean checkbox) {
            this.text = text;
            this.data = data;
            this.checkbox = checkbox;
        }

        public void setChecked(boolean checked) { this.checked = checked; }
        public boolean isChecked() { return checked; }
    }

    public static class TextField implements TextFieldAPI {
        public String text = "";

        public String getText() { return text; }
        public void setText(String text) { this.text = text; }
    }

    /** Placing a component only keeps it; positions are not worked out. */
    public static class Panel implements CustomPanelAPI, PositionAPI {
        public final List<UIComponentAPI> children = new ArrayList<>();

        public TooltipMakerAPI createUIElement(float width, float height, boolean withScroller) { return new TooltipText(); }

        public PositionAPI addUIElement(TooltipMakerAPI element) {
            children.add(element);
            return this;
        }

        /**
         * The plugin and sizes are ignored; the game would call the plugin's render and input
         * methods, but nothing calls it here.
         */
        public CustomPanelAPI createCustomPanel(float width, float height, CustomUIPanelPlugin plugin) { return new Panel(); }
        public PositionAPI inTL(float x, float y) { return this; }
        public PositionAPI rightOfTop(UIComponentAPI other, float pad) { return this; }
        public PositionAPI belowLeft(UIComponentAPI other, float pad) { return this; }
    }
}
