// Stand-in for the game's beam: from its weapon along the weapon's facing to the first ship in its way, dealing its damage per second.
package com.fs.starfarer.combat.entities;

import com.fs.starfarer.api.combat.BeamAPI;
import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamageAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.util.Misc;
import com.fs.starfarer.combat.CombatEngine;
import com.fs.starfarer.combat.systems.Weapon;
import org.lwjgl.util.vector.Vector2f;

import java.awt.Color;

public class Beam implements BeamAPI {
    public final Weapon weapon;
    /** the damage per second; a script may change it */
    public final CombatEngine.Damage damage;
    public final Vector2f from = new Vector2f(), to = new Vector2f();
    public ShipAPI target;
    public float width;

    public Beam(Weapon weapon, float damagePerSecond) {
        this.weapon = weapon;
        this.damage = new CombatEngine.Damage(damagePerSecond, weapon.getDamageType());
        this.width = weapon.spec.get("width", 10);
    }

    /**
     * One frame: the beam reaches the first ship on its line within range; the weapon's beam script runs; then the
     * ship takes the beam's damage per second for the frame, scaled by the beam's brightness.
     */
    public void advance(float amount, CombatEngine engine) {
        lengthPrevFrame = getLength();
        rayEndPrevFrame.set(to);
        from.set(weapon.getFirePoint(0));
        Vector2f dir = Misc.getUnitVectorAtDegreeAngle(weapon.currAngle);
        float reach = weapon.getRange();
        target = null;
        // Only ships are tested, each as a circle of its collision radius; the game's beams also
        // stop on missiles and asteroids and hit against exact ship bounds.
        for (ShipAPI s : engine.ships) {
            if (s.getOwner() == weapon.ship.owner || !s.isAlive() || s.getCollisionClass() == CollisionClass.NONE || ((Ship) s).phased) continue;
            float rx = s.getLocation().x - from.x, ry = s.getLocation().y - from.y;
            float along = rx * dir.x + ry * dir.y, r = s.getCollisionRadius();
            float off2 = rx * rx + ry * ry - along * along;
            if (along < 0 || off2 > r * r) continue;
            float hit = Math.max(0f, along - (float) Math.sqrt(r * r - off2));
            if (hit < reach) {
                reach = hit;
                target = s;
            }
        }
        to.set(from.x + dir.x * reach, from.y + dir.y * reach);
        engine.draw("beams");
        damage.dpsDuration = amount;
        if (weapon.beamEffect != null) weapon.beamEffect.advance(amount, engine, this);
        float dealt = damage.damage * amount * getBrightness();
        didDamage = target != null && dealt > 0;
        if (didDamage) {
            engine.applyDamage(this, target, new Vector2f(to), dealt, damage.type, weapon.spec.get("emp", 0) * amount * getBrightness(), false, true, weapon.ship);
        }
    }

    public float lengthPrevFrame;
    public final Vector2f rayEndPrevFrame = new Vector2f();
    public boolean didDamage;

    public boolean didDamageThisFrame() { return didDamage; }
    public float getLength() { return Misc.getDistance(from, to); }
    public float getLengthPrevFrame() { return lengthPrevFrame; }
    public Vector2f getRayEndPrevFrame() { return rayEndPrevFrame; }

    public ShipAPI getSource() { return weapon.ship; }
    public WeaponAPI getWeapon() { return weapon; }
    public Vector2f getFrom() { return from; }
    public Vector2f getTo() { return to; }
    public float getBrightness() { return weapon.chargeLevel; }
    public DamageAPI getDamage() { return damage; }
    public CombatEntityAPI getDamageTarget() { return target; }
    public float getWidth() { return width; }
    public void setWidth(float width) { this.width = width; }
    /**
     * Always white here, where the game gives the beam spec's core colour; the fringe colour below
     * uses the spec's glow colour.
     */
    public Color getCoreColor() { return Color.WHITE; }
    public Color getFringeColor() { return weapon.spec.getGlowColor(); }
}
