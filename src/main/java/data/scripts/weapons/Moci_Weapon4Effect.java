/*
 * Runs a ship weapon as a per-frame state machine that plays one sprite strip. The weapon dashes
 * the ship forward and rams an enemy with a pile, which deals direct damage and leaves a timed
 * charge stuck to the hull. It then unfolds into a launcher, turns the ship toward a target, fires
 * a burst of missiles and folds back. advance finds the BACKPACK and BACKPACK_SOURCE weapons on
 * its first call and keeps the source weapon hidden and unable to fire. It then runs the handler
 * for currentState. Each handler steps currentAnimFrame and calls transitionToState, which zeroes
 * the timers and snaps the frame to the next phase. A cycle starts only when outside code calls
 * triggerPileAttack while the weapon is idle.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.BaseCombatLayeredRenderingPlugin;
import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEngineLayers;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.MissileRenderDataAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipCommand;
import com.fs.starfarer.api.combat.ViewportAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.graphics.SpriteAPI;
import com.fs.starfarer.api.loading.DamagingExplosionSpec;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;
import java.util.List;

import org.lazywizard.lazylib.CollisionUtils;
import org.lazywizard.lazylib.MathUtils;
import org.lazywizard.lazylib.VectorUtils;
import org.lazywizard.lazylib.combat.AIUtils;
import org.lwjgl.util.vector.Vector2f;

/**
 代码内容：因为这个武器需要使用动画，所以这里进行重写。
 拿过来时为收纳状态，其前方有空缺的炮台槽位用来动画展示发射。
 展开时将收纳装饰隐藏。
 攻击分为以下状态
 待命 -> 投掷状态1 -> 投掷状态2 -> 轰炸 -> 发射导弹状态1 -> 导弹发射完毕，发射状态2 -> 再次收纳 -> 重置收纳
 */

public class Moci_Weapon4Effect implements EveryFrameWeaponEffectPlugin {
    // 收纳炮台配置组件的动画帧
    private static final int IDLE_FRAME = 0;
    /**
     * The main strip runs 0 idle, 1–15 pile strike, 16–25 fold into launcher, 26–32 launch loop
     * and 33–41 fold back. Handlers step the frame forward by one and test it against these
     * bounds, so the ranges must stay in this order.
     */
    private static final int PILE_START_FRAME = 1;
    private static final int PILE_END_FRAME = 15;
    private static final int TRANSFORM_TO_MISSILE_START = 16;
    private static final int TRANSFORM_TO_MISSILE_END = 25;
    /**
     * updateBackWeaponDisplay shows the backpack detached from this frame up to, but not
     * including, WEAPON_ATTACH_FRAME. If this value were not below 38, the detached pose would not
     * appear at all.
     */
    private static final int WEAPON_DETACH_FRAME = 20; // 武器卸载帧
    private static final int MISSILE_START_FRAME = 26;
    private static final int MISSILE_END_FRAME = 32;
    private static final int TRANSFORM_TO_PILE_START = 33;
    private static final int TRANSFORM_TO_PILE_END = 41;
    /**
     * This frame lies inside the fold-back range 33–41, so the backpack reappears partway through
     * the fold. Frames 20 to 37 inclusive show it detached.
     */
    private static final int WEAPON_ATTACH_FRAME = 38; // 武器装备帧
    /**
     * These two values are frame indices in the backpack weapon's own animation, not in the main
     * strip.
     */
    private static final int BACK_WEAPON_ATTACHED = 0; // 装备状态帧
    private static final int BACK_WEAPON_DETACHED = 1; // 卸载状态帧


    // 自动瞄准配置常量
    private static final float AUTO_AIM_SEARCH_CONE_ANGLE = 10f; // 自动瞄准搜索锥角（度）
    /**
     * During the dash, only enemies within 500 units and within ±5° of the ship's facing are
     * considered, which is half of the 10° cone.
     */
    private static final float AUTO_AIM_SEARCH_RANGE = 500f; // 自动瞄准搜索范围
    /**
     * At 60 frames per second this allows 0.5° of turn per frame during the dash.
     */
    private static final float AUTO_AIM_ROTATION_DEGREES_PER_SECOND = 30f; // 自动旋转角速度（度/秒）

    // 视觉效果配置常量
    private static final float ENGINE_GLOW_MULT = 2f; // 发动机光效倍率
    /**
     * This damage is applied once per hit through applyDamage as kinetic damage, with shields
     * bypassed.
     */
    private static final int PILE_DAMAGE = 2000; // 钉锤造成的伤害 2000
    private static final int PILE_EMP_DAMAGE = 500; // 钉锤造成的EMP伤害 500
    /**
     * If the ship dashes for 2 seconds without a hit, the state moves to PILE_ATTACK anyway. The
     * dash continues there while the strike animation plays.
     */
    private static final float PILE_CHARGE_UP_DURATION = 2f; // 钉锤蓄力冲刺的最长时间（秒）

    // 定义状态枚举
    private enum WeaponState {
        /**
         * advance has no case for IDLE, so the machine waits here until triggerPileAttack is
         * called. TRANSFORMING_TO_PILE returns here after its last frame.
         */
        IDLE,             // 空闲状态
        PILE_CHARGE_UP,   // 钉锤蓄力准备中
        PILE_ATTACK,      // 钉锤攻击中
        TRANSFORMING_TO_MISSILE, // 变形为导弹状态
        MISSILE_AIMING,   // 导弹瞄准中
        MISSILE_ATTACK,   // 导弹发射中
        TRANSFORMING_TO_PILE // 变形为钉锤状态
    }

    // 武器引用变量
    private WeaponAPI backpackSourceWeapon = null;


    /**
     * 添加停顿计数
     * 主要用于进行各个状态的控制
     */
    private float animTimer = 0f; // 动画逻辑帧计数器
    /**
     * Both timers are zeroed by transitionToState. animTimer holds fractional animation frames.
     * stateTimer counts the seconds spent in PILE_CHARGE_UP and MISSILE_AIMING, which have time
     * limits.
     */
    private float stateTimer = 0f; // 状态计时器
    /**
     * Counts down to the next launch in MISSILE_ATTACK. With MISSILE_BURST_DELAY at zero, one
     * missile leaves on each call until the burst is done.
     */
    private float missileTimer = 0f; // 导弹发射计时器
    /**
     * The state machine owns this value and writes it to the weapon's animation at the end of
     * every advance call.
     */
    private int currentAnimFrame = 0; // 当前动画帧
    /**
     * Reset to zero on entering MISSILE_ATTACK and compared with currentMissileBurstCount.
     */
    private int missileCount = 0; // 导弹发射计数
    /**
     * Set after the first advance even when neither slot id is found, so the slot search runs only
     * once.
     */
    private boolean initialized = false; // 初始化标志
    private WeaponState currentState = WeaponState.IDLE; // 当前状态设置为待命状态

    //诉求：先飞行到敌人的目标地点，如果撞到了，则锚定在其上。

    /**
     * 储存一个原始碰撞箱
     */
    private CollisionClass originalCollision = null;

    // 船舶目标
    private ShipAPI targetShip = null;

    // 外部控制相关变量
    private ShipAPI autoAimTarget = null; // 自动瞄准目标
    /**
     * Only this weapon's animation frame is changed, to show it attached or detached.
     */
    private WeaponAPI backWeapon = null; // 添加对背部武器的引用

    // 添加字段存储原武器ID
    private String currentMissileId = "reaper"; // 默认使用reaper
    /**
     * configureMissileFromWeapon replaces the projectile id but writes this same default sound
     * back.
     */
    private String currentMissileSound = "reaper_fire"; // 默认音效
    /**
     * Number of missiles fired per MISSILE_ATTACK visit. It comes from the source weapon's burst
     * size when that is above zero.
     */
    private int currentMissileBurstCount = 1; // 默认齐射数量为1

    // 默认导弹配置
    private static final int DEFAULT_MISSILE_BURST_COUNT = 1; // 默认齐射一次
    /**
     * Stored into missileTimer after each launch. The next call subtracts the frame time from
     * zero, so the next missile fires one call later.
     */
    private static final float MISSILE_BURST_DELAY = 0.0f; // 齐射间隔（0秒，即一次性发射）
    private static final String DEFAULT_MISSILE_PROJECTILE_ID = "reaper"; // 默认使用反刍
    private static final String DEFAULT_MISSILE_SOUND = "reaper_fire"; // 默认使用反刍音效
    /**
     * If the ship is not lined up within 3.5 seconds, it fires anyway when a target exists. With
     * no target it folds back without firing.
     */
    private static final float MISSILE_AIM_MAX_DURATION = 3.5f; // 导弹最长瞄准时间（秒）
    /**
     * The target's angular size is halved before it is compared with the aim error, and the result
     * has a floor of 1°.
     */
    private static final float TARGET_SIZE_SCALE_FACTOR = 0.5f; // 目标角尺寸容差比例
    /**
     * At 60 frames per second this is about 0.17° per frame, so 3.5 seconds of aiming turns the
     * ship at most 35°.
     */
    private static final float MISSILE_AIM_ROTATION_DEGREES_PER_SECOND = 10f; // 导弹瞄准旋转角速度（度/秒）
    private static final float EXPLODE_DELAY = 2f; // 锚定后爆炸延迟（秒）

    // 主要逻辑
    @Override
    public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
        // 如果游戏暂停、武器为空或所属舰船已被摧毁，则不执行逻辑
        if (engine == null || engine.isPaused() || weapon == null || !weapon.getShip().isAlive()) {
            // Nothing runs while the game is paused or once the carrying ship is dead, so a cycle
            // in progress freezes in its current state.
            return;
        }

        // 首次初始化
        if (!initialized) {
            // Slots are looked up on the first frame because the ship and its weapons are reached
            // only through the weapon passed in here.
            init(weapon);
        }

        // 更新背部武器显示
        updateBackWeaponDisplay();

        // 更新后侧武器源状态
        updateBackpackSourceWeapon();

        // 根据状态执行相应的逻辑
        switch (currentState) {
            // The backpack pose and the source weapon's hiding are refreshed above on every frame
            // whatever the state. IDLE has no case here, so an idle weapon keeps its current
            // frame.
            case PILE_CHARGE_UP:
                // 钉锤蓄力准备中
                handlePileChargeUp(amount, engine, weapon);
                break;

            case PILE_ATTACK:
                // 钉锤攻击中
                handlePileAttack(amount, engine, weapon);
                break;

            case TRANSFORMING_TO_MISSILE:
                // 变形为导弹状态
                handleTransformToMissile(amount, engine, weapon);
                break;

            case MISSILE_AIMING:
                // 导弹瞄准中
                handleMissileAiming(amount, engine, weapon);
                break;

            case MISSILE_ATTACK:
                // 导弹发射中
                handleMissileAttack(amount, engine, weapon);
                break;

            case TRANSFORMING_TO_PILE:
                // 变形为钉锤状态
                handleTransformToPile(amount, engine, weapon);
                break;
        }

        // 设置武器当前动画帧
        if (weapon.getAnimation() != null) {
            // Written after the handler, so a frame chosen by a transition in this call is what
            // gets displayed. For example, entering MISSILE_AIMING shows frame 26.
            weapon.getAnimation().setFrame(currentAnimFrame);
        }
    }

    // 初始化方法
    private void init(WeaponAPI weapon) {
        // Scans every weapon on the ship by slot id. If several weapons share a slot id, the last
        // one found is kept.
        ShipAPI ship = weapon.getShip();
        // 寻找背部武器和源武器
        for (WeaponAPI w : ship.getAllWeapons()) {
            if ("BACKPACK".equals(w.getSlot().getId())) {
                backWeapon = w; // 找到背部武器
            } else if ("BACKPACK_SOURCE".equals(w.getSlot().getId())) {
                // 找到源武器，需要选择合适的武器替换
                backpackSourceWeapon = w;

                // 初始化时隐藏源武器
                hideAndDisableWeapon(backpackSourceWeapon);

                // 设置对应的导弹
                configureMissileFromWeapon(backpackSourceWeapon);
            }
        }
        initialized = true; // 设置初始化标志为true
    }

    /**
     * 隐藏并禁用指定武器
     * @param weapon 要隐藏的武器
     */
    private void hideAndDisableWeapon(WeaponAPI weapon) {
        // The weapon is hidden by zeroing its alpha. For a missile weapon, its sprite and each
        // loaded-missile sprite are also shrunk to zero size. Removing it from the ship's weapon
        // groups stops group fire from using it.
        if (weapon == null) return;

        // 禁用武器渲染
        if (weapon.getSprite() != null) {
            weapon.getSprite().setAlphaMult(0f);
        }

        // 如果是导弹武器，额外处理导弹渲染
        if (weapon.getType() == WeaponAPI.WeaponType.MISSILE) {
            weapon.getSprite().setWidth(0f);
            weapon.getSprite().setHeight(0f);
            if (weapon.getMissileRenderData() != null) {
                for (MissileRenderDataAPI render : weapon.getMissileRenderData()) {
                    render.getSprite().setWidth(0f);
                    render.getSprite().setHeight(0f);
                }
            }
        }

        // 从武器组中移除，禁用fire group
        ShipAPI ship = weapon.getShip();
        if (ship != null) {
            ship.removeWeaponFromGroups(weapon);
        }
    }

    /**
     * 配置导弹相关属性
     * @param weapon 导弹武器实例
     */
    private void configureMissileFromWeapon(WeaponAPI weapon) {
        // The source weapon's id is reused as the projectile id for spawnProjectile in
        // launchMissile. Only a missile-type weapon replaces the reaper default.
        if (weapon == null) return;

        // Any exception resets the id, the sound and the burst count to their defaults together.
        try {
            // 获取武器ID作为导弹ID
            String weaponId = weapon.getId();
            if (weaponId != null && !weaponId.isEmpty()) {
                // 只处理真正的导弹武器
                if (weapon.getType() == WeaponAPI.WeaponType.MISSILE) {
                    currentMissileId = weaponId;

                    // 使用默认发射音效
                    currentMissileSound = "reaper_fire";

                    // 尝试获取齐射数量（Burst Size）
                    int burstSize = weapon.getSpec().getBurstSize();
                    // A burst size of zero or less falls back to one missile, so every
                    // MISSILE_ATTACK visit fires at least once.
                    if (burstSize > 0) {
                        currentMissileBurstCount = burstSize;
                    } else {
                        currentMissileBurstCount = 1; // 默认齐射一次
                    }

                    // 添加日志输出以验证burst size读取
                    System.out.println("Moci_Weapon4Effect: 武器 " + weaponId + " Burst Size: " + burstSize + ", 设置导弹发射数量: " + currentMissileBurstCount);
                }
            }
        } catch (Exception e) {
            // 如果出现异常，保持默认值
            currentMissileId = DEFAULT_MISSILE_PROJECTILE_ID;
            currentMissileSound = DEFAULT_MISSILE_SOUND;
            currentMissileBurstCount = DEFAULT_MISSILE_BURST_COUNT;
        }
    }


    /**
     * 更新背部武器显示状态
     */
    private void updateBackWeaponDisplay() {
        // 检查背部武器是否存在且动画状态不为空
        if (backWeapon != null && backWeapon.getAnimation() != null) {
            // For example, frame 19 shows the backpack attached, frames 20 through 37 show it
            // detached, and from frame 38 it is attached again.
            int frame = BACK_WEAPON_ATTACHED; // 默认安装状态
            // 在踢出武器帧之后到重新安装武器帧之前的时间段内，显示为卸载状态
            if (currentAnimFrame >= WEAPON_DETACH_FRAME && currentAnimFrame < WEAPON_ATTACH_FRAME) {
                frame = BACK_WEAPON_DETACHED; // 卸载状态
            }
            // 设置背部武器动画帧
            backWeapon.getAnimation().setFrame(frame);
        }
    }

    /**
     * 更新后侧武器源状态，确保其无法发射并始终隐藏
     */
    private void updateBackpackSourceWeapon() {
        // 检查后侧武器源是否存在
        if (backpackSourceWeapon != null) {
            // 阻止后侧武器源发射
            backpackSourceWeapon.setForceNoFireOneFrame(true);

            // 确保后侧武器始终隐藏
            if (backpackSourceWeapon.getSprite() != null) {
                // Repeats the hiding from init on every frame while the weapon is held from
                // firing, so the source weapon stays invisible.
                backpackSourceWeapon.getSprite().setAlphaMult(0f);

                // 如果是导弹武器，额外处理导弹渲染
                if (backpackSourceWeapon.getType() == WeaponAPI.WeaponType.MISSILE) {
                    backpackSourceWeapon.getSprite().setWidth(0f);
                    backpackSourceWeapon.getSprite().setHeight(0f);
                    if (backpackSourceWeapon.getMissileRenderData() != null) {
                        for (MissileRenderDataAPI render : backpackSourceWeapon.getMissileRenderData()) {
                            render.getSprite().setWidth(0f);
                            render.getSprite().setHeight(0f);
                        }
                    }
                }
            }
        }
    }


    /**
     * 处理导弹瞄准状态
     */
    private void handleMissileAiming(float amount, CombatEngineAPI engine, WeaponAPI weapon) {

        // Pins the frame to 26 while the ship turns toward the nearest valid enemy within 500
        // units. This is a plain nearest search, unlike the weighted cone search used during the
        // dash.
        ShipAPI ship = weapon.getShip();

        // 设置其处于展开动画，理论上始终执行。
        currentAnimFrame = MISSILE_START_FRAME;

        // 如果当前没有自动瞄准目标或目标已死亡或处于相位状态，则重新寻找
        if (autoAimTarget == null || !autoAimTarget.isAlive() || autoAimTarget.isPhased()) {
            // 寻找距离最近的敌人
            autoAimTarget = findNearestEnemyInRange(ship);
        }

        // 如果有瞄准目标
        if (autoAimTarget != null) {
            // 计算目标角度
            float angleToTarget = VectorUtils.getAngle(ship.getLocation(), autoAimTarget.getLocation());
            // The turn below is limited to 10°/s multiplied by the frame time. Once the remaining
            // difference fits within one frame's turn, the facing snaps straight to the target
            // angle.
            float shipFacing = ship.getFacing();
            float signedAngleDiff = Misc.getAngleDiff(shipFacing, angleToTarget);

            // 计算本帧最大旋转角度
            float maxRotationThisFrame = MISSILE_AIM_ROTATION_DEGREES_PER_SECOND * amount;

            // 计算目标距离
            float distance = MathUtils.getDistance(ship.getLocation(), autoAimTarget.getLocation());

            // 计算目标的角尺寸，并设置较小的容差角度
            float targetAngularSize = 1f; // 默认容差
            // Tolerance example: radius 100 at distance 400 gives atan(0.25) ≈ 14.0°, halved to
            // 7.0°. Radius 50 at 2000 gives about 1.4°, halved to 0.7° and raised to the 1° floor.
            // At distance zero the default of 1° is kept, which avoids dividing by zero.
            if (distance > 0) {
                // 计算单个目标的角尺寸
                targetAngularSize = (float) Math.toDegrees(Math.atan(autoAimTarget.getCollisionRadius() / distance));

                // 使用较小的比例来提高准确性（使用一半的角尺寸作为容差）
                targetAngularSize = targetAngularSize * TARGET_SIZE_SCALE_FACTOR;

                // 但确保最小容差不小于1度
                targetAngularSize = Math.max(1f, targetAngularSize);
            }
            float effectiveAngleThreshold = targetAngularSize;

            // 检查是否已经瞄准完成（使用动态计算的容差角度）
            if (Math.abs(signedAngleDiff) <= effectiveAngleThreshold) {
                // 已经瞄准完成，转入发射状态
                transitionToState(WeaponState.MISSILE_ATTACK);
                // Returning here skips the timer update, because transitionToState has already
                // zeroed the timer.
                return;
            } else if (Math.abs(signedAngleDiff) > .1f) {
                // 定义最小执行角度阈值
                // 执行旋转
                if (Math.abs(signedAngleDiff) <= maxRotationThisFrame) {
                    // 一帧内可以完成旋转
                    ship.setFacing(angleToTarget);
                } else {
                    // 分帧旋转
                    if (signedAngleDiff > 0.f) {
                        // A positive difference adds to the facing and any other value subtracts.
                        // For example, at 60 frames per second a 5° error closes in about 30
                        // frames.
                        ship.setFacing(shipFacing + maxRotationThisFrame);
                    } else {
                        ship.setFacing(shipFacing - maxRotationThisFrame);
                    }
                }
            }
        }

        // 增加状态计时器
        stateTimer += amount;

        // 如果超过最大瞄准时间且有目标，转入发射状态
        if (stateTimer >= MISSILE_AIM_MAX_DURATION) {
            // 无论是否完全瞄准，只要有目标就开始攻击
            if (autoAimTarget != null) {
                // At the 3.5-second limit a target is fired at whether or not it is lined up. With
                // no target in range, the launcher folds back without launching a missile.
                transitionToState(WeaponState.MISSILE_ATTACK);
            } else {
                // 如果找不到目标，则返回变形状态
                transitionToState(WeaponState.TRANSFORMING_TO_PILE);
            }
        }
    }

    /**
     * 处理钉锤蓄力准备中状态
     */
    private void handlePileChargeUp(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
        // Each frame of the dash re-applies the speed boost, the forward thrust and the command
        // blocks. Blocks last only one frame, and this state runs until a hit or the 2-second
        // limit.
        ShipAPI ship = weapon.getShip();

        // 强制重置当前动画帧为第0帧
        currentAnimFrame = IDLE_FRAME;

        // 向前冲刺并进行碰撞检测，发生碰撞时执行钉锤附着攻击
        if (originalCollision == null) {
            //储存原有碰撞箱，然后改为战机碰撞类型
            originalCollision = ship.getCollisionClass();
            // The null check means the original class is saved only once per dash, so later frames
            // do not overwrite it with FIGHTER. cleanupPileState restores the class and clears the
            // field.
            ship.setCollisionClass(CollisionClass.FIGHTER);
        }

        //锁住其余的装置，然后将其指向一个方向冲刺。
        ship.blockCommandForOneFrame(ShipCommand.DECELERATE);
        ship.blockCommandForOneFrame(ShipCommand.ACCELERATE_BACKWARDS);
        ship.blockCommandForOneFrame(ShipCommand.TURN_LEFT);
        ship.blockCommandForOneFrame(ShipCommand.TURN_RIGHT);
        ship.blockCommandForOneFrame(ShipCommand.STRAFE_LEFT);
        ship.blockCommandForOneFrame(ShipCommand.STRAFE_RIGHT);

        // 修改舰船最大移动速度与加速度
        ship.getMutableStats().getMaxSpeed().modifyFlat("Moci_Weapon4", 350f);
        // Reusing the same modifier id each frame replaces the earlier entry instead of stacking
        // it. cleanupPileState removes the modifier by that id.
        ship.getMutableStats().getAcceleration().modifyFlat("Moci_Weapon4", 10000f);

        // 给予向前一路狂奔
        ship.giveCommand(ShipCommand.ACCELERATE, null, 0);

        // 单个主引擎2倍光效
        ship.getEngineController().extendFlame(this, ENGINE_GLOW_MULT, ENGINE_GLOW_MULT, ENGINE_GLOW_MULT);

        // 执行自动转向
        handleAutoAim(amount, ship);

        // 检查是否发生碰撞
        ShipAPI hitTarget = checkPileCollision(weapon);
        // 如果发生碰撞，执行锤击效果
        if (hitTarget != null) {
            // On a hit, the damage and the anchor are applied once and the dash effects are undone
            // at once. The strike animation then plays in PILE_ATTACK with targetShip set, which
            // later leads to the missile phase.
            targetShip = hitTarget;
            // 执行钉锤效果
            executePileEffect(engine, weapon, targetShip);
            // 清理钉锤状态
            cleanupPileState(ship);
            // 进入钉锤攻击状态
            transitionToState(WeaponState.PILE_ATTACK);
            return;
        }

        // 如果到机动时间还没撞中，则强制进入攻击状态
        stateTimer += amount;
        // Timing out does not clean up. The speed boost and the FIGHTER collision class carry into
        // PILE_ATTACK, which keeps dashing until a hit or the end of the strike animation.
        if (stateTimer >= PILE_CHARGE_UP_DURATION) {
            transitionToState(WeaponState.PILE_ATTACK);
        }
    }

    /**
     * 处理钉锤攻击中状态
     */
    private void handlePileAttack(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
        // Steering continues during the strike. While no hit has landed, the dash from charge-up
        // continues and contact is still tested, so a late hit during frames 1–15 still counts.
        ShipAPI ship = weapon.getShip();

        // 执行自动旋转
        handleAutoAim(amount, ship);


        // 如果当前没有锁定好的目标信息
        if (targetShip == null) {
            // 如果没有储存原始碰撞箱
            if (originalCollision == null) {
                //储存原有碰撞箱，然后改为战机碰撞类型
                originalCollision = ship.getCollisionClass();
                ship.setCollisionClass(CollisionClass.FIGHTER);
            }

            // 修改舰船最大移动速度与加速度
            ship.getMutableStats().getMaxSpeed().modifyFlat("Moci_Weapon4", 350f);
            ship.getMutableStats().getAcceleration().modifyFlat("Moci_Weapon4", 10000f);

            // 给予向前一路狂奔
            ship.giveCommand(ShipCommand.ACCELERATE, null, 0);

            // 单个主引擎2倍光效
            ship.getEngineController().extendFlame(this, ENGINE_GLOW_MULT, ENGINE_GLOW_MULT, ENGINE_GLOW_MULT);


            // 锁住其余的装置，然后将其指向一个方向冲刺。
            ship.blockCommandForOneFrame(ShipCommand.DECELERATE);
            ship.blockCommandForOneFrame(ShipCommand.ACCELERATE_BACKWARDS);
            ship.blockCommandForOneFrame(ShipCommand.TURN_LEFT);
            ship.blockCommandForOneFrame(ShipCommand.TURN_RIGHT);
            ship.blockCommandForOneFrame(ShipCommand.STRAFE_LEFT);
            ship.blockCommandForOneFrame(ShipCommand.STRAFE_RIGHT);

            // 检查是否发生碰撞
            ShipAPI hitTarget = checkPileCollision(weapon);
            // 如果发生碰撞，执行锤击效果
            if (hitTarget != null) {
                // Once targetShip is set here, later frames skip this whole dash block and only
                // play out the strike animation.
                targetShip = hitTarget;
                // 执行钉锤效果
                executePileEffect(engine, weapon, targetShip);
                // 清理钉锤状态
                cleanupPileState(ship);
            }
        }

        // 正常钉锤攻击逻辑
        // 更新动画计时器
        animTimer += amount * weapon.getAnimation().getFrameRate();
        // For example, at 20 animation frames per second and 1/60 s per call, animTimer gains
        // 0.333 per call, so a new frame appears every third call. Subtracting 1 keeps the
        // remainder, and at most one frame is stepped per call.
        if (animTimer >= 1f) {
            animTimer -= 1f;
            currentAnimFrame++;
            // 如果达到最大帧数
            if (currentAnimFrame > PILE_END_FRAME) {
                // 清理钉锤状态
                cleanupPileState(ship);
                // 如果没有命中目标，直接回到IDLE状态，否则执行变形
                if (targetShip != null) {
                    // Only a landed hit leads on to the missile phase. A miss goes straight back
                    // to IDLE after the cleanup above.
                    transitionToState(WeaponState.TRANSFORMING_TO_MISSILE);
                } else {
                    transitionToState(WeaponState.IDLE);
                }
            }
        }
    }

    /**
     * 处理变形为导弹状态
     */
    private void handleTransformToMissile(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
        // 变形为导弹状态动画
        // 使导弹变形动画播放更缓慢（使用0.5倍速度）
        animTimer += amount * weapon.getAnimation().getFrameRate() * 0.5f;
        // The fold plays at half the animation rate. At an animation rate of 10 frames per second
        // it plays at 5, so stepping from 16 to 25 takes about 1.8 seconds.
        if (animTimer >= 1f) {
            animTimer -= 1f;
            // Reaching 25 switches to MISSILE_AIMING. That transition replaces the frame with 26
            // before it is drawn.
            currentAnimFrame++;
            // 如果达到变形结束帧
            if (currentAnimFrame >= TRANSFORM_TO_MISSILE_END) {
                // 进入导弹瞄准状态
                transitionToState(WeaponState.MISSILE_AIMING);
            }
        }
    }



    /**
     * 处理导弹发射状态
     */
    private void handleMissileAttack(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
        // 导弹发射动画
        if (missileCount < currentMissileBurstCount) {
            // Fires while missileCount is below the burst size. missileTimer is 0 on entry, so the
            // first call launches at once, and each launch restarts the frame at 26.
            missileTimer -= amount;
            if (missileTimer <= 0f) {
                // 发射导弹
                launchMissile(engine, weapon);
                missileCount++;
                missileTimer = MISSILE_BURST_DELAY;

                // 重置动画以支持多次齐射
                currentAnimFrame = MISSILE_START_FRAME;
                animTimer = 0f;
            } else {
                // 更新动画（发射后的短暂展示）
                animTimer += amount * weapon.getAnimation().getFrameRate();
                // This branch runs only while a positive delay is still counting down. It loops
                // frames 26 to 32 between launches.
                if (animTimer >= 1f) {
                    animTimer -= 1f;
                    currentAnimFrame++;
                    if (currentAnimFrame > MISSILE_END_FRAME) {
                        currentAnimFrame = MISSILE_START_FRAME;
                    }
                }
            }
        } else {
            // 所有导弹发射完毕，等待动画播放完成
            animTimer += amount * weapon.getAnimation().getFrameRate();
            // After the last missile, frames 26 through 32 play and stepping past 32 folds the
            // launcher back. For example, a burst of 3 fires on three calls in a row, followed by
            // seven animation steps.
            if (animTimer >= 1f) {
                animTimer -= 1f;
                currentAnimFrame++;
                // 如果达到导弹发射结束帧
                if (currentAnimFrame > MISSILE_END_FRAME) {
                    // 进入变形为钉锤状态
                    transitionToState(WeaponState.TRANSFORMING_TO_PILE);
                }
            }
        }
    }

    /**
     * 处理变形为钉锤状态
     */
    private void handleTransformToPile(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
        // 变形为钉锤动画（反向过程）
        // 同样使动画播放更缓慢
        animTimer += amount * weapon.getAnimation().getFrameRate() * 0.5f;
        // Uses the same half-rate stepping as the outward fold, from 33 to 41. At 41 the
        // ARM_L_SOURCE weapon is refilled and the state returns to IDLE with frame 0.
        if (animTimer >= 1f) {
            animTimer -= 1f;
            currentAnimFrame++;
            // 如果达到变形结束帧
            if (currentAnimFrame >= TRANSFORM_TO_PILE_END) {
                // 恢复左臂武器弹药
                reloadArmWeapon(weapon.getShip());
                // 回到空闲状态
                transitionToState(WeaponState.IDLE);
            }
        }
    }

    /**
     * 恢复武器状态
     * 在钉锤完成后调用，恢复左臂武器源的弹药
     * @param ship 拥有该武器的舰船
     */
    private void reloadArmWeapon(ShipAPI ship) {
        // Only the first weapon found in the ARM_L_SOURCE slot is handled. A weapon without ammo,
        // or with a maximum of zero, is left as it is.
        if (ship == null) {
            return;
        }

        // 查找左臂武器源
        for (WeaponAPI w : ship.getAllWeapons()) {
            if (w == null || !"ARM_L_SOURCE".equals(w.getSlot().getId())) {
                continue;
            }

            // 找到左臂武器源，恢复弹药为满弹药
            if (w.usesAmmo() && w.getMaxAmmo() > 0) {
                w.setAmmo(w.getMaxAmmo());
            }

            // 找到并处理完毕后直接跳出循环，不再继续查找其他武器
            break;
        }
    }

    /**
     * 处理自动瞄准和旋转包含寻找最有价值目标
     */
    private void handleAutoAim(float amount, ShipAPI ship) {
        // 初始化最佳目标和权重值
        float bestWeight = -Float.MAX_VALUE;
        // Picks the highest-weighted non-fighter enemy within ±5° of the current facing and 500
        // units, then turns toward it at up to 30°/s. autoAimTarget is overwritten every call, so
        // it becomes null whenever no enemy is inside the cone.
        ShipAPI currentBestTarget = null;

        // 遍历搜索范围内所有敌人
        for (ShipAPI potentialTarget : AIUtils.getNearbyEnemies(ship, AUTO_AIM_SEARCH_RANGE)) {
            // 检查目标是否有效
            // 1. 目标必须不是战机
            // 2. 目标必须存活
            // 3. 目标必须不是隐相状态
            // 4. 目标必须不是自身
            if (potentialTarget.isFighter() || !potentialTarget.isAlive() || potentialTarget.isPhased() || potentialTarget == ship) {
                // The check potentialTarget == ship excludes the ship itself if it appears in the
                // list.
                continue;
            }

            // 计算目标与船舶之间的角度
            float angleToPTarget = VectorUtils.getAngle(ship.getLocation(), potentialTarget.getLocation());

            // 计算目标相对于船舶朝向的角度差（绝对值）
            float angleDiff = Math.abs(Misc.getAngleDiff(ship.getFacing(), angleToPTarget));

            // 检查目标是否在允许的锥角内（锥角的一半），如果不是则跳过
            if (angleDiff > AUTO_AIM_SEARCH_CONE_ANGLE / 2) {
                continue;
            }

            // 计算目标权重值
            float weight = calculateTargetWeight(potentialTarget, ship);

            // 如果当前目标权重值更高，则更新最佳目标和权重值
            if (weight > bestWeight) {
                // The strict comparison keeps the first of several equally weighted targets, in
                // list order.
                bestWeight = weight;
                currentBestTarget = potentialTarget;
            }
        }

        // 更新自动瞄准目标
        autoAimTarget = currentBestTarget;

        // 如果成功找到瞄准目标，则执行旋转
        if (autoAimTarget != null) {
            // 计算目标角度
            float angleToAimTarget = VectorUtils.getAngle(ship.getLocation(), autoAimTarget.getLocation());

            // 当前船舶朝向
            float shipFacing = ship.getFacing();

            // 计算有符号角度差
            float signedAngleDiff = Misc.getAngleDiff(shipFacing, angleToAimTarget);

            // 计算本帧最大旋转角度
            float maxRotationThisFrame = AUTO_AIM_ROTATION_DEGREES_PER_SECOND * amount;

            // 如果角度差大于最小执行阈值，则执行旋转
            // 这避免了当角度差很小时出现微小抖动和闪烁
            if (Math.abs(signedAngleDiff) > .1f) {
                // 执行旋转
                if (Math.abs(signedAngleDiff) <= maxRotationThisFrame) {
                    // 一帧内可以完成旋转
                    ship.setFacing(angleToAimTarget);
                } else {
                    // 分帧旋转
                    if (signedAngleDiff > 0.f) {
                        // Differences of 0.1° or less are left alone, and a remaining difference
                        // that fits within one frame's turn snaps exactly, so the facing does not
                        // overshoot.
                        ship.setFacing(shipFacing + maxRotationThisFrame);
                    } else {
                        ship.setFacing(shipFacing - maxRotationThisFrame);
                    }
                }
            }
        }
    }

    /**
     * 自动瞄准逻辑中，计算对于目标的得分
     * 这个得分是用来平衡和权衡最适合射击的目标
     * 在允许的攻击限制指向临界线内。
     * 按照每一个角尺寸或者距离尺寸计算
     */
    private float calculateTargetWeight(ShipAPI potentialTarget, ShipAPI selfShip) {
        // The weight is 1 plus two scores, each multiplied by a factor. The angle score is 5°
        // minus the off-axis angle, and the distance score is 500 minus the distance; neither goes
        // below 0.
        float distance = MathUtils.getDistance(selfShip, potentialTarget);

        float angleToTarget = VectorUtils.getAngle(selfShip.getLocation(), potentialTarget.getLocation());
        float shipFacing = selfShip.getFacing();
        // 计算目标相对于船舶朝向的角度差（绝对值）
        float angleDifference = Math.abs(Misc.getAngleDiff(shipFacing, angleToTarget));

        float angleScore = Math.max(0f, AUTO_AIM_SEARCH_CONE_ANGLE / 2 - angleDifference);
        float distanceScore = Math.max(0f, AUTO_AIM_SEARCH_RANGE - distance);

        float angleFactor = 2f; // 对于角度得分的乘数
        float distanceFactor = 1f;

        // Beyond 400 units the factors swap, so distance counts double and angle counts single.
        // For example, 2° off at 300 gives 1 + 3×2 + 200×1 = 207, while 1° off at 450 gives 1 +
        // 4×1 + 50×2 = 105, so the nearer target wins.
        if (distance > AUTO_AIM_SEARCH_RANGE * 4/5) {
            angleFactor = 1f;
            distanceFactor = 2f;
        }

        // Adding 1 makes every weight at least 1.
        float weight = 1 + angleScore * angleFactor + distanceScore * distanceFactor;

        return weight;
    }

    /**
     * 找到搜索范围内最近的敌人
     * @param ship 当前舰船
     * @return 最近的敌人，如果没有则返回null
     */
    private ShipAPI findNearestEnemyInRange(ShipAPI ship) {
        // A nearest search with no cone. It returns null when no live, unphased non-fighter enemy
        // lies within 500 units.
        ShipAPI nearest = null;
        float minDistance = Float.MAX_VALUE;

        for (ShipAPI enemy : AIUtils.getNearbyEnemies(ship, AUTO_AIM_SEARCH_RANGE)) {
            // 检查目标是否有效
            if (enemy.isFighter() || !enemy.isAlive() || enemy.isPhased()) {
                continue;
            }

            float distance = MathUtils.getDistance(ship, enemy);
            if (distance < minDistance) {
                minDistance = distance;
                nearest = enemy;
            }
        }

        return nearest;
    }

    /**
     * 专用于钉锤状态的碰撞检测
     * @param weapon 武器实例
     * @return 碰撞的目标，如果没有则返回null
     */
    private ShipAPI checkPileCollision(WeaponAPI weapon) {
        // A hit means the weapon's first fire point lies inside the enemy's bounds. Contact is
        // judged at the pile tip, not by hull-to-hull collision.
        ShipAPI ship = weapon.getShip();

        // 如果当前有自动瞄准目标，专注于检测该目标的碰撞
        if (autoAimTarget != null && autoAimTarget.isAlive() && !autoAimTarget.isPhased()) {
            // 检查自动瞄准目标是否与武器发射点碰撞
            if (CollisionUtils.isPointWithinBounds(weapon.getFirePoint(0), autoAimTarget)) {
                return autoAimTarget;
            }
        }

        // 检查周围所有敌人，但使用更小的范围以提高效率
        // 同时确保检测范围覆盖武器攻击范围
        List<ShipAPI> nearbyEnemies = AIUtils.getNearbyEnemies(ship, ship.getCollisionRadius() + 100f);

        // Other live, unphased non-fighter enemies within the ship's collision radius plus 100
        // units are tested next. The aim target is skipped because it was already tested above.
        for (ShipAPI enemy : nearbyEnemies) {
            // 检查目标是否有效
            if (enemy.isFighter() || !enemy.isAlive() || enemy.isPhased() || enemy == ship) {
                continue;
            }

            // 检查自动瞄准目标是否已经被检查过
            if (enemy == autoAimTarget) {
                continue;
            }

            // 检查武器发射点是否与目标碰撞
            if (CollisionUtils.isPointWithinBounds(weapon.getFirePoint(0), enemy)) {
                return enemy;
            }
        }

        // Null means no contact this frame, and the callers keep dashing.
        return null;
    }

    /**
     * 直接执行钉锤效果
     */
    private void executePileEffect(CombatEngineAPI engine, WeaponAPI weapon, ShipAPI target) {
        // 钉锤命中位置是武器发射点，角度与武器方向相反
        Vector2f point = weapon.getFirePoint(0);
        // Effects use the weapon angle plus 180°, so debris sprays back opposite the pile. The
        // anchor is given the weapon angle unchanged.
        float angle = 180.f + weapon.getCurrAngle();
        // The steps run in order: damage first, then the velocity correction so the ship stops
        // pressing into the target. Sound and particles follow, and last the anchored charge that
        // explodes 2 seconds later.
        ShipAPI ship = weapon.getShip();

        // 应用巨大伤害和EMP（无视护盾）
        engine.applyDamage(target, point, PILE_DAMAGE, DamageType.KINETIC, PILE_EMP_DAMAGE, true, false, ship);

        // 调整速度以避免与目标碰撞
        adjustVelocityToAvoidCollision(ship, target);

        // 播放音效
        Global.getSoundPlayer().playSound("Moci_Weapon2Sound", 1f, 1f, point, new Vector2f());

        // 创建视觉特效
        addPileVisualEffects(engine, ship, point, angle);

        // 在目标上附着钉锤
        Global.getCombatEngine().addLayeredRenderingPlugin(new PileAnchorEffect(target, point, weapon.getCurrAngle(), ship, weapon));
    }

    /**
     * 调整速度以避免与目标碰撞
     */
    private void adjustVelocityToAvoidCollision(ShipAPI ship, ShipAPI target) {
        // 计算船舶相对于目标的速度

        Vector2f shipVel = ship.getVelocity();
        Vector2f targetVel = target.getVelocity();
        // Works in the target's frame of reference. The relative velocity is the ship's minus the
        // target's, so a target's own motion does not count as the ship approaching.
        Vector2f relativeVel = new Vector2f(
                shipVel.x - targetVel.x,
                shipVel.y - targetVel.y
        );

        // 计算从船舶到目标的方向向量
        Vector2f dirToTarget = Vector2f.sub(
                target.getLocation(),
                ship.getLocation(),
                null
        );

        // 归一化方向向量
        float distToTarget = dirToTarget.length();
        if (distToTarget > 0) {
            // Distance zero is skipped because the direction cannot be normalized.
            dirToTarget.scale(1f / distToTarget);

            // 计算相对速度在朝向目标方向上的分量
            float velAlongDirToTarget = relativeVel.x * dirToTarget.x +
                    relativeVel.y * dirToTarget.y;

            // 如果船舶正在向目标移动（点积为正），则修改速度以避免碰撞
            if (velAlongDirToTarget > 0) {
                // 从船舶总速度中减去朝向目标的分量
                float cancelX = velAlongDirToTarget * dirToTarget.x;
                // Example: the ship moves at (300, 0) toward a still target due east. The approach
                // component of 300 is removed entirely, then 20 units/s of separation is added,
                // leaving (-20, 0). Sideways motion is kept.
                float cancelY = velAlongDirToTarget * dirToTarget.y;

                // 修改船舶速度以避免碰撞（绝对速度）
                ship.getVelocity().x = targetVel.x + (relativeVel.x - cancelX);
                ship.getVelocity().y = targetVel.y + (relativeVel.y - cancelY);

                // 添加一个小的分离速度以确保分离（相对速度为20 px/s）
                ship.getVelocity().x -= dirToTarget.x * 20;
                ship.getVelocity().y -= dirToTarget.y * 20;
            }
        }
    }

    /**
     * 添加钉锤视觉特效
     */
    private void addPileVisualEffects(CombatEngineAPI engine, ShipAPI ship, Vector2f point, float angle) {
        // 添加烟雾粒子
        for (int i = 0; i < 20; i++) {
            // Each puff's speed of 20–100 is turned to the spray angle ±20° and then offset by the
            // ship's velocity, so the cloud moves with the ship.
            Vector2f vel = MathUtils.getRandomPointOnCircumference(null, MathUtils.getRandomNumberInRange(20f, 100f));
            VectorUtils.rotate(vel, angle + MathUtils.getRandomNumberInRange(-20f, 20f));
            Vector2f.add(vel, ship.getVelocity(), vel);

            // 灰色到白色的随机值
            float grey = MathUtils.getRandomNumberInRange(0.5f, 0.75f);
            Color smokeColor = new Color(grey, grey, grey, MathUtils.getRandomNumberInRange(0.25f, 0.75f));

            Vector2f particlePos = MathUtils.getRandomPointInCircle(point, 5f);
            engine.addSmokeParticle(
                    particlePos, vel,
                    MathUtils.getRandomNumberInRange(5, 20),
                    MathUtils.getRandomNumberInRange(0.25f, 0.75f),
                    MathUtils.getRandomNumberInRange(0.25f, 1f),
                    smokeColor
            );
        }

        // 设置火焰效果的颜色
        Color hitColor1 = new Color(255, 125, 50);
        Color hitColor2 = new Color(255, 20, 10);
        Color hitColor3 = new Color(255, 200, 50);
        Color hitColor4 = new Color(255, 234, 212);

        // 添加"飞溅"效果
        for (int i = 0; i < 10; i++) {
            // Ten faster sparks at 50–250 units/s within the same ±20° spread.
            Vector2f vel = MathUtils.getRandomPointOnCircumference(null, MathUtils.getRandomNumberInRange(50f, 250f));
            VectorUtils.rotate(vel, angle + MathUtils.getRandomNumberInRange(-20f, 20f));
            Vector2f.add(vel, ship.getVelocity(), vel);

            engine.addHitParticle(
                    point, vel,
                    MathUtils.getRandomNumberInRange(2, 4),
                    1f,
                    MathUtils.getRandomNumberInRange(0.05f, 0.25f),
                    hitColor1
            );
        }

        // 添加不同的火焰粒子
        Vector2f vel = MathUtils.getRandomPointOnCircumference(null, MathUtils.getRandomNumberInRange(20f, 100f));
        VectorUtils.rotate(vel, angle + MathUtils.getRandomNumberInRange(-20f, 20f));
        Vector2f.add(vel, ship.getVelocity(), vel);

        // Three stacked flashes of shrinking size and duration share one random velocity, so they
        // read as a single layered burst.
        engine.addHitParticle(point, vel, 100f, 0.5f, 0.5f, hitColor2);
        engine.addHitParticle(point, vel, 80f, 0.75f, 0.15f, hitColor3);
        engine.addHitParticle(point, vel, 50f, 1f, 0.05f, hitColor4);
    }

    /**
     * 清理钉锤状态
     */
    private void cleanupPileState(ShipAPI ship) {
        // 清理速度修改
        ship.getMutableStats().getMaxSpeed().unmodify("Moci_Weapon4");
        // Called both on a hit and at the end of the strike animation. Because of the null check,
        // the collision class is restored once and a second call finds nothing stored.
        ship.getMutableStats().getAcceleration().unmodify("Moci_Weapon4");

        // 立即将舰船速度归正到默认值
        normalizeShipSpeed(ship);

        // 恢复碰撞类型
        if (originalCollision != null) {
            ship.setCollisionClass(originalCollision);
            originalCollision = null;
        }
    }

    private void normalizeShipSpeed(ShipAPI ship) {
        // 强制修正舰船速度到默认值
        float defaultMaxSpeed = ship.getMaxSpeed();
        // ship.getMaxSpeed() no longer includes the dash modifier, so any leftover speed above it
        // is clipped while the direction is kept. For example, velocity (400, 300) has length 500
        // and becomes (120, 90) with a maximum of 150.
        if (ship.getVelocity().length() > defaultMaxSpeed) {
            Vector2f velocity = ship.getVelocity();
            velocity.normalise();
            velocity.scale(defaultMaxSpeed);
            ship.getVelocity().set(velocity);
        }
    }

    /**
     * 发射导弹
     */
    private void launchMissile(CombatEngineAPI engine, WeaponAPI weapon) {
        // 使用武器当前开火的角度
        float facing = weapon.getCurrAngle();
        // The missile starts 20 units beyond the fire point along the weapon's current angle and
        // inherits the ship's velocity. currentMissileId must be an id that spawnProjectile
        // accepts.
        float distance = 20; // 发射位置的距离偏移
        ShipAPI ship = weapon.getShip();
        Vector2f launchPos = MathUtils.getPoint(weapon.getFirePoint(0), distance, facing);

        // 沿武器当前角度生成导弹
        // 使用当前原炮的ID
        engine.spawnProjectile(ship, weapon, currentMissileId, launchPos, facing, ship.getVelocity());

        // 在射出点生成粒子效果 — 使用弹道的反向放置火焰。
        Vector2f smokeVel = MathUtils.getRandomPointOnCircumference(null, 30.0F);
        // Smoke drifts at 30 units/s opposite the firing direction, plus the ship's velocity.
        VectorUtils.rotate(smokeVel, facing + 180.0F);
        Vector2f.add(smokeVel, ship.getVelocity(), smokeVel);

        engine.addSmokeParticle(launchPos, smokeVel, 20.0F, 0.8F, 1.5F, new Color(100, 100, 100, 200));
        engine.addHitParticle(launchPos, ship.getVelocity(), 100.0F, 0.3F, 0.2F, new Color(255, 150, 50, 255));

        // 播放导弹发射音效
        Global.getSoundPlayer().playSound(currentMissileSound, 1f, 0.8f, launchPos, ship.getVelocity());
    }

    /**
     * 状态转换方法
     */
    private void transitionToState(WeaponState newState) {
        // 重置相关计时器和计数
        // 强制设置动画帧为当前状态应该有的范围内的起始帧
        switch (newState) {
            // Entering any state snaps the frame to that phase's first frame and zeroes both
            // timers, so no partial frame or elapsed time carries over. A new charge-up also
            // clears targetShip, so a hit from the previous cycle cannot send a miss into the
            // missile phase.
            case PILE_CHARGE_UP:
                // 强制将动画帧设置为空闲帧
                currentAnimFrame = IDLE_FRAME;
                // 新一轮攻击开始时清除上一次命中的目标
                targetShip = null;
                break;
            case PILE_ATTACK:
                // 强制将动画帧设置为钉锤维持帧
                currentAnimFrame = PILE_START_FRAME;
                break;
            case IDLE:
                // 强制将动画帧设置为空闲帧
                currentAnimFrame = IDLE_FRAME;
                break;
            case TRANSFORMING_TO_MISSILE:
                // 强制将动画帧设置为变形开始帧
                currentAnimFrame = TRANSFORM_TO_MISSILE_START;
                break;
            case MISSILE_AIMING:
                // 强制将动画帧设置为导弹维持帧
                currentAnimFrame = MISSILE_START_FRAME;
                break;
            case MISSILE_ATTACK:
                // 强制将动画帧设置为导弹维持帧
                currentAnimFrame = MISSILE_START_FRAME;
                // The counter and the launch timer reset here, so each visit fires a full burst
                // starting on the first call.
                missileCount = 0;
                missileTimer = 0f;
                break;
            case TRANSFORMING_TO_PILE:
                // 强制将动画帧设置为变形开始帧
                currentAnimFrame = TRANSFORM_TO_PILE_START;
                break;
        }

        // 重置所有计时器为0
        animTimer = 0f;
        stateTimer = 0f;

        // 更新当前状态
        currentState = newState;
    }

    /**
     * 提供接口供外部调用以触发钉锤攻击
     */
    public void triggerPileAttack() {
        // Ignored unless the weapon is idle, so repeated calls during a cycle cannot restart it.
        if (currentState == WeaponState.IDLE) {
            transitionToState(WeaponState.PILE_CHARGE_UP);
        }
    }

    /**
     * 静态方法，获取指定舰船上的Moci_Weapon4Effect实例
     */
    public static Moci_Weapon4Effect getWeapon4EffectInstance(ShipAPI ship) {
        if (ship == null) {
            return null;
        }

        // Returns the first weapon whose plugin is this class. If one ship carries several such
        // weapons, later ones cannot be reached through this method.
        for (WeaponAPI weapon : ship.getAllWeapons()) {
            if (weapon.getEffectPlugin() instanceof Moci_Weapon4Effect) {
                return (Moci_Weapon4Effect) weapon.getEffectPlugin();
            }
        }

        return null;
    }

    /**
     * 钉锤锚定效果，对象。
     */
    private static class PileAnchorEffect extends BaseCombatLayeredRenderingPlugin {
        /**
         * ship is the struck target. The charge stores its position and angle relative to that
         * hull, so it moves and turns with the target.
         */
        private final ShipAPI ship;
        private final Vector2f offset;
        private final SpriteAPI sprite;
        private final float facing;
        private Vector2f location;
        /**
         * The firing ship, credited as the source of the explosion.
         */
        private final ShipAPI source;
        private final WeaponAPI weapon;
        private boolean hasExploded = false;
        private float explosionTimer = 0f;
        private float lastBeepTime = 0f; // 上次哔声时间
        /**
         * With a one-second interval and a two-second window, at most one beep plays, normally
         * when the timer first reaches 1 second.
         */
        private static final float BEEP_INTERVAL = 1.0f; // 哔声间隔1秒
        private Color flashColor = new Color(1f, 1f, 1f, 1f); // 用于闪烁渐变效果
        private final Color explosionColor1 = new Color(255, 79, 15, 255);
        private final Color explosionColor2 = new Color(255, 227, 185, 100);
        private final Vector2f zeroVector = new Vector2f(0, 0);

        private PileAnchorEffect(ShipAPI ship, Vector2f location, float facing, ShipAPI source, WeaponAPI weapon) {
            this.ship = ship;
            this.source = source;
            this.weapon = weapon;
            // The impact point is converted into the target's local frame once, here.
            offset = Moci_Weapon4Effect.locationToOffSet(ship, location);

            // 使用钉锤精灵的图像
            sprite = Global.getSettings().getSprite("graphics/missiles/Moci_pile.png");

            // 将角度转换为相对于船舶的角度
            this.facing = Moci_Weapon4Effect.normalizeAngle(facing - ship.getFacing());

            // The point is copied, so set() in advance changes only this effect's vector.
            this.location = new Vector2f(location);

            // 设置渲染层
            this.layer = CombatEngineLayers.ABOVE_SHIPS_LAYER;
        }

        // 渲染半径
        @Override
        public float getRenderRadius() {
            // Render bounds of 30 units around the plugin's entity, which advance keeps on the
            // charge.
            return 30f;
        }

        // 锚定后的计时器，用于闪烁和爆炸
        float timer = 0f;
        @Override
        public void render(CombatEngineLayers layer, ViewportAPI viewport) {
            if (layer != this.layer) return;

            // 设置精灵角度和位置
            sprite.setAngle(facing + ship.getFacing() - 90f);
            // While armed, the sprite flashes between white and red. The intensity sin(10t)·0.5 +
            // 0.5 swings from 0 to 1 about every 0.63 s, and green and blue drop by that amount.
            // At t = 0.157, sin(1.57) ≈ 1, which gives full red.
            if (timer < 2f) {
                // 计算一个在白色和红色之间变化的值
                float flashIntensity = (float)Math.sin(timer * 10f) * 0.5f + 0.5f;
                flashColor = new Color(1f, 1f - flashIntensity, 1f - flashIntensity, 1f);
                sprite.setColor(flashColor);
            } else {
                sprite.setColor(Color.WHITE);
            }
            // Drawn at the position last computed in advance, with the angle set to the stored
            // relative facing plus the target's facing, minus 90°.
            sprite.renderAtCenter(location.x, location.y);
        }

        @Override
        public void advance(float amount) {
            // Once expired, the effect stops updating and its state stays fixed.
            if (this.isExpired) return;

            // 更新位置
            this.location.set(Moci_Weapon4Effect.offSetToLocation(ship, offset));
            // Moving the plugin's entity to the same point keeps the 30-unit render bounds on the
            // charge.
            this.entity.getLocation().set(this.location);


            // 更新计时器
            timer += amount;

            // 播放哔哔声（按指定间隔）
            if (timer < 2f && timer - lastBeepTime >= BEEP_INTERVAL) {
                float volume = .7f;
                float pitch = 1f;
                Global.getSoundPlayer().playSound("Moci_Beep", pitch, volume, location, zeroVector);
                lastBeepTime = timer;
            }

            // 检查是否应该爆炸（2秒后）
            if (timer >= 2f && !hasExploded) {
                // 在2秒后创建爆炸效果
                float locationAngle = Moci_Weapon4Effect.normalizeAngle(facing + ship.getFacing());

                // 创建会伤及友军的爆炸
                DamagingExplosionSpec spec = new DamagingExplosionSpec(0.1f, 150f, 75f, 2000f, 1000f, CollisionClass.MISSILE_FF, // 用于友军火力
                        CollisionClass.MISSILE_FF,         // 用于友军火力
                        3f, 10f, 0.12f, 25, explosionColor1, explosionColor2);

                // 创建爆炸效果
                Global.getCombatEngine().spawnDamagingExplosion(spec, this.source, this.location);

                // The blast covers 150 units with a 75-unit core and deals 2000 damage, falling to
                // 1000. MISSILE_FF is used for both collision classes, so friendly ships in range
                // are hit too. hasExploded stops a second blast.
                this.hasExploded = true;
                // The effect lingers for 0.5 s after the blast before expiring, about 2.5 s after
                // the hit in total.
                this.explosionTimer = 0.5f; // 给一点时间让爆炸粒子可见
            }

            // 如果已经爆炸，管理过期计时器
            if (this.hasExploded) {
                this.explosionTimer -= amount;
                if (this.explosionTimer <= 0f) {
                    this.isExpired = true;
                }
            }
        }

        private boolean isExpired = false;

        /**
         * The combat engine reads this to remove the plugin once the post-blast delay has run out.
         */
        public boolean isExpired() {
            return this.isExpired;
        }

    }


    /**
     * 将相对坐标转换为全局坐标
     * @param entity 实体
     * @param offset 相对坐标
     * @return 全局坐标
     */
    private static Vector2f offSetToLocation(CombatEntityAPI entity, Vector2f offset) {
        // The inverse of locationToOffSet: rotate the local offset by the entity's facing, then
        // add the entity's position. A null entity or offset gives (0, 0).
        if (entity == null || offset == null) {
            return new Vector2f();
        }

        Vector2f loc = new Vector2f(offset);
        VectorUtils.rotate(loc, entity.getFacing(), loc);
        Vector2f.add(loc, entity.getLocation(), loc);
        return loc;
    }

    /**
     * 将全球坐标转换为相对坐标
     * @param entity 实体
     * @param loc 全球坐标
     * @return 相对坐标
     */
    private static Vector2f locationToOffSet(CombatEntityAPI entity, Vector2f loc) {
        if (entity == null || loc == null) {
            return new Vector2f();
        }

        // Example: an entity at (100, 0) facing 90° and a point at (100, 50). Subtracting gives
        // (0, 50), and rotating by −90° gives (50, 0). offSetToLocation turns (50, 0) back into
        // (100, 50).
        Vector2f offset = new Vector2f(loc);
        Vector2f.sub(offset, entity.getLocation(), offset);
        VectorUtils.rotate(offset, -entity.getFacing(), offset);
        return offset;
    }

    /**
     * 角度正规化函数
     * 该函数用于将角度限制在-180度到180度之间
     * @param ang 输入的角度值
     * @return 正规化后的角度值
     */
    private static float normalizeAngle(float ang) {
        // 循环处理角度，直到角度在-180到180度范围内
        while (ang > 180f || ang < -180f) {
            // Examples: 370 becomes 10, 190 becomes −170, and −540 becomes −180. Values of exactly
            // ±180 are left as they are.
            if (ang > 180f) {
                // 如果角度大于180度，减去360度
                ang -= 360f;
            }

            if (ang < -180f) {
                // 如果角度小于-180度，加上360度
                ang += 360f;
            }
        }

        return ang;
    }

}
