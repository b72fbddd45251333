// Stand-in for the game's engine controller: the engines at the hull's "engineSlots" (one at the stern without them).
package com.fs.starfarer.combat.systems;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.ShipCommand;
import com.fs.starfarer.api.combat.ShipEngineControllerAPI;
import com.fs.starfarer.combat.CombatEngine;
import com.fs.starfarer.combat.entities.Ship;
import org.json.JSONArray;
import org.lwjgl.util.vector.Vector2f;

import java.awt.Color;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class EngineController implements ShipEngineControllerAPI {
    private final Ship ship;
    private final List<ShipEngineAPI> engines = new ArrayList<>();
    /** movement orders given this frame */
    private final EnumSet<ShipCommand> orders = EnumSet.noneOf(ShipCommand.class), shown = EnumSet.noneOf(ShipCommand.class);
    private float flameout;

    public EngineController(Ship ship) {
        this.ship = ship;
        JSONArray slots = ship.hull.json.optJSONArray("engineSlots");
        if (slots == null) {
            engines.add(engine(0f, -ship.getCollisionRadius()));
        } else {
            for (int i = 0; i < slots.length(); i++) {
                JSONArray loc = slots.getJSONObject(i).getJSONArray("location");
                engines.add(engine((float) loc.getDouble(0), (float) loc.getDouble(1)));
            }
        }
    }

    /** An engine at an offset from the centre, turned with the ship; it can be disabled and repaired. */
    public class Engine implements ShipEngineAPI {
        final float x, y;
        public boolean disabled;

        Engine(float x, float y) {
            this.x = x;
            this.y = y;
        }

        public Vector2f getLocation() { return ship.toWorld(x, y); }
        public Color getEngineColor() { return null; }
        public void disable() { disabled = true; }
        public void repair() { disabled = false; }
        /** the engine itself stands for its slot */
        public Object getEngineSlot() { return this; }
        public float flameLevel = 1f;
    }

    private ShipEngineAPI engine(float x, float y) {
        return new Engine(x, y);
    }

    public boolean isDisabled() { return allDisabled(); }

    /** One engine's flame, 0 to 1, for this frame's look; nothing is drawn. */
    public void setFlameLevel(Object engineSlot, float level) { ((Engine) engineSlot).flameLevel = level; }

    public boolean allDisabled() {
        for (ShipEngineAPI e : engines) if (!((Engine) e).disabled) return false;
        return true;
    }

    /** The flame's colour and size change for a while; nothing is drawn. */
    public void fadeToOtherColor(Object key, Color color, Color contrailColor, float effectLevel, float maxBlend) {
        ((CombatEngine) Global.getCombatEngine()).draw("engine flame changes");
    }

    public void extendFlame(Object key, float extendLengthFraction, float extendWidthFraction, float extendGlowFraction) {
        ((CombatEngine) Global.getCombatEngine()).draw("engine flame changes");
    }

    public List<ShipEngineAPI> getShipEngines() { return engines; }

    public void command(ShipCommand c) { orders.add(c); }

    /** One frame: the orders move the ship within its speed and turn rate; a flamed-out ship, or one with all engines disabled, coasts. */
    public void advance(float amount) {
        shown.clear();
        if (flameout > 0 || allDisabled()) {
            flameout = Math.max(0f, flameout - amount);
            orders.clear();
            return;
        }
        shown.addAll(orders);
        float speed = ship.stats.getMaxSpeed().getModifiedValue(), accel = ship.stats.getAcceleration().getModifiedValue() * amount;
        Vector2f dir = new Vector2f((float) Math.cos(Math.toRadians(ship.facing)), (float) Math.sin(Math.toRadians(ship.facing)));
        if (orders.contains(ShipCommand.ACCELERATE)) Vector2f.add(ship.velocity, (Vector2f) new Vector2f(dir).scale(accel), ship.velocity);
        if (orders.contains(ShipCommand.ACCELERATE_BACKWARDS)) Vector2f.sub(ship.velocity, (Vector2f) new Vector2f(dir).scale(accel), ship.velocity);
        Vector2f left = new Vector2f(-dir.y, dir.x);
        if (orders.contains(ShipCommand.STRAFE_LEFT)) Vector2f.add(ship.velocity, (Vector2f) new Vector2f(left).scale(accel), ship.velocity);
        if (orders.contains(ShipCommand.STRAFE_RIGHT)) Vector2f.sub(ship.velocity, (Vector2f) new Vector2f(left).scale(accel), ship.velocity);
        if (orders.contains(ShipCommand.DECELERATE) && ship.velocity.length() > 0) {
            float v = ship.velocity.length();
            ship.velocity.scale(Math.max(0f, v - ship.stats.getDeceleration().getModifiedValue() * amount) / v);
        }
        if (ship.velocity.length() > speed) ship.velocity.scale(speed / ship.velocity.length());
        float turn = ship.stats.getMaxTurnRate().getModifiedValue() * amount;
        if (orders.contains(ShipCommand.TURN_LEFT)) ship.facing += turn;
        if (orders.contains(ShipCommand.TURN_RIGHT)) ship.facing -= turn;
        orders.clear();
    }

    /** The engines show thrust this frame whatever the orders. */
    public void forceShowAccelerating() { shown.add(ShipCommand.ACCELERATE); }

    public boolean isAccelerating() { return shown.contains(ShipCommand.ACCELERATE); }
    public boolean isAcceleratingBackwards() { return shown.contains(ShipCommand.ACCELERATE_BACKWARDS); }
    public boolean isDecelerating() { return shown.contains(ShipCommand.DECELERATE); }
    public boolean isStrafingLeft() { return shown.contains(ShipCommand.STRAFE_LEFT); }
    public boolean isStrafingRight() { return shown.contains(ShipCommand.STRAFE_RIGHT); }
    public boolean isTurningLeft() { return shown.contains(ShipCommand.TURN_LEFT); }
    public boolean isTurningRight() { return shown.contains(ShipCommand.TURN_RIGHT); }
    /** the first second of a flameout */
    public boolean isFlamingOut() { return flameout > 9f; }
    public boolean isFlamedOut() { return flameout > 0 && flameout <= 9f; }
    /** The engines go out for 10 s. */
    public void forceFlameout(boolean suppressFloaty) { flameout = 10f; }
}
