// Stand-in for the game's faction: read from its .faction file; relations are kept by the sector, both ways.
package com.fs.starfarer.campaign;

import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.RepLevel;
import com.fs.starfarer.api.characters.FullName;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.characters.RelationshipAPI;
import com.fs.starfarer.api.util.WeightedRandomPicker;
import com.fs.starfarer.characters.Person;
import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

public class Faction implements FactionAPI {
    public final String id, displayName;
    public final Color color;
    public final List<String> knownHulls, knownWeapons, knownFighters, knownIndustries;
    private final JSONObject json;
    private final Sector sector;

    public Faction(JSONObject json, Sector sector) {
        this.json = json;
        this.sector = sector;
        id = json.getString("id");
        displayName = json.optString("displayName", id);
        JSONArray c = json.optJSONArray("color");
        color = c == null ? Color.WHITE : new Color(c.getInt(0), c.getInt(1), c.getInt(2), c.length() > 3 ? c.getInt(3) : 255);
        knownHulls = known("knownShips", "hulls");
        knownWeapons = known("knownWeapons", "weapons");
        knownFighters = known("knownFighters", "fighters");
        knownIndustries = known("knownIndustries", "industries");
    }

    private List<String> known(String key, String list) {
        List<String> out = new ArrayList<>();
        JSONObject o = json.optJSONObject(key);
        JSONArray a = o == null ? null : o.optJSONArray(list);
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.getString(i));
        return out;
    }

    public String getId() { return id; }
    public String getDisplayName() { return displayName; }
    public boolean isNeutralFaction() { return "neutral".equals(id); }
    public void setRelationship(String factionId, RepLevel level) { setRelationship(factionId, level.getValue()); }
    public void setRelationship(String factionId, float rel) { sector.setRelation(id, factionId, rel); }
    public float getRelationship(String factionId) { return sector.getRelation(id, factionId); }
    public RepLevel getRelationshipLevel(String factionId) { return RepLevel.getLevelFor(getRelationship(factionId)); }

    public RelationshipAPI getRelToPlayer() {
        return new RelationshipAPI() {
            public float getRel() { return getRelationship("player"); }
            public void setRel(float rel) { setRelationship("player", rel); }
        };
    }

    /** A person of this faction with a portrait from its lists. */
    public PersonAPI createRandomPerson() {
        Person p = new Person();
        p.factionId = id;
        FullName.Gender g = Math.random() < 0.5 ? FullName.Gender.MALE : FullName.Gender.FEMALE;
        // The first name is this stub's own "Officer N" label from the Person constructor and the
        // last name is empty, where the game draws the person's name from the faction's name
        // lists.
        p.setName(new FullName(p.name, "", g));
        p.portrait = getPortraits(g).pick();
        return p;
    }

    /** The portraits of the faction's "portraits" lists, standard_male and standard_female. */
    public WeightedRandomPicker<String> getPortraits(FullName.Gender gender) {
        WeightedRandomPicker<String> picker = new WeightedRandomPicker<>();
        JSONObject p = json.optJSONObject("portraits");
        if (p == null) return picker;
        for (String key : new String[]{"standard_male", "standard_female"}) {
            if (gender == FullName.Gender.MALE && key.endsWith("female") || gender == FullName.Gender.FEMALE && key.endsWith("_male")) continue;
            JSONArray a = p.optJSONArray(key);
            for (int i = 0; a != null && i < a.length(); i++) picker.add(a.getString(i));
        }
        return picker;
    }

    public Color getBaseUIColor() { return color; }
    public Color getDarkUIColor() { return color.darker().darker(); }
    public Color getBrightUIColor() { return color.brighter(); }
    public boolean knowsShip(String hullId) { return knownHulls.contains(hullId); }
    public boolean knowsWeapon(String weaponId) { return knownWeapons.contains(weaponId); }
    public boolean knowsFighter(String wingId) { return knownFighters.contains(wingId); }
    public boolean knowsIndustry(String industryId) { return knownIndustries.contains(industryId); }
    public String toString() { return id; }
}
