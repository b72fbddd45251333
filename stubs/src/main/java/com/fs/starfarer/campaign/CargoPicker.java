// Stand-in for the game's cargo picker: lists a cargo's stacks numbered (special items by their plugin's name, price and icon); picked stacks go to the listener.
package com.fs.starfarer.campaign;

import com.fs.starfarer.api.campaign.CargoPickerListener;
import com.fs.starfarer.api.campaign.SpecialItemPlugin;
import com.fs.starfarer.ui.TooltipText;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

public class CargoPicker {
    public final String title;
    public final Cargo cargo;
    public final CargoPickerListener listener;
    private final List<Cargo.Stack> shown = new ArrayList<>();

    public CargoPicker(String title, Cargo cargo, CargoPickerListener listener) {
        this.title = title;
        this.cargo = cargo;
        this.listener = listener;
    }

    /** What an item's icon draws, call by call. */
    static class Icon implements SpecialItemPlugin.SpecialItemRendererAPI {
        final List<String> drawn = new ArrayList<>();

        public void renderWeaponWithCorners(String weaponId, float blX, float blY, float tlX, float tlY, float trX, float trY, float brX, float brY,
                                            float alphaMult, float glowMult, boolean withSpotlight) { drawn.add("weapon " + weaponId); }
        public void renderShipWithCorners(String hullOrWingId, String fighterWingId, float blX, float blY, float tlX, float tlY, float trX, float trY,
                                          float brX, float brY, float alphaMult, float glowMult, boolean withSpotlight) { drawn.add("ship " + hullOrWingId); }
        public void renderBGWithCorners(Color color, float blX, float blY, float tlX, float tlY, float trX, float trY, float brX, float brY,
                                        float alphaMult, float glowMult, boolean additive) { drawn.add("background"); }
        public void renderScanlinesWithCorners(float blX, float blY, float tlX, float tlY, float trX, float trY, float brX, float brY,
                                               float alphaMult, boolean additive) { drawn.add("scanlines"); }
    }

    /**
     * Prints the numbered list to standard output, where the game opens a dialog for the player to
     * pick from.
     */
    public void show() {
        shown.clear();
        shown.addAll(cargo.stacks);
        System.out.println("cargo picker " + title + ":");
        for (int i = 0; i < shown.size(); i++) {
            Cargo.Stack s = shown.get(i);
            String extra = "";
            SpecialItemPlugin p = s.getPlugin();
            if (p != null) {
                Icon icon = new Icon();
                p.render(0, 0, 64, 64, 1f, 0f, icon);
                extra = ", price " + p.getPrice(null, null) + ", icon " + (icon.drawn.isEmpty() ? "sprite" : icon.drawn);
            }
            System.out.println("  [" + (i + 1) + "] " + s.getDisplayName() + " x" + Math.round(s.size) + extra);
        }
        panel(null, false, new Cargo());
    }

    private void panel(Cargo.Stack pickedUp, boolean fromSource, Cargo picked) {
        TooltipText t = new TooltipText();
        listener.recreateTextPanel(t, cargo, pickedUp, fromSource, picked);
        for (String l : t.allLines()) if (!l.isEmpty() && !l.startsWith("(image")) System.out.println("  : " + l);
    }

    /** Picks the stacks ("n" for all of stack n, "nxk" for k of it), then confirms; nothing picked cancels. */
    public void pick(List<String> picks) {
        if (picks.isEmpty()) {
            listener.cancelledCargoSelection();
            return;
        }
        Cargo picked = new Cargo();
        Cargo.Stack last = null;
        for (String p : picks) {
            String[] nk = p.split("x");
            last = cargo.moveTo(shown.get(Integer.parseInt(nk[0]) - 1), nk.length > 1 ? Float.parseFloat(nk[1]) : 0f, picked);
        }
        panel(last, true, picked);
        listener.pickedCargo(picked);
    }
}
