// Stand-in for the game's hullmod spec: a row of hull_mods.csv and the script it names.
package com.fs.starfarer.loading;

import com.fs.starfarer.api.combat.HullModEffect;
import com.fs.starfarer.api.loading.HullModSpecAPI;

import java.util.LinkedHashSet;
import java.util.Set;

public class HullModSpec implements HullModSpecAPI {
    public String id, name, script;
    public Set<String> tags = new LinkedHashSet<>();
    private HullModEffect effect;

    public HullModSpec(String id, String name, String script, String tags) {
        this.id = id;
        this.name = name;
        this.script = script;
        for (String t : tags.split(",")) if (!t.trim().isEmpty()) this.tags.add(t.trim());
    }

    /** One effect object per hullmod, made from the script class when first needed, as the game does. */
    public HullModEffect getEffect() {
        if (effect == null) {
            try {
                effect = (HullModEffect) Class.forName(script).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("hullmod " + id + ": cannot make " + script, e);
            }
            effect.init(this);
        }
        return effect;
    }

    public String getId() { return id; }
    public Set<String> getTags() { return tags; }
}
