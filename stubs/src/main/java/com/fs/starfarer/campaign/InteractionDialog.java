// Stand-in for the game's interaction dialog: prints its text, keeps its options, runs rules.csv on opening and on each option, and shows cargo pickers.
package com.fs.starfarer.campaign;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.CargoPickerListener;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.OptionPanelAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.TextPanelAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.characters.MutableCharacterStatsAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.ui.LabelAPI;
import com.fs.starfarer.campaign.rules.Rules;

import java.awt.Color;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class InteractionDialog implements InteractionDialogAPI {
    public final SectorEntityToken target;
    public final Map<String, MemoryAPI> memoryMap = new LinkedHashMap<>();
    public final List<String> text = new ArrayList<>();
    /** option data to its text; and the options that are disabled */
    public final Map<Object, String> options = new LinkedHashMap<>();
    public final List<Object> disabled = new ArrayList<>();
    public CargoPicker picker;
    public boolean dismissed;

    /** A dialog with the entity (or none): its memory is "local", the sector's "global" and the player fleet's "player". */
    public InteractionDialog(SectorEntityToken target) {
        this.target = target;
        memoryMap.put("local", target == null ? new Memory() : target.getMemoryWithoutUpdate());
        memoryMap.put("global", Global.getSector().getMemoryWithoutUpdate());
        if (Global.getSector().getPlayerFleet() != null) memoryMap.put("player", Global.getSector().getPlayerFleet().getMemoryWithoutUpdate());
    }

    private final TextPanelAPI textPanel = new TextPanelAPI() {
        public LabelAPI addPara(String para) {
            text.add(para);
            System.out.println("  | " + para);
            return () -> para;
        }

        // The colour is ignored here; the game draws the paragraph in it.
        public LabelAPI addPara(String para, Color color) { return addPara(para); }

        public void addSkillPanel(PersonAPI person, boolean showAll) {
            // Each skill becomes a plain text line here, not the game's skill panel.
            for (MutableCharacterStatsAPI.SkillLevelAPI s : person.getStats().getSkillsCopy()) {
                addPara("[skill] " + (s.getSkill() == null ? "?" : s.getSkill().getName() + " (" + s.getSkill().getId() + ")") + " level " + s.getLevel());
            }
        }
    };

    private final OptionPanelAPI optionPanel = new OptionPanelAPI() {
        public void clearOptions() {
            options.clear();
            disabled.clear();
        }

        public void addOption(String optionText, Object data) { options.put(data, optionText); }

        public void setEnabled(Object data, boolean enabled) {
            disabled.remove(data);
            if (!enabled) disabled.add(data);
        }

        public boolean hasOption(Object data) { return options.containsKey(data); }
    };

    public TextPanelAPI getTextPanel() { return textPanel; }
    public OptionPanelAPI getOptionPanel() { return optionPanel; }
    public SectorEntityToken getInteractionTarget() { return target; }

    public void dismiss() {
        dismissed = true;
        options.clear();
        System.out.println("  (the dialog closes)");
    }

    public void showCargoPickerDialog(String title, String okText, String cancelText, boolean small, float textPanelWidth, CargoAPI cargo,
                                      CargoPickerListener listener) {
        // Only the title, cargo and listener are kept here. The button texts, size and width that
        // lay out the game's picker are ignored.
        picker = new CargoPicker(title, (Cargo) cargo, listener);
        picker.show();
    }

    /** Opening: the rules for OpenInteractionDialog. */
    public void open() {
        Rules.get().fireBest("OpenInteractionDialog", this, memoryMap);
        printOptions();
    }

    /** Choosing an option: $option is set and the rules for DialogOptionSelected fire. A disabled option cannot be chosen. */
    public void select(Object option) {
        if (!options.containsKey(option)) throw new IllegalArgumentException("no option " + option);
        if (disabled.contains(option)) {
            System.out.println("option " + option + " is disabled");
            return;
        }
        memoryMap.get("local").set("$option", option);
        Rules.get().fireBest("DialogOptionSelected", this, memoryMap);
        printOptions();
    }

    public void printOptions() {
        System.out.println("options:");
        for (Map.Entry<Object, String> o : options.entrySet()) {
            System.out.println("  " + o.getKey() + ": " + o.getValue() + (disabled.contains(o.getKey()) ? " (disabled)" : ""));
        }
    }
}
