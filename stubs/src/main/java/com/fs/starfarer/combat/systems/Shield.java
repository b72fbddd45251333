// Stand-in for the game's shield: type, arc and flux per point of damage from the hull spec.
package com.fs.starfarer.combat.systems;

import com.fs.starfarer.api.combat.ShieldAPI;

public class Shield implements ShieldAPI {
    private final ShieldType type;
    private final float arc, efficiency;
    private boolean on;
    /** the ship the shield covers, facing its way */
    public com.fs.starfarer.api.combat.ShipAPI ship;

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
    /** Whether a point lies within the shield's arc, centred on the ship's facing. */
    public boolean isWithinArc(org.lwjgl.util.vector.Vector2f point) {
        float angle = com.fs.starfarer.api.util.Misc.getAngleInDegrees(ship.getLocation(), point);
        return Math.abs(com.fs.starfarer.api.util.Misc.getAngleDiff(ship.getFacing(), angle)) <= arc / 2f;
    }
}
