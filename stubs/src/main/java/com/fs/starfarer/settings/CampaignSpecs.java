// Stand-in for the game's campaign specs: factions, commodities, special items, industries, drop groups, custom entity types and skill files, from the core's data and the mod's (the mod's overriding).
package com.fs.starfarer.settings;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CargoStackAPI;
import com.fs.starfarer.api.campaign.SpecialItemPlugin;
import com.fs.starfarer.api.campaign.SpecialItemSpecAPI;
import com.fs.starfarer.api.campaign.econ.CommoditySpecAPI;
import com.fs.starfarer.api.loading.IndustrySpecAPI;
import com.fs.starfarer.loading.SkillSpec;
import org.apache.commons.csv.CSVRecord;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class CampaignSpecs {
    private static CampaignSpecs loaded;
    private static Settings loadedFor;

    public final Map<String, JSONObject> factions = new LinkedHashMap<>();
    public final Map<String, Commodity> commodities = new LinkedHashMap<>();
    public final Map<String, SpecialItem> specialItems = new LinkedHashMap<>();
    public final Map<String, Industry> industries = new LinkedHashMap<>();
    /** each drop group's commodities (campaign/procgen/drop_groups.csv), and the custom entity types (config/custom_entities.json) */
    public final Map<String, java.util.List<String>> dropGroups = new LinkedHashMap<>();
    public final JSONObject customEntities = new JSONObject();
    /** skill id to its .skill file, and to its icon in skill_data.csv */
    public final Map<String, JSONObject> skills = new LinkedHashMap<>();
    public final Map<String, String> skillSprites = new LinkedHashMap<>();
    private final Map<String, SkillSpec> skillSpecs = new LinkedHashMap<>();

    public static CampaignSpecs get() {
        Settings s = (Settings) Global.getSettings();
        if (loaded == null || loadedFor != s) {
            try {
                loaded = new CampaignSpecs(s);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            loadedFor = s;
        }
        return loaded;
    }

    private CampaignSpecs(Settings settings) throws IOException {
        for (File dir : settings.dataDirs) {
            for (File f : Settings.files(new File(dir, "world/factions"), ".faction")) {
                JSONObject j = Settings.readJson(f);
                factions.put(j.getString("id"), j);
            }
            for (File f : Settings.files(new File(dir, "characters/skills"), ".skill")) skills.put(f.getName().replace(".skill", ""), Settings.readJson(f));
            for (CSVRecord r : rows(new File(dir, "characters/skills/skill_data.csv"))) {
                if (r.isMapped("sprite")) skillSprites.put(r.get("id"), r.get("sprite"));
            }
            for (CSVRecord r : rows(new File(dir, "campaign/commodities.csv"))) commodities.put(r.get("id"), new Commodity(r));
            for (CSVRecord r : rows(new File(dir, "campaign/special_items.csv"))) specialItems.put(r.get("id"), new SpecialItem(r));
            for (CSVRecord r : rows(new File(dir, "campaign/industries.csv"))) industries.put(r.get("id"), new Industry(r));
            for (CSVRecord r : rows(new File(dir, "campaign/procgen/drop_groups.csv"))) dropGroups.computeIfAbsent(r.get("id"), k -> new java.util.ArrayList<>()).add(r.get("commodity"));
            File entities = new File(dir, "config/custom_entities.json");
            JSONObject types = entities.exists() ? Settings.readJson(entities) : new JSONObject();
            for (String type : types.keySet()) customEntities.put(type, types.get(type));
        }
    }

    /** The skill's spec, made once so that its effects stay the same objects. */
    public SkillSpec skill(String id, String name) {
        return skillSpecs.computeIfAbsent(id, k -> new SkillSpec(id, name, skillSprites.get(id), skills.get(id)));
    }

    /** The name that a custom entity of the type takes when given none: its default name, else the type. */
    public String defaultName(String type) {
        JSONObject spec = customEntities.optJSONObject(type);
        return spec == null ? type : spec.getString("defaultName");
    }

    private static java.util.List<CSVRecord> rows(File f) throws IOException {
        java.util.List<CSVRecord> out = new java.util.ArrayList<>();
        if (!f.exists()) return out;
        for (CSVRecord r : Settings.csv(f)) if (!r.get("id").isEmpty() && !r.get("id").startsWith("#")) out.add(r);
        return out;
    }

    static float price(CSVRecord r) {
        return r.isMapped("base_price") && !r.get("base_price").isEmpty() ? Float.parseFloat(r.get("base_price")) : 0f;
    }

    public static class Commodity implements CommoditySpecAPI {
        final String id, name, icon;
        final float basePrice;

        Commodity(CSVRecord r) {
            id = r.get("id");
            name = r.get("name");
            icon = r.isMapped("icon") ? r.get("icon") : null;
            basePrice = price(r);
        }

        public String getId() { return id; }
        public String getName() { return name; }
        public String getIconName() { return icon; }
        public float getBasePrice() { return basePrice; }
    }

    public static class SpecialItem implements SpecialItemSpecAPI {
        final String id, name, icon, plugin;
        final float basePrice;

        SpecialItem(CSVRecord r) {
            id = r.get("id");
            name = r.get("name");
            icon = r.isMapped("icon") ? r.get("icon") : null;
            plugin = r.isMapped("plugin") ? r.get("plugin") : "";
            basePrice = price(r);
        }

        public String getId() { return id; }
        public String getName() { return name; }
        public String getIconName() { return icon; }
        public float getBasePrice() { return basePrice; }

        /** The plugin class that special_items.csv names, made and given the stack. */
        public SpecialItemPlugin getNewPluginInstance(CargoStackAPI stack) {
            try {
                String cls = plugin.isEmpty() ? "com.fs.starfarer.api.campaign.impl.items.BaseSpecialItemPlugin" : plugin;
                SpecialItemPlugin p = (SpecialItemPlugin) Class.forName(cls).getDeclaredConstructor().newInstance();
                p.init(stack);
                return p;
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("special item plugin " + plugin, e);
            }
        }
    }

    public static class Industry implements IndustrySpecAPI {
        final String image;

        Industry(CSVRecord r) { image = r.isMapped("image") ? r.get("image") : null; }

        public String getImageName() { return image; }
    }
}
