// Stand-in for the game's combat entity: place, motion, owner, hitpoints and custom data.
package com.fs.starfarer.combat.entities;

import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.ShieldAPI;
import org.lwjgl.util.vector.Vector2f;

import java.util.LinkedHashMap;
import java.util.Map;

public class Entity implements CombatEntityAPI {
    public final Vector2f location = new Vector2f(), velocity = new Vector2f();
    public float facing, angularVelocity, hitpoints, maxHitpoints, collisionRadius;
    public int owner;
    public CollisionClass collisionClass = CollisionClass.NONE;
    public final Map<String, Object> customData = new LinkedHashMap<>();

    public Vector2f getLocation() { return location; }
    public Vector2f getVelocity() { return velocity; }
    public float getFacing() { return facing; }
    public void setFacing(float facing) { this.facing = facing; }
    public float getCollisionRadius() { return collisionRadius; }
    public int getOwner() { return owner; }
    public void setOwner(int owner) { this.owner = owner; }
    public float getHitpoints() { return hitpoints; }
    public float getMaxHitpoints() { return maxHitpoints; }
    public void setHitpoints(float hitpoints) { this.hitpoints = hitpoints; }
    public CollisionClass getCollisionClass() { return collisionClass; }
    public void setCollisionClass(CollisionClass c) { collisionClass = c; }
    public Map<String, Object> getCustomData() { return customData; }
    public void setCustomData(String key, Object data) { customData.put(key, data); }
    public void removeCustomData(String key) { customData.remove(key); }
    public ShieldAPI getShield() { return null; }
    public float getAngularVelocity() { return angularVelocity; }
    /** a ship's mass comes from its hull; other entities weigh 1 */
    public float mass = 1f;
    public float getMass() { return mass; }
    public void setMass(float mass) { this.mass = mass; }
    public void setAngularVelocity(float angularVelocity) { this.angularVelocity = angularVelocity; }
}
