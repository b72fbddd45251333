// Stand-in for the game's person: an officer, or the default captain of a ship with none.
package com.fs.starfarer.characters;

import com.fs.starfarer.api.characters.MutableCharacterStatsAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.combat.DynamicStatsAPI;
import com.fs.starfarer.fleet.DynamicStats;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class Person implements PersonAPI {
    private static int nextId = 1;

    public String id, name = "", aiCoreId, factionId, portrait, personality = "steady", rankId, postId;
    public boolean isDefault;
    public final Set<String> tags = new LinkedHashSet<>();
    public final Stats stats = new Stats();

    public static class Stats implements MutableCharacterStatsAPI {
        public int level = 1;
        public final Map<String, Float> skills = new LinkedHashMap<>();

        public int getLevel() { return level; }
        public void setLevel(int level) { this.level = level; }
        public float getSkillLevel(String skillId) { return skills.getOrDefault(skillId, 0f); }
        public void setSkillLevel(String skillId, float level) { skills.put(skillId, level); }
        public boolean hasSkill(String skillId) { return getSkillLevel(skillId) > 0; }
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
