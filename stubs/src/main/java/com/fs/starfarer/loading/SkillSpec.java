// Stand-in for the game's skill spec: a skill's name and icon from skill_data.csv, and its effects by level from its .skill file.
package com.fs.starfarer.loading;

import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.characters.ShipSkillEffect;
import com.fs.starfarer.api.characters.SkillSpecAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.characters.Person;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SkillSpec implements SkillSpecAPI {
    public final String id, name, sprite;
    /** the ship effects and the skill level each needs */
    public final List<ShipSkillEffect> shipEffects = new ArrayList<>();
    public final List<Integer> requiredLevels = new ArrayList<>();

    public SkillSpec(String id, String name, String sprite, JSONObject file) {
        this.id = id;
        this.name = name;
        this.sprite = sprite;
        if (file == null) return;
        JSONArray groups = file.optJSONArray("effectGroups");
        for (int i = 0; groups != null && i < groups.length(); i++) {
            JSONObject g = groups.getJSONObject(i);
            JSONArray effects = g.getJSONArray("effects");
            for (int j = 0; j < effects.length(); j++) {
                JSONObject e = effects.getJSONObject(j);
                if (!"SHIP".equals(e.optString("type"))) continue;
                try {
                    shipEffects.add((ShipSkillEffect) Class.forName(e.getString("script")).getDeclaredConstructor().newInstance());
                } catch (ReflectiveOperationException ex) {
                    throw new RuntimeException("skill effect " + e.getString("script"), ex);
                }
                requiredLevels.add(g.getInt("requiredSkillLevel"));
            }
        }
    }

    public String getId() { return id; }
    public String getName() { return name; }
    public String getSpriteName() { return sprite; }

    /**
     * Applies the person's ship skills to the ship they pilot: each effect whose level the person has applies,
     * the others are taken off. Returns the effects that apply.
     */
    public static List<String> applyShipSkills(PersonAPI person, ShipAPI ship) {
        List<String> applied = new ArrayList<>();
        for (Map.Entry<String, Float> s : ((Person) person).stats.skills.entrySet()) {
            SkillSpec spec = (SkillSpec) Global.getSettings().getSkillSpec(s.getKey());
            if (spec == null) continue;
            for (int i = 0; i < spec.shipEffects.size(); i++) {
                ShipSkillEffect e = spec.shipEffects.get(i);
                if (s.getValue() >= spec.requiredLevels.get(i)) {
                    e.apply(ship.getMutableStats(), ship.getHullSize(), spec.id, s.getValue());
                    applied.add(e.getClass().getName());
                } else {
                    e.unapply(ship.getMutableStats(), ship.getHullSize(), spec.id);
                }
            }
        }
        return applied;
    }
}
