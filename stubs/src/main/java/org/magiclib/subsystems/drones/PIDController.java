// Stand-in for MagicLib's PIDController: steers a ship to a point and a facing by giving it movement commands.
package org.magiclib.subsystems.drones;

import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipCommand;
import org.lwjgl.util.vector.Vector2f;

public class PIDController {
    private final float kp, kd, rp, rd;

    /** Gains for moving (proportional, derivative) and for turning (proportional, derivative). */
    public PIDController(float kp, float kd, float rp, float rd) {
        this.kp = kp;
        this.kd = kd;
        this.rp = rp;
        this.rd = rd;
    }

    /** Thrusts toward the point: the wanted push is kp times the distance less kd times the velocity, in the ship's frame. */
    public void move(Vector2f dest, ShipAPI ship) {
        float wx = kp * (dest.x - ship.getLocation().x) - kd * ship.getVelocity().x;
        float wy = kp * (dest.y - ship.getLocation().y) - kd * ship.getVelocity().y;
        double f = Math.toRadians(ship.getFacing());
        float forward = wx * (float) Math.cos(f) + wy * (float) Math.sin(f);
        float left = -wx * (float) Math.sin(f) + wy * (float) Math.cos(f);
        if (forward > 1f) ship.giveCommand(ShipCommand.ACCELERATE, null, 0);
        else if (forward < -1f) ship.giveCommand(ShipCommand.ACCELERATE_BACKWARDS, null, 0);
        if (left > 1f) ship.giveCommand(ShipCommand.STRAFE_LEFT, null, 0);
        else if (left < -1f) ship.giveCommand(ShipCommand.STRAFE_RIGHT, null, 0);
    }

    /** Turns toward the facing: rp times the angle left less rd times the turn speed. */
    public void rotate(float facing, ShipAPI ship) {
        float diff = ((facing - ship.getFacing()) % 360f + 540f) % 360f - 180f;
        float want = rp * diff - rd * ship.getAngularVelocity();
        if (want > 1f) ship.giveCommand(ShipCommand.TURN_LEFT, null, 0);
        else if (want < -1f) ship.giveCommand(ShipCommand.TURN_RIGHT, null, 0);
    }
}
