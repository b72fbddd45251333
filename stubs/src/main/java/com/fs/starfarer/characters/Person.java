// Stand-in for the game's person: an officer, or the default captain of a ship with none.
package com.fs.starfarer.characters;

import com.fs.starfarer.api.characters.MutableCharacterStatsAPI;
import com.fs.starfarer.api.characters.PersonAPI;

import java.util.LinkedHashMap;
import java.util.Map;

public class Person implements PersonAPI {
    private static int nextId = 1;

    public String id, name = "", aiCoreId, factionId, portrait, personality = "steady", rankId, postId;
    public boolean isDefault;
    public final Stats stats = new Stats();

    public static class Stats implements MutableCharacterStatsAPI {
        public int level = 1;
        public final Map<String, Float> skills = new LinkedHashMap<>();

        public int getLevel() { return level; }
        public void setLevel(int level) { this.level = level; }
        public float getSkillLevel(String skillId) { return skills.getOrDefault(skillId, 0f); }
        public void setSkillLevel(String skillId, float level) { skills.put(skillId, level); }
        public boolean hasSkill(String skillId) { return getSkillLevel(skillId) > 0; }
    }

    public Person() {
        this("person_" + nextId++, false);
    }

    public Person(String id, boolean isDefault) {
        this.id = id;
        this.isDefault = isDefault;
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
}
