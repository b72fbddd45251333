// Stand-in for the game's engine controller: the engines at the hull's "engineSlots" (one at the stern without them).
package com.fs.starfarer.combat.systems;

import com.fs.starfarer.api.combat.ShipEngineControllerAPI;
import com.fs.starfarer.combat.entities.Ship;
import org.json.JSONArray;
import org.lwjgl.util.vector.Vector2f;

import java.util.ArrayList;
import java.util.List;

public class EngineController implements ShipEngineControllerAPI {
    private final Ship ship;
    private final List<ShipEngineAPI> engines = new ArrayList<>();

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

    /** An engine at an offset from the centre, turned with the ship. */
    private ShipEngineAPI engine(float x, float y) {
        return () -> {
            double r = Math.toRadians(ship.getFacing() - 90f);
            return new Vector2f(ship.getLocation().x + (float) (x * Math.cos(r) - y * Math.sin(r)),
                    ship.getLocation().y + (float) (x * Math.sin(r) + y * Math.cos(r)));
        };
    }

    public List<ShipEngineAPI> getShipEngines() { return engines; }
}
