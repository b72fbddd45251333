// Stand-in for Starsector's MutableStat: a base value with flat, percent and mult modifiers by id.
package com.fs.starfarer.api.combat;

import java.util.LinkedHashMap;

public class MutableStat {

    public enum StatModType { FLAT, PERCENT, MULT }

    public static class StatMod {
        public String source;
        public StatModType type;
        public float value;
        public String desc;

        public StatMod(String source, StatModType type, float value, String desc) {
            this.source = source;
            this.type = type;
            this.value = value;
            this.desc = desc;
        }

        public String getSource() { return source; }
        public float getValue() { return value; }
        public StatModType getType() { return type; }
    }

    private float base;
    private final LinkedHashMap<String, StatMod> flatMods = new LinkedHashMap<>();
    private final LinkedHashMap<String, StatMod> percentMods = new LinkedHashMap<>();
    private final LinkedHashMap<String, StatMod> multMods = new LinkedHashMap<>();

    public MutableStat(float base) {
        this.base = base;
    }

    /** (base + flat) * (1 + percent / 100) * mult */
    public float getModifiedValue() {
        return (base + getFlatMod()) * (1f + getPercentMod() / 100f) * getMult();
    }

    public float getBaseValue() { return base; }

    public float getFlatMod() {
        float f = 0f;
        for (StatMod m : flatMods.values()) f += m.value;
        return f;
    }

    public float getPercentMod() {
        float f = 0f;
        for (StatMod m : percentMods.values()) f += m.value;
        return f;
    }

    /** the mult modifiers together; 1 when there are none */
    public float computeMultMod() { return getMult(); }

    public float getMult() {
        float f = 1f;
        for (StatMod m : multMods.values()) f *= m.value;
        return f;
    }

    public void modifyFlat(String source, float value) { modifyFlat(source, value, null); }
    public void modifyFlat(String source, float value, String desc) {
        flatMods.put(source, new StatMod(source, StatModType.FLAT, value, desc));
    }

    public void modifyPercent(String source, float value) { modifyPercent(source, value, null); }
    public void modifyPercent(String source, float value, String desc) {
        percentMods.put(source, new StatMod(source, StatModType.PERCENT, value, desc));
    }

    public void modifyMult(String source, float value) { modifyMult(source, value, null); }
    public void modifyMult(String source, float value, String desc) {
        multMods.put(source, new StatMod(source, StatModType.MULT, value, desc));
    }

    public void unmodify() {
        flatMods.clear();
        percentMods.clear();
        multMods.clear();
    }

    public void unmodify(String source) {
        flatMods.remove(source);
        percentMods.remove(source);
        multMods.remove(source);
    }

    public void unmodifyPercent(String source) { percentMods.remove(source); }
    public void unmodifyMult(String source) { multMods.remove(source); }

    public StatMod getPercentStatMod(String source) { return percentMods.get(source); }

    public LinkedHashMap<String, StatMod> getFlatMods() { return flatMods; }
    public LinkedHashMap<String, StatMod> getPercentMods() { return percentMods; }
    public LinkedHashMap<String, StatMod> getMultMods() { return multMods; }

    public boolean isUnmodified() {
        return flatMods.isEmpty() && percentMods.isEmpty() && multMods.isEmpty();
    }
}
