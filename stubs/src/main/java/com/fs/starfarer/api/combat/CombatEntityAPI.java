// Stand-in for Starsector's CombatEntityAPI: anything with a place in the battle.
package com.fs.starfarer.api.combat;

import org.lwjgl.util.vector.Vector2f;

import java.util.Map;

public interface CombatEntityAPI {
    Vector2f getLocation();
    Vector2f getVelocity();
    float getFacing();
    void setFacing(float facing);
    float getCollisionRadius();
    int getOwner();
    void setOwner(int owner);
    float getHitpoints();
    float getMaxHitpoints();
    void setHitpoints(float hitpoints);
    CollisionClass getCollisionClass();
    void setCollisionClass(CollisionClass collisionClass);
    Map<String, Object> getCustomData();
    void setCustomData(String key, Object data);
    void removeCustomData(String key);
    ShieldAPI getShield();
    float getAngularVelocity();
    void setAngularVelocity(float angularVelocity);
    float getMass();
    void setMass(float mass);
}
