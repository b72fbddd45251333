/*
 * Drives a weapon's sprite frames and its facing from the owning ship's engine state and heading,
 * once per combat frame. advance stops early when the engine is paused or the ship is gone or
 * dead, runs one-time setup, then steps the frames and eases the angle. The frame index, the frame
 * timer and the lagged angle are all kept between calls, so each weapon needs its own instance.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.util.IntervalUtil;

/**
 * 武器动画脚本
 * 支持角度延迟追踪以及基于舰船状态的前进、减速和后推帧动画
 */
public class Moci_WeaponAnimationWithLag implements EveryFrameWeaponEffectPlugin {

    // 武器动画相关变量
    private boolean initialized = false;
    private boolean hasFrameAnimation = false;
    private int maxFrames = 0;
    private int currentFrame = 0;
    private float animationTimer = 0f;
    // 武器角度延迟相关变量
    private float weaponAngle = 0f;
    /**
     * The angle is only adjusted when this interval fires, so turning speed depends on this period
     * as well as ANGLE_TURN_SPEED: 2 degrees per 0.1 s gives about 20 degrees per second.
     */
    private final IntervalUtil angleUpdateInterval = new IntervalUtil(0.1f, 0.1f); // 每0.1秒更新一次角度
    private static final float ANGLE_TURN_SPEED = 2.0f;    // 每次更新的转向角度
    private static final float DIRECT_SET_THRESHOLD = 5.0f; // 角度差小于此值时直接对齐
    private static final float MAX_ANGLE_DIFF = 90.0f; // 最大角度差限制

    @Override
    public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
        // 游戏暂停或武器不存在时不更新
        if (engine == null || engine.isPaused() || weapon == null) {
            return;
        }

        // 武器所属舰船不存在时不更新
        ShipAPI ship = weapon.getShip();
        // A dead or missing ship freezes the animation on its current frame rather than letting it
        // keep looping.
        if (ship == null || !ship.isAlive()) {
            if (weapon.getAnimation() != null) {
                weapon.getAnimation().pause();
            }
            return;
        }

        // 初始化
        if (!initialized) {
            // Setup waits for the first unpaused frame with a live ship, because it reads the
            // ship's facing.
            initializeWeapon(weapon, ship);
        }        // 处理帧动画
        if (hasFrameAnimation) {
            handleFrameAnimation(amount, weapon, ship);
        }
        
        // 处理武器角度延迟
        handleAngleLag(amount, weapon, ship);
    }    /**
     * 初始化武器动画和角度
     */
    private void initializeWeapon(WeaponAPI weapon, ShipAPI ship) {
        if (weapon.getAnimation() != null) {
            hasFrameAnimation = true;
            // Stored as the last valid index, not the count, so the wrap checks below compare
            // against it directly.
            maxFrames = weapon.getAnimation().getNumFrames() - 1;
            currentFrame = 0;
            Global.getLogger(this.getClass()).info("武器 " + weapon.getId() + " 检测到帧动画，总帧数：" + (maxFrames + 1));
        } else {
            hasFrameAnimation = false;
            Global.getLogger(this.getClass()).info("武器 " + weapon.getId() + " 无帧动画");
        }
        
        // 初始化角度
        weaponAngle = ship.getFacing();
        
        // Starting from the ship's own facing keeps the weapon from swinging in from zero on its
        // first update.
        initialized = true;
    }    /**
     * 处理帧动画逻辑 - 基于舰船加速/减速状态
     */
    private void handleFrameAnimation(float amount, WeaponAPI weapon, ShipAPI ship) {
        // 检查舰船状态
        boolean isAccelerating = ship.getEngineController().isAccelerating();
        boolean isDecelerating = ship.getEngineController().isDecelerating();
        boolean isBackwards = ship.getEngineController().isAcceleratingBackwards();
        
        // 更新动画计时器
        animationTimer += amount * weapon.getAnimation().getFrameRate();
        
        // 按帧率更新动画帧
        while (animationTimer >= 1.0f) {
            // Each whole unit on the timer is one frame step, and the remainder carries over. For
            // example, a frame rate of 10 and amount 0.25 adds 2.5, giving two steps with 0.5 kept
            // for later.
            animationTimer -= 1.0f;
            
            // Forward acceleration is checked first, so it wins whenever several engine flags are
            // true at once.
            if (isAccelerating) {
                // 正向播放：前进时
                currentFrame++;
                if (currentFrame > maxFrames) {
                    currentFrame = 0; // 循环
                }
            } else if (isDecelerating || isBackwards) {
                // 反向播放：减速或后推时
                currentFrame--;
                if (currentFrame < 0) {
                    currentFrame = maxFrames; // 循环
                }
            }
            // 其他情况（匀速或静止）保持当前帧
        }
          // 设置动画帧
        weapon.getAnimation().setFrame(currentFrame);
        
        // 根据加速/减速状态控制动画播放
        if (isAccelerating || isDecelerating || isBackwards) {
            // The frame is already set by hand above, and play or pause only tracks whether the
            // ship is currently thrusting.
            weapon.getAnimation().play();
        } else {
            weapon.getAnimation().pause();
        }
    }    /**
     * 处理角度延迟追踪逻辑
     */
    private void handleAngleLag(float amount, WeaponAPI weapon, ShipAPI ship) {
        angleUpdateInterval.advance(amount);
        
        // 按间隔更新武器角度
        if (angleUpdateInterval.intervalElapsed()) {
            float shipAngle = ship.getFacing();
            
            // 计算角度差
            float angleDiff = calculateShortestAngleDiff(weaponAngle, shipAngle);
            
            // 如果角度差太大，直接设置到最大允许范围内
            if (Math.abs(angleDiff) > MAX_ANGLE_DIFF) {
                if (angleDiff > 0) {
                    // A positive diff means the ship has turned counterclockwise past the weapon,
                    // so the weapon is pulled to exactly 90 degrees behind it. For example, a
                    // weapon at 0 and a ship at 120 puts the weapon at 30.
                    weaponAngle = normalizeAngle(shipAngle - MAX_ANGLE_DIFF);
                } else {
                    weaponAngle = normalizeAngle(shipAngle + MAX_ANGLE_DIFF);
                }
                // The diff is recomputed after the clamp so the step below starts from the clamped
                // angle. In the example it becomes 90, so the weapon moves on to 32.
                angleDiff = calculateShortestAngleDiff(weaponAngle, shipAngle);
            }
            
            // 如果角度差很小，直接设置为舰船角度
            if (Math.abs(angleDiff) < DIRECT_SET_THRESHOLD) {
                // Snapping here prevents the weapon from overshooting by the fixed step and then
                // jittering around the ship's heading.
                weaponAngle = shipAngle;
            } else {
                // 否则逐渐转向目标角度
                if (angleDiff > 0) {
                    weaponAngle += ANGLE_TURN_SPEED;
                } else {
                    weaponAngle -= ANGLE_TURN_SPEED;
                }
                // 规范化角度
                weaponAngle = normalizeAngle(weaponAngle);
            }
            
            // 设置武器当前角度
            weapon.setCurrAngle(weaponAngle);
        }
    }

    /**
     * 计算两个角度之间的最短差值
     * @param from 起始角度
     * @param to 目标角度
     * @return 最短角度差值，范围 [-180, 180]
     */
    private float calculateShortestAngleDiff(float from, float to) {
        // Wrapping picks the shorter way around. For example, going from 170 to -170 gives -340,
        // which wraps to +20.
        float diff = to - from;
        
        // 让角度差在 [-180, 180] 范围内
        while (diff > 180) {
            diff -= 360;
        }
        while (diff < -180) {
            diff += 360;
        }
        
        return diff;
    }

    /**
     * 规范化角度到 [-180, 180] 范围内
     * @param angle 原始角度
     * @return 规范化后的角度
     */
    private float normalizeAngle(float angle) {
        // The loops handle inputs that are any number of turns out of range, not only a single
        // 360-degree wrap.
        while (angle > 180) {
            angle -= 360;
        }
        while (angle < -180) {
            angle += 360;
        }
        return angle;
    }
}
