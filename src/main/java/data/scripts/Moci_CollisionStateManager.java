/*
 * Settles a ship's collision class among several named requests. Each ship's original class is
 * captured once, and requests are stored per ship under an id with a priority. The ship takes the
 * class of the highest-priority request, and removing the last request restores the captured
 * class. Both maps are WeakHashMaps, so their entries do not keep ships from being garbage
 * collected.
 */
package data.scripts;

import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.ShipAPI;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * 碰撞状态管理器（单例）
 * 记录每艘船的默认碰撞类型，以及按id与优先级登记的碰撞修改器。
 * 舰船使用优先级最高的修改器的碰撞类型；修改器全部移除后恢复默认碰撞类型。
 */
public class Moci_CollisionStateManager {

    private static final Moci_CollisionStateManager INSTANCE = new Moci_CollisionStateManager();

    private static class CollisionModifier {
        final int priority;
        final CollisionClass collisionClass;

        CollisionModifier(int priority, CollisionClass collisionClass) {
            this.priority = priority;
            this.collisionClass = collisionClass;
        }
    }

    private final Map<ShipAPI, CollisionClass> defaultCollisions = new WeakHashMap<>();
    private final Map<ShipAPI, Map<String, CollisionModifier>> modifiers = new WeakHashMap<>();

    private Moci_CollisionStateManager() {
    }

    public static Moci_CollisionStateManager getInstance() {
        return INSTANCE;
    }

    /**
     * 记录舰船的默认碰撞类型（只记录第一次）
     */
    public void initializeDefaultCollision(ShipAPI ship) {
        // Only the first call records anything, so the default is whatever class the ship had when
        // it first passed through here.
        if (!defaultCollisions.containsKey(ship)) {
            defaultCollisions.put(ship, ship.getCollisionClass());
        }
    }

    public CollisionClass getDefaultCollision(ShipAPI ship) {
        return defaultCollisions.get(ship);
    }

    /**
     * 登记或更新修改器；最高优先级的修改器变化时才改变舰船的碰撞类型
     */
    public void setCollisionModifier(ShipAPI ship, String id, int priority, CollisionClass collisionClass) {
        initializeDefaultCollision(ship);
        Map<String, CollisionModifier> shipModifiers = modifiers.get(ship);
        if (shipModifiers == null) {
            shipModifiers = new HashMap<>();
            modifiers.put(ship, shipModifiers);
        }
        // Example: with default SHIP, request a at priority 10 as FIGHTER sets FIGHTER; request b
        // at priority 5 as NONE leaves the top unchanged, so setCollisionClass is not called.
        CollisionModifier before = getTopModifier(ship);
        shipModifiers.put(id, new CollisionModifier(priority, collisionClass));
        CollisionModifier after = getTopModifier(ship);
        // before is null on a ship's first request, which is always applied; after is never null,
        // since a modifier was just added.
        if (before == null || before.priority != after.priority || before.collisionClass != after.collisionClass) {
            ship.setCollisionClass(after.collisionClass);
        }
    }

    /**
     * 移除修改器，改用剩余最高优先级的碰撞类型，没有剩余时恢复默认
     */
    public void removeCollisionModifier(ShipAPI ship, String id) {
        Map<String, CollisionModifier> shipModifiers = modifiers.get(ship);
        if (shipModifiers == null || shipModifiers.remove(id) == null) {
            return;
        }
        // Removal reapplies the top class even when it has not changed; in the example above,
        // removing a switches to NONE, then removing b restores SHIP.
        CollisionModifier top = getTopModifier(ship);
        if (top != null) {
            ship.setCollisionClass(top.collisionClass);
        } else if (defaultCollisions.containsKey(ship)) {
            ship.setCollisionClass(defaultCollisions.get(ship));
        }
    }

    private CollisionModifier getTopModifier(ShipAPI ship) {
        Map<String, CollisionModifier> shipModifiers = modifiers.get(ship);
        CollisionModifier top = null;
        if (shipModifiers == null) {
            return null;
        }
        for (CollisionModifier modifier : shipModifiers.values()) {
            // Strict greater-than means that among equal priorities the winner is whichever entry
            // the HashMap yields first, which has no defined order.
            if (top == null || modifier.priority > top.priority) {
                top = modifier;
            }
        }
        return top;
    }
}
