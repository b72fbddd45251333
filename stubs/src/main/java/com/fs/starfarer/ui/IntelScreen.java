// Stand-in for the game's intel screen: shows an intel item's large description as text, numbering its buttons and text fields.
package com.fs.starfarer.ui;

import com.fs.starfarer.api.campaign.comm.IntelInfoPlugin;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.ui.IntelUIAPI;
import com.fs.starfarer.api.ui.UIComponentAPI;

import java.util.ArrayList;
import java.util.List;

public class IntelScreen implements IntelUIAPI {
    public IntelInfoPlugin intel;
    public final List<UI.Button> buttons = new ArrayList<>();
    public final List<UI.TextField> fields = new ArrayList<>();
    public final List<String> lines = new ArrayList<>();

    /** Builds the item's large description and prints it. */
    public void show(IntelInfoPlugin intel) {
        this.intel = intel;
        buttons.clear();
        fields.clear();
        lines.clear();
        UI.Panel panel = new UI.Panel();
        intel.createLargeDescription(panel, 1200f, 800f);
        walk(panel);
        System.out.println("intel " + intel.getSmallDescriptionTitle() + ":");
        for (String l : lines) System.out.println("  " + l);
    }

    private void walk(UIComponentAPI c) {
        if (c instanceof UI.Panel) for (UIComponentAPI child : ((UI.Panel) c).children) walk(child);
        if (!(c instanceof TooltipText)) return;
        for (Object item : ((TooltipText) c).items) {
            if (item instanceof UI.Button) {
                UI.Button b = (UI.Button) item;
                buttons.add(b);
                lines.add("[" + buttons.size() + "] " + (b.text.isEmpty() ? describe(b.data) : b.text) + (b.checked ? " (checked)" : ""));
            } else if (item instanceof UI.TextField) {
                fields.add((UI.TextField) item);
                lines.add("<field " + fields.size() + ": " + ((UI.TextField) item).text + ">");
            } else if (item instanceof UIComponentAPI) {
                walk((UIComponentAPI) item);
            } else {
                lines.add(String.valueOf(item));
            }
        }
    }

    static String describe(Object data) {
        if (data instanceof List) {
            List<String> parts = new ArrayList<>();
            for (Object o : (List<?>) data) parts.add(describe(o));
            return String.join(", ", parts);
        }
        if (data instanceof PersonAPI) return ((PersonAPI) data).getNameString();
        return String.valueOf(data);
    }

    /** Presses button n (from 1): a button that asks first is confirmed. */
    public void press(int n) {
        UI.Button b = buttons.get(n - 1);
        System.out.println("pressed [" + n + "] " + (b.text.isEmpty() ? describe(b.data) : b.text));
        if (intel.doesButtonHaveConfirmDialog(b.data)) System.out.println("confirmed: " + intel.getConfirmText(b.data));
        intel.buttonPressConfirmed(b.data, this);
    }

    /** Types text into field n (from 1). */
    public void type(int n, String text) {
        fields.get(n - 1).setText(text);
        System.out.println("field " + n + ": " + text);
    }

    /**
     * Reruns show, so the buttons and fields are numbered again from 1.
     */
    public void updateUIForItem(IntelInfoPlugin plugin) { show(plugin); }
}
