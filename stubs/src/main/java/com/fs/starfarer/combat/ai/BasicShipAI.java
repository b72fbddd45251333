// Stand-in for the game's ship AI: holds the AI config; turns toward its target and closes to within 1000.
package com.fs.starfarer.combat.ai;

import com.fs.starfarer.api.combat.ShipAIConfig;
import com.fs.starfarer.api.combat.ShipAIPlugin;
import com.fs.starfarer.api.combat.ShipCommand;
import com.fs.starfarer.api.combat.ShipwideAIFlags;
import com.fs.starfarer.api.util.Misc;
import com.fs.starfarer.combat.entities.Ship;

public class BasicShipAI implements ShipAIPlugin {
    private final Ship ship;
    private final ShipAIConfig config = new ShipAIConfig();

    public BasicShipAI(Ship ship) {
        this.ship = ship;
    }

    public ShipAIConfig getConfig() { return config; }
    public ShipwideAIFlags getAIFlags() { return ship.aiFlags; }
    /**
     * Empty here, and needsRefit always answers false, so the game's do-not-fire delay, forced
     * re-evaluation, refit check and maneuver cancelling have no effect.
     */
    public void setDoNotFireDelay(float amount) {}
    public void forceCircumstanceEvaluation() {}
    public boolean needsRefit() { return false; }
    public void cancelCurrentManeuver() {}

    public void advance(float amount) {
        if (ship.shipTarget == null) return;
        float want = (float) Math.toDegrees(Math.atan2(ship.shipTarget.getLocation().y - ship.location.y,
                ship.shipTarget.getLocation().x - ship.location.x));
        float diff = ((want - ship.facing) % 360 + 540) % 360 - 180;
        if (Math.abs(diff) > 1f) ship.giveCommand(diff > 0 ? ShipCommand.TURN_LEFT : ShipCommand.TURN_RIGHT, null, 0);
        boolean far = Misc.getDistance(ship.location, ship.shipTarget.getLocation()) > 1000f;
        ship.giveCommand(far ? ShipCommand.ACCELERATE : ShipCommand.DECELERATE, null, 0);
    }
}
