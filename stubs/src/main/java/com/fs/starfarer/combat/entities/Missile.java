// Stand-in for the game's missile: a projectile that can be a mine, primed to go off after a delay or when an enemy comes within its range.
package com.fs.starfarer.combat.entities;

import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.combat.systems.Weapon;
import com.fs.starfarer.loading.WeaponSpec;
import org.lwjgl.util.vector.Vector2f;

public class Missile extends Projectile implements MissileAPI {
    public boolean mine, minePrimed, noMineFFConcerns;
    public float untilMineExplosion, mineExplosionRange, flightTime;
    public int empResistance;
    /** the missile's engine stats, such as its turn rate; the stand-in's missiles fly straight */
    public final com.fs.starfarer.fleet.ShipStats engineStats = new com.fs.starfarer.fleet.ShipStats(null);

    public Missile(Ship source, Weapon weapon, WeaponSpec spec, Vector2f at, float angle, float damage, float speed, float range) {
        super(source, weapon, spec, at, angle, damage, speed, range, true);
        mineExplosionRange = spec.get("mineExplosionRange", 0);
        mine = spec.json.optBoolean("mine", false);
    }

    public void setDamageAmount(float damage) { this.damage = damage; }
    public void setMine(boolean mine) { this.mine = mine; }
    public boolean isMine() { return mine; }
    public com.fs.starfarer.api.combat.MutableShipStatsAPI getEngineStats() { return engineStats; }
    /** A flare is a missile whose .wpn says so. */
    public boolean isFlare() { return spec.json.optBoolean("flare", false); }
    public void setMinePrimed(boolean minePrimed) { this.minePrimed = minePrimed; }
    public void setUntilMineExplosion(float time) { untilMineExplosion = time; }
    public void setMineExplosionRange(float range) { mineExplosionRange = range; }
    public void setEmpResistance(int empResistance) { this.empResistance = empResistance; }
    public void setNoMineFFConcerns(boolean noMineFFConcerns) { this.noMineFFConcerns = noMineFFConcerns; }
    /** The stand-in's missiles fly straight: none is guided. */
    public boolean isGuided() { return false; }
    public Object getAI() { return null; }
    /** The missile's flight time: the spec's maxFlightTime, else its range at its speed. */
    public float getMaxFlightTime() { return spec.json.has("maxFlightTime") ? spec.get("maxFlightTime", 0) : speed <= 0 ? 0f : range / speed; }
    /** How long it has flown; past its flight time it is gone (a mine goes off). */
    public void setFlightTime(float time) {
        flightTime = time;
        travelled = time * speed;
    }
    /** A mine blinks out and back; nothing is drawn. */
    public void fadeOutThenIn(float duration) {}
}
