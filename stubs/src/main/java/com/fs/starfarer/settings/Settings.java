// Stand-in for the game's settings: loads the stand-in's core data (stubs/data) and the mod's data (data), the mod's overriding.
package com.fs.starfarer.settings;

import com.fs.starfarer.api.ModManagerAPI;
import com.fs.starfarer.api.SettingsAPI;
import com.fs.starfarer.api.characters.SkillSpecAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.ShipHullSpecAPI;
import org.lwjgl.util.vector.Vector2f;
import com.fs.starfarer.loading.HullModSpec;
import com.fs.starfarer.loading.HullSpec;
import com.fs.starfarer.loading.SystemSpec;
import com.fs.starfarer.loading.Variant;
import com.fs.starfarer.loading.WeaponSpec;
import com.fs.starfarer.loading.WingSpec;
import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Settings implements SettingsAPI {
    /** data folders, the core's first */
    public final List<File> dataDirs = new ArrayList<>();
    public final JSONObject settings = new JSONObject();
    public final Map<String, HullSpec> hulls = new LinkedHashMap<>();
    public final Map<String, JSONObject> variantJson = new LinkedHashMap<>();
    public final Map<String, WeaponSpec> weapons = new LinkedHashMap<>();
    public final Map<String, SystemSpec> systems = new LinkedHashMap<>();
    public final Map<String, HullModSpec> hullMods = new LinkedHashMap<>();
    public final Map<String, WingSpec> wings = new LinkedHashMap<>();
    /** skill id to name */
    public final Map<String, String> skills = new LinkedHashMap<>();
    public String modId;

    public Settings(File root) throws IOException {
        dataDirs.add(new File(root, "stubs/data"));
        dataDirs.add(new File(root, "data"));
        for (File dir : dataDirs) {
            File s = new File(dir, "config/settings.json");
            if (s.exists()) merge(settings, readJson(s));
            for (File f : files(new File(dir, "hulls"), ".ship")) {
                HullSpec h = new HullSpec(readJson(f));
                hulls.put(h.hullId, h);
            }
            for (File f : files(new File(dir, "variants"), ".variant")) {
                JSONObject j = readJson(f);
                variantJson.put(j.getString("variantId"), j);
            }
            for (File f : files(new File(dir, "weapons"), ".wpn")) {
                WeaponSpec w = WeaponSpec.read(readJson(f));
                weapons.put(w.id, w);
            }
            for (File f : files(new File(dir, "shipsystems"), ".system")) {
                SystemSpec sys = new SystemSpec(readJson(f));
                systems.put(sys.id, sys);
            }
            for (File f : files(new File(dir, "wings"), ".wing")) {
                WingSpec w = new WingSpec(readJson(f));
                wings.put(w.id, w);
            }
            File skillData = new File(dir, "characters/skills/skill_data.csv");
            if (skillData.exists()) for (CSVRecord r : csv(skillData)) skills.put(r.get("id"), r.get("name"));
            File mods = new File(dir, "hullmods/hull_mods.csv");
            if (mods.exists()) {
                for (CSVRecord r : csv(mods)) {
                    if (r.get("id").isEmpty() || r.get("id").startsWith("#")) continue;
                    hullMods.put(r.get("id"), new HullModSpec(r.get("id"), r.get("name"), r.get("script"),
                            r.isMapped("tags") ? r.get("tags") : ""));
                }
            }
        }
        // hull skins: a base hull with some of its fields replaced, such as its system
        for (File dir : dataDirs) {
            for (File f : files(new File(dir, "hulls/skins"), ".skin")) {
                JSONObject skin = readJson(f);
                JSONObject j = new JSONObject(hulls.get(skin.getString("baseHullId")).json.toString());
                for (String key : skin.keySet()) j.put(key, skin.get(key));
                j.put("hullId", skin.getString("skinHullId"));
                HullSpec h = new HullSpec(j);
                hulls.put(h.hullId, h);
            }
        }
    }

    public static JSONObject readJson(File f) throws IOException {
        return new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
    }

    public static List<CSVRecord> csv(File f) throws IOException {
        try (Reader r = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8)) {
            return CSVFormat.DEFAULT.builder().setHeader().setSkipHeaderRecord(true).get().parse(r).getRecords();
        }
    }

    static List<File> files(File dir, String ext) {
        List<File> out = new ArrayList<>();
        File[] list = dir.listFiles();
        if (list == null) return out;
        java.util.Arrays.sort(list);
        for (File f : list) {
            if (f.isDirectory()) out.addAll(files(f, ext));
            else if (f.getName().endsWith(ext)) out.add(f);
        }
        return out;
    }

    private static void merge(JSONObject into, JSONObject from) {
        for (String k : from.keySet()) {
            Object v = from.get(k);
            if (v instanceof JSONObject && into.opt(k) instanceof JSONObject) merge(into.getJSONObject(k), (JSONObject) v);
            else into.put(k, v);
        }
    }

    public String getSpriteName(String category, String id) {
        JSONObject cat = settings.optJSONObject("graphics") == null ? null : settings.getJSONObject("graphics").optJSONObject(category);
        if (cat == null || !cat.has(id)) throw new RuntimeException("Sprite with id [" + id + "] in category [" + category + "] not found");
        return cat.getString(id);
    }

    /** A sprite named in settings.json; missing art is a blank 32x32 placeholder. */
    public com.fs.starfarer.graphics.Sprite getSprite(String category, String id) {
        return new com.fs.starfarer.graphics.Sprite(getSpriteName(category, id), 32f, 32f);
    }

    /** A sprite loaded by its path; missing art is a blank 32x32 placeholder. */
    public com.fs.starfarer.graphics.Sprite getSprite(String path) {
        return new com.fs.starfarer.graphics.Sprite(path, 32f, 32f);
    }

    public HullSpec getHullSpec(String hullId) {
        HullSpec h = hulls.get(hullId);
        if (h == null) throw new RuntimeException("Hull spec [" + hullId + "] not found");
        return h;
    }

    /** A new copy of the variant; a hull id gives the hull's empty variant; null for an id no data file has. */
    public Variant getVariant(String variantId) {
        JSONObject j = variantJson.get(variantId);
        if (j != null) return Variant.read(j, getHullSpec(j.getString("hullId")));
        String hullId = variantId.endsWith("_Hull") ? variantId.substring(0, variantId.length() - 5) : variantId;
        if (hulls.containsKey(hullId)) return new Variant(hullId + "_Hull", hulls.get(hullId));
        return null;
    }

    /** The weapon spec, or null for an id no data file has. */
    public WeaponSpec getWeaponSpec(String weaponId) {
        return weapons.get(weaponId);
    }

    /** The mods enabled: this one, by its mod_info.json id. */
    public ModManagerAPI getModManager() {
        return modId::equals;
    }

    public WingSpec getFighterWingSpec(String wingId) {
        WingSpec w = wings.get(wingId);
        if (w == null) throw new RuntimeException("Fighter wing spec [" + wingId + "] not found");
        return w;
    }

    public HullModSpec getHullModSpec(String modId) {
        return hullMods.get(modId);
    }

    public int getInt(String key) { return settings.getInt(key); }

    /** How far from its centre an arc to the entity lands: its collision radius (its shield's, when that counts). */
    public float getTargetingRadius(Vector2f from, CombatEntityAPI target, boolean considerShield) {
        // from and considerShield are ignored, so this always gives the collision radius; the game
        // can give the shield's radius when considerShield is set.
        return target.getCollisionRadius();
    }

    public Variant createEmptyVariant(String variantId, ShipHullSpecAPI hullSpec) {
        return new Variant(variantId, (HullSpec) hullSpec);
    }

    /** The skill's spec, or null for an id no skill_data.csv has. */
    public SkillSpecAPI getSkillSpec(String skillId) {
        return skills.containsKey(skillId) ? CampaignSpecs.get().skill(skillId, skills.get(skillId)) : null;
    }

    public SystemSpec getSystemSpec(String id) {
        return systems.get(id);
    }

    // campaign data (JOBS.md section I)
    /** textures loaded by path */
    public final java.util.Set<String> textures = new java.util.LinkedHashSet<>();

    /** The file at a path such as "data/config/x.csv": the mod's, else the core's. */
    public File find(String path) {
        for (int i = dataDirs.size() - 1; i >= 0; i--) {
            File f = new File(dataDirs.get(i).getParentFile(), path);
            if (f.exists()) return f;
        }
        return null;
    }

    /** The CSV's rows as JSON objects, each cell a string, as the game gives them. */
    public org.json.JSONArray loadCSV(String path) throws IOException {
        File f = find(path);
        if (f == null) throw new IOException("CSV [" + path + "] not found");
        org.json.JSONArray out = new org.json.JSONArray();
        for (CSVRecord r : csv(f)) out.put(new JSONObject(r.toMap()));
        return out;
    }

    public com.fs.starfarer.api.campaign.econ.CommoditySpecAPI getCommoditySpec(String id) { return CampaignSpecs.get().commodities.get(id); }
    public com.fs.starfarer.api.campaign.SpecialItemSpecAPI getSpecialItemSpec(String id) { return CampaignSpecs.get().specialItems.get(id); }
    public com.fs.starfarer.api.loading.IndustrySpecAPI getIndustrySpec(String id) { return CampaignSpecs.get().industries.get(id); }

    /** Nothing is drawn; the image must exist, as the game needs it to. */
    public void loadTexture(String path) throws IOException {
        if (find(path) == null) throw new IOException("texture [" + path + "] not found");
        textures.add(path);
    }
}
