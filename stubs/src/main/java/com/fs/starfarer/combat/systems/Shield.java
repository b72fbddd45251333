// Stand-in for the game's shield: type, arc and flux per point of damage from the hull spec.
package com.fs.starfarer.combat.systems;

import com.fs.starfarer.api.combat.ShieldAPI;

public class Shield implements ShieldAPI {
    private final ShieldType type;
    private final float arc, efficiency;
    private boolean on;

    public Shield(ShieldType type, float arc, float efficiency) {
        this.type = type;
        this.arc = arc;
        this.efficiency = efficiency;
    }

    public ShieldType getType() { return type; }
    public boolean isOn() { return on; }
    public boolean isOff() { return !on; }
    public void toggleOn() { on = true; }
    public void toggleOff() { on = false; }
    public float getFluxPerPointOfDamage() { return efficiency; }
    public float getArc() { return arc; }
}
