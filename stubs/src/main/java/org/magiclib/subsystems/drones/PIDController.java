// Stand-in for MagicLib's PIDController: steers a ship to a point and a facing by giving it movement commands.
package org.magiclib.subsystems.drones;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipCommand;
import org.lwjgl.util.vector.Vector2f;

public class PIDController {
    private final float kp, kd, rp, rd;
    private Vector2f lastErr;
    private float lastMoveTime = -1f, lastAngleErr, lastRotateTime = -1f;

    /** Gains for moving (proportional, derivative) and for turning (proportional, derivative). */
    public PIDController(float kp, float kd, float rp, float rd) {
        this.kp = kp;
        this.kd = kd;
        this.rp = rp;
        this.rd = rd;
    }

    /** Thrusts toward the point: the wanted push is kp times the error plus kd times the error's rate of change, in the ship's frame. */
    public void move(Vector2f dest, ShipAPI ship) {
        Vector2f err = Vector2f.sub(dest, ship.getLocation(), null);
        float now = Global.getCombatEngine().getTotalElapsedTime(false), dt = now - lastMoveTime;
        Vector2f rate = lastErr == null || dt <= 0 ? (Vector2f) new Vector2f(ship.getVelocity()).negate()
                : new Vector2f((err.x - lastErr.x) / dt, (err.y - lastErr.y) / dt);
        lastErr = err;
        lastMoveTime = now;
        float wx = kp * err.x + kd * rate.x, wy = kp * err.y + kd * rate.y;
        double f = Math.toRadians(ship.getFacing());
        float forward = wx * (float) Math.cos(f) + wy * (float) Math.sin(f);
        float left = -wx * (float) Math.sin(f) + wy * (float) Math.cos(f);
        if (forward > 1f) ship.giveCommand(ShipCommand.ACCELERATE, null, 0);
        else if (forward < -1f) ship.giveCommand(ShipCommand.ACCELERATE_BACKWARDS, null, 0);
        if (left > 1f) ship.giveCommand(ShipCommand.STRAFE_LEFT, null, 0);
        else if (left < -1f) ship.giveCommand(ShipCommand.STRAFE_RIGHT, null, 0);
    }

    /** Turns toward the facing: rp times the angle left plus rd times its rate of change. */
    public void rotate(float facing, ShipAPI ship) {
        float err = ((facing - ship.getFacing()) % 360f + 540f) % 360f - 180f;
        float now = Global.getCombatEngine().getTotalElapsedTime(false), dt = now - lastRotateTime;
        float rate = dt <= 0 || lastRotateTime < 0 ? -ship.getAngularVelocity() : (err - lastAngleErr) / dt;
        lastAngleErr = err;
        lastRotateTime = now;
        float want = rp * err + rd * rate;
        if (want > 1f) ship.giveCommand(ShipCommand.TURN_LEFT, null, 0);
        else if (want < -1f) ship.giveCommand(ShipCommand.TURN_RIGHT, null, 0);
    }
}
