// Stand-in for the game's person: an officer, or the default captain of a ship with none.
package com.fs.starfarer.characters;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.characters.FullName;
import com.fs.starfarer.api.characters.MutableCharacterStatsAPI;
import com.fs.starfarer.api.characters.PersonalityAPI;
import com.fs.starfarer.api.characters.SkillSpecAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.combat.DynamicStatsAPI;
import com.fs.starfarer.fleet.DynamicStats;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class Person implements PersonAPI {
    private static int nextId = 1;

    public String id, name = "", aiCoreId, factionId, portrait, personality = "steady", rankId, postId;
    public boolean isDefault;
    public final Set<String> tags = new LinkedHashSet<>();
    public final Stats stats = new Stats();
    public FullName fullName;
    public final com.fs.starfarer.campaign.Memory memory = new com.fs.starfarer.campaign.Memory();

    public static class Stats implements MutableCharacterStatsAPI {
        public int level = 1;
        public final Map<String, Float> skills = new LinkedHashMap<>();

        public int getLevel() { return level; }
        public void setLevel(int level) { this.level = level; }
        public float getSkillLevel(String skillId) { return skills.getOrDefault(skillId, 0f); }
        public void setSkillLevel(String skillId, float level) { skills.put(skillId, level); }
        public boolean hasSkill(String skillId) { return getSkillLevel(skillId) > 0; }

        /** The skills with a level, each with its spec (null for a skill no data file names). */
        public List<SkillLevelAPI> getSkillsCopy() {
            List<SkillLevelAPI> out = new ArrayList<>();
            for (Map.Entry<String, Float> e : skills.entrySet()) {
                SkillSpecAPI spec = Global.getSettings().getSkillSpec(e.getKey());
                float level = e.getValue();
                out.add(new SkillLevelAPI() {
                    public SkillSpecAPI getSkill() { return spec; }
                    public float getLevel() { return level; }
                });
            }
            return out;
        }
        public final DynamicStats dynamic = new DynamicStats();
        public DynamicStatsAPI getDynamic() { return dynamic; }
        /** skills at elite level */
        public int eliteCount() {
            int n = 0;
            for (float level : skills.values()) if (level >= 2f) n++;
            return n;
        }
    }

    public Person() {
        this("person_" + nextId++, false);
    }

    public Person(String id, boolean isDefault) {
        this.id = id;
        this.isDefault = isDefault;
        this.name = isDefault ? "" : "Officer " + id.substring(id.lastIndexOf('_') + 1);
    }

    public String getId() { return id; }
    public String getNameString() { return name; }
    public void setId(String id) { this.id = id; }
    public FullName getName() { return fullName != null ? fullName : new FullName(name, "", FullName.Gender.ANY); }

    public void setName(FullName fullName) {
        this.fullName = fullName;
        name = fullName.getFullName();
    }

    public String getPortraitSprite() { return portrait; }
    public PersonalityAPI getPersonalityAPI() { return () -> personality; }
    /**
     * Gives the rank id itself, or an empty string when none is set, where the game's getRank
     * gives the rank's display name.
     */
    public String getRank() { return rankId == null ? "" : rankId; }
    public MemoryAPI getMemoryWithoutUpdate() { return memory; }
    public boolean isDefault() { return isDefault; }
    public MutableCharacterStatsAPI getStats() { return stats; }
    public String getAICoreId() { return aiCoreId; }
    public void setAICoreId(String aiCoreId) { this.aiCoreId = aiCoreId; }
    public void setFaction(String factionId) { this.factionId = factionId; }
    public void setPortraitSprite(String sprite) { portrait = sprite; }
    public void setPersonality(String personality) { this.personality = personality; }
    public void setRankId(String rankId) { this.rankId = rankId; }
    public void setPostId(String postId) { this.postId = postId; }
    public boolean hasTag(String tag) { return tags.contains(tag); }
}
