/*
 * Runs every combat frame on a ship module and mirrors its parent station's engine state. Each
 * movement the parent's engine controller reports this frame is reissued to the module as the
 * matching ShipCommand. When the parent is flaming out or has flamed out, the module is forced to
 * flame out as well. Nothing happens when the module has no parent or the parent is dead.
 */
package data.hullmods;

import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipCommand;
import com.fs.starfarer.api.combat.ShipEngineControllerAPI;

import java.awt.Color;

public class Moci_ModuleEngine extends BaseHullMod {

    // 子模块引擎喷焰颜色
    private static final Color ENGINE_COLOR = new Color(255, 125, 25, 255);
    // 子模块引擎尾迹颜色
    private static final Color CONTRAIL_COLOR = new Color(50, 50, 50, 50);
    // 颜色变化时间
    private static final float COLOR_FADE_DURATION = 1f;

    private static final float FLUX_ADJUST_RATE = 2f;
    private static final float FLUX_MIN_LIMIT    = -2f;
    private static final float FLUX_MAX_LIMIT = 2f;

    // 属性修改ID
    private static final String STAT_MOD_ID = "Moci_ModuleParts";

    // 调试输出开关
    private static final boolean SHOW_ENGINE_DEBUG = false;

    @Override
    public void advanceInCombat(ShipAPI ship, float amount) {
        // 子模块引擎影响
        syncChildBehavior(ship);
    }

    // 同步子模块行为
    private void syncChildBehavior(ShipAPI childShip) {
        // Null when the ship is not attached to a parent station, so on a standalone ship the
        // whole method returns at once.
        ShipAPI motherShip = childShip.getParentStation();

        // mother null检查
        if (motherShip == null || !motherShip.isAlive()) return;

        // Movement commands are copied first and the flameout state second, on every frame.
        syncEngineCommands(childShip, motherShip);
        syncFlameoutState(childShip, motherShip);
    }

    // 同步引擎控制
    private void syncEngineCommands(ShipAPI childShip, ShipAPI motherShip) {
        ShipEngineControllerAPI motherEngine = motherShip.getEngineController();
        if (motherEngine == null) return;

        // 引擎控制器是否推进
        if (motherEngine.isAccelerating()) {
            // Each check is independent, so several commands can go out in one frame; a parent
            // that is accelerating and turning left sends both ACCELERATE and TURN_LEFT. Because
            // the check repeats every frame, the module keeps moving with the parent for as long
            // as the parent's state holds.
            childShip.giveCommand(ShipCommand.ACCELERATE, null, 0);
        }
        if (motherEngine.isAcceleratingBackwards()) {
            childShip.giveCommand(ShipCommand.ACCELERATE_BACKWARDS, null, 0);
        }
        if (motherEngine.isDecelerating()) {
            childShip.giveCommand(ShipCommand.DECELERATE, null, 0);
        }
        if (motherEngine.isStrafingLeft()) {
            childShip.giveCommand(ShipCommand.STRAFE_LEFT, null, 0);
        }
        if (motherEngine.isStrafingRight()) {
            childShip.giveCommand(ShipCommand.STRAFE_RIGHT, null, 0);
        }
        if (motherEngine.isTurningLeft()) {
            childShip.giveCommand(ShipCommand.TURN_LEFT, null, 0);
        }
        if (motherEngine.isTurningRight()) {
            childShip.giveCommand(ShipCommand.TURN_RIGHT, null, 0);
        }
    }

    // 同步停机状态
    private void syncFlameoutState(ShipAPI childShip, ShipAPI motherShip) {
        ShipEngineControllerAPI motherControl = motherShip.getEngineController();
        ShipEngineControllerAPI childControl = childShip.getEngineController();

        // If either controller is missing, the flameout is not mirrored on this frame.
        if (motherControl != null && childControl != null) {
            // 子模块引擎停机状态
            if (motherControl.isFlamingOut() || motherControl.isFlamedOut()) {
                // The flameout is forced only when the module is not already down, so the call is
                // not repeated every frame while both are out. Nothing here restarts the module
                // when the parent recovers.
                if (!childControl.isFlamingOut() && !childControl.isFlamedOut()) {
                    // 子模块引擎模块停机
                    childControl.forceFlameout(true);
                }
            }
        }
    }

    /**
     * Returns true for exactly the seven commands that syncEngineCommands can issue.
     */
    private boolean isMovementCommand(ShipCommand cmd) {
        return cmd == ShipCommand.ACCELERATE
                || cmd == ShipCommand.ACCELERATE_BACKWARDS
                || cmd == ShipCommand.DECELERATE
                || cmd == ShipCommand.STRAFE_LEFT
                || cmd == ShipCommand.STRAFE_RIGHT
                || cmd == ShipCommand.TURN_LEFT
                || cmd == ShipCommand.TURN_RIGHT;
    }
}
