// Stand-in for Starsector's StatBonus: flat, percent and mult modifiers by id, applied to a base given by the caller.
package com.fs.starfarer.api.combat;

import java.util.LinkedHashMap;

public class StatBonus {

    private final MutableStat mods = new MutableStat(0f);

    /** (base + flat) * (1 + percent / 100) * mult */
    public float computeEffective(float base) {
        return (base + getFlatBonus()) * (1f + getPercentMod() / 100f) * getMult();
    }

    public float getFlatBonus() { return mods.getFlatMod(); }
    public float getPercentMod() { return mods.getPercentMod(); }
    public float getMult() { return mods.getMult(); }

    public void modifyFlat(String source, float value) { mods.modifyFlat(source, value); }
    public void modifyFlat(String source, float value, String desc) { mods.modifyFlat(source, value, desc); }
    public void modifyPercent(String source, float value) { mods.modifyPercent(source, value); }
    public void modifyPercent(String source, float value, String desc) { mods.modifyPercent(source, value, desc); }
    public void modifyMult(String source, float value) { mods.modifyMult(source, value); }
    public void modifyMult(String source, float value, String desc) { mods.modifyMult(source, value, desc); }

    public void unmodify() { mods.unmodify(); }
    public void unmodify(String source) { mods.unmodify(source); }
    public void unmodifyPercent(String source) { mods.unmodifyPercent(source); }
    public void unmodifyMult(String source) { mods.unmodifyMult(source); }


    public LinkedHashMap<String, MutableStat.StatMod> getFlatBonuses() { return mods.getFlatMods(); }
    public LinkedHashMap<String, MutableStat.StatMod> getPercentBonuses() { return mods.getPercentMods(); }
    public LinkedHashMap<String, MutableStat.StatMod> getMultBonuses() { return mods.getMultMods(); }

    public boolean isUnmodified() { return mods.isUnmodified(); }
}
