// Stand-in for the game's rules engine: rules.csv rows (the core's, then the mod's) matched by trigger and conditions; a fired rule shows its text, sets its options and runs its script.
package com.fs.starfarer.campaign.rules;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.impl.campaign.rulecmd.CommandPlugin;
import com.fs.starfarer.api.util.Misc;
import com.fs.starfarer.settings.Settings;
import org.apache.commons.csv.CSVRecord;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Rules {
    private static Rules loaded;
    private static Settings loadedFor;

    public static class Rule {
        public final String id, trigger, text;
        public final List<String> conditions = new ArrayList<>(), script = new ArrayList<>(), options = new ArrayList<>();

        Rule(CSVRecord r) {
            id = r.get("id");
            trigger = r.get("trigger").trim();
            text = r.get("text").trim();
            lines(r.get("conditions"), conditions);
            lines(r.get("script"), script);
            lines(r.get("options"), options);
        }

        private static void lines(String cell, List<String> into) {
            for (String l : cell.split("\n")) if (!l.trim().isEmpty() && !l.trim().startsWith("#")) into.add(l.trim());
        }
    }

    public final List<Rule> rules = new ArrayList<>();

    public static Rules get() {
        Settings s = (Settings) Global.getSettings();
        if (loaded == null || loadedFor != s) {
            loaded = new Rules();
            loadedFor = s;
            try {
                for (File dir : s.dataDirs) {
                    File f = new File(dir, "campaign/rules.csv");
                    if (!f.exists()) continue;
                    for (CSVRecord r : Settings.csv(f)) if (!r.get("id").isEmpty() && !r.get("id").startsWith("#")) loaded.rules.add(new Rule(r));
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return loaded;
    }

    /** The matching rule with the most conditions (the first of equals), or null. */
    public Rule best(String trigger, InteractionDialogAPI dialog, Map<String, MemoryAPI> memoryMap) {
        Rule best = null;
        for (Rule r : rules) {
            if (!r.trigger.equals(trigger) || (best != null && r.conditions.size() <= best.conditions.size())) continue;
            boolean all = true;
            for (String c : r.conditions) all = all && condition(r.id, c, dialog, memoryMap);
            if (all) best = r;
        }
        return best;
    }

    public boolean fireBest(String trigger, InteractionDialogAPI dialog, Map<String, MemoryAPI> memoryMap) {
        Rule r = best(trigger, dialog, memoryMap);
        if (r == null) {
            System.out.println("[rules] no rule for " + trigger);
            return false;
        }
        fire(r, dialog, memoryMap);
        return true;
    }

    /** Its text, then its options (replacing the panel's, when it has any), then its script. */
    public void fire(Rule r, InteractionDialogAPI dialog, Map<String, MemoryAPI> memoryMap) {
        System.out.println("[rules] " + r.id);
        // Text goes out as written here: $variables in it are not replaced with their values as
        // the game's token replacement does.
        if (!r.text.isEmpty()) for (String para : r.text.split("\n\\s*\n")) dialog.getTextPanel().addPara(para.trim());
        if (!r.options.isEmpty()) {
            dialog.getOptionPanel().clearOptions();
            for (String o : r.options) {
                String[] parts = o.split(":", 3);
                if (parts.length == 3 && parts[0].matches("\\d+")) dialog.getOptionPanel().addOption(parts[2], parts[1]);
                else dialog.getOptionPanel().addOption(parts.length > 1 ? parts[1] : parts[0], parts[0]);
            }
        }
        for (String line : r.script) {
            List<Misc.Token> t = tokens(line);
            if (t.size() == 3 && t.get(0).isVariable() && t.get(1).string.equals("=")) {
                set(t.get(0).string, t.get(2).getString(memoryMap), memoryMap);
            } else {
                command(r.id, t, dialog, memoryMap);
            }
        }
    }

    /** "$key", "!$key", "$key <op> value", or a rule command (with "!" in front, negated). */
    public boolean condition(String ruleId, String line, InteractionDialogAPI dialog, Map<String, MemoryAPI> memoryMap) {
        boolean not = line.startsWith("!");
        List<Misc.Token> t = tokens(not ? line.substring(1) : line);
        boolean result;
        if (t.get(0).isVariable()) {
            String value = t.get(0).getString(memoryMap);
            if (t.size() < 3) result = value != null && !value.equals("false") && !value.equals("0");
            else result = compare(value, t.get(1).string, t.get(2).getString(memoryMap));
        } else {
            result = command(ruleId, t, dialog, memoryMap);
        }
        return not != result;
    }

    private static boolean compare(String a, String op, String b) {
        if (op.equals("==")) return b != null && b.equals(a) || a != null && b != null && num(a) != null && num(a).equals(num(b));
        if (op.equals("!=")) return !compare(a, "==", b);
        Float x = a == null ? Float.valueOf(0f) : num(a), y = num(b);
        if (x == null || y == null) return false;
        switch (op) {
            case ">": return x > y;
            case "<": return x < y;
            case ">=": return x >= y;
            case "<=": return x <= y;
            default: throw new IllegalArgumentException("operator " + op);
        }
    }

    private static Float num(String s) {
        try {
            return s == null ? null : Float.valueOf(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static void set(String variable, String value, Map<String, MemoryAPI> memoryMap) {
        String memory = "local", key = variable;
        int dot = variable.indexOf('.');
        if (dot > 0 && memoryMap.containsKey(variable.substring(1, dot))) {
            memory = variable.substring(1, dot);
            key = "$" + variable.substring(dot + 1);
        }
        memoryMap.get(memory).set(key, value.equals("true") || value.equals("false") ? (Object) Boolean.valueOf(value) : value);
    }

    /** Runs the command named by the first token, found by class name in the rule command package. */
    public static boolean command(String ruleId, List<Misc.Token> tokens, InteractionDialogAPI dialog, Map<String, MemoryAPI> memoryMap) {
        try {
            CommandPlugin c = (CommandPlugin) Class.forName("com.fs.starfarer.api.impl.campaign.rulecmd." + tokens.get(0).string)
                    .getDeclaredConstructor().newInstance();
            return c.execute(ruleId, dialog, tokens.subList(1, tokens.size()), memoryMap);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("no rule command " + tokens.get(0).string, e);
        }
    }

    /** Words split at spaces; "quoted words" stay one token. */
    public static List<Misc.Token> tokens(String line) {
        List<Misc.Token> out = new ArrayList<>();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(line);
        while (m.find()) out.add(new Misc.Token(m.group(1) != null ? m.group(1) : m.group(2)));
        return out;
    }
}
