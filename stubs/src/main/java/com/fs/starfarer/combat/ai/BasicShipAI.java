// Stand-in for the game's ship AI: holds the AI config and turns the ship toward its target.
package com.fs.starfarer.combat.ai;

import com.fs.starfarer.api.combat.ShipAIConfig;
import com.fs.starfarer.api.combat.ShipAIPlugin;
import com.fs.starfarer.combat.entities.Ship;

public class BasicShipAI implements ShipAIPlugin {
    private final Ship ship;
    private final ShipAIConfig config = new ShipAIConfig();

    public BasicShipAI(Ship ship) {
        this.ship = ship;
    }

    public ShipAIConfig getConfig() { return config; }

    public void advance(float amount) {
        if (ship.shipTarget == null) return;
        float want = (float) Math.toDegrees(Math.atan2(ship.shipTarget.getLocation().y - ship.location.y,
                ship.shipTarget.getLocation().x - ship.location.x));
        float diff = ((want - ship.facing) % 360 + 540) % 360 - 180;
        float turn = ship.stats.getMaxTurnRate().getModifiedValue() * amount;
        ship.facing += Math.max(-turn, Math.min(turn, diff));
    }
}
