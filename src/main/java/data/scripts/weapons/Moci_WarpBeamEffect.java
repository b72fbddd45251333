/*
 * Beam effect that, on each unpaused frame its beam damages something other than its own ship,
 * pushes the hit entity back along the beam toward the firing side. The push weakens as the
 * target's mass nears twice the firer's; when the two are within a padded collision distance the
 * target is only slowed instead. On first use the effect attaches one WarpDebuff listener to the
 * firing ship. Every damaging frame resets that listener's timer to at least two seconds, and the
 * listener cuts the firer's speed and turning until the timer runs out. When the firer dies, the
 * listener is torn down and the cached source is reset.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.BeamAPI;
import com.fs.starfarer.api.combat.BeamEffectPlugin;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.listeners.AdvanceableListener;

import org.lazywizard.lazylib.MathUtils;
import org.lwjgl.util.vector.Vector2f;

/**
 * 扭曲光束时空弯曲效果
 */
public class Moci_WarpBeamEffect implements BeamEffectPlugin {

    // === 效果配置参数 ===
    private static final float BASE_MOMENTUM = -200f;        // 基础牵引动量（负值表示拉向发射方）
    /**
     * Seconds the firer stays slowed after the last damaging frame, since every such frame raises
     * the debuff timer back to at least this value.
     */
    private static final float DEBUFF_DURATION = 2f;         // 减益持续时间（秒）
    /**
     * Mass ratio (target mass + 1 over source mass) at which the pull reaches zero; a ratio of 1
     * gives 1 - 1/2 = 0.5 of BASE_MOMENTUM.
     */
    private static final float CRITICAL_MASS_RATIO = 2f;     // 临界质量比例（超过此值效果为0）
    /**
     * Multiplies the summed collision radii of source and target to get the range inside which
     * only damping applies; the target's radius counts only for ships, so radii 100 and 50 give
     * 210.
     */
    private static final float SAFE_DISTANCE_MULT = 1.4f;    // 安全距离乘数
    /**
     * Fraction of velocity kept per 1/60 s of frame time while damping, so speed 100 drops to 70
     * in one 60 fps frame.
     */
    private static final float SPEED_DAMPING_FACTOR = 0.7f;  // 速度阻尼因子

    // === 实例变量 ===
    private ShipAPI sourceShip;           // 光束发射方舰船
    /**
     * Records whether this plugin has already asked the debuff to apply its stat changes during
     * the current run of damaging frames; it is cleared on the first frame without damage.
     */
    private boolean isEffectApplied = false; // 效果是否正在应用

    @Override
    public void advance(float amount, CombatEngineAPI engine, BeamAPI beam) {
        if (engine.isPaused()) {
            return;
        }
        
        // 初始化：获取发射方并设置减益效果
        if (sourceShip == null) {
            // Initialization runs whenever sourceShip is null, which includes the frame after
            // cleanUpIfNeeded resets it.
            sourceShip = beam.getSource();
            // Only one WarpDebuff is added per ship, so several of these beams on one ship share a
            // single timer and one set of modifiers.
            if (!sourceShip.hasListenerOfClass(WarpDebuff.class)) {
                sourceShip.addListener(new WarpDebuff(sourceShip));
            }
        }

        // 检查是否有有效的伤害目标
        CombatEntityAPI target = beam.getDamageTarget();
        // The pull and the debuff need a target other than the firer and actual damage this frame;
        // a beam that is on but not hitting counts as inactive.
        boolean isActive = (target != null) && 
                          (target != sourceShip) && 
                          beam.didDamageThisFrame();

        if (isActive) {
            // 应用动量效果
            applyDynamicMomentum(target, beam, amount);
            // 维持减益效果
            updateDebuffState(true);
        } else {
            // 无目标时停止效果
            updateDebuffState(false);
        }

        // 清理已死亡的舰船
        cleanUpIfNeeded();
    }

    /**
     * 应用动态动量效果
     * 根据目标质量和距离计算牵引效果
     */
    private void applyDynamicMomentum(CombatEntityAPI target, BeamAPI beam, float amount) {
        // 计算安全距离
        float safeDistance = (sourceShip.getCollisionRadius() + (target instanceof ShipAPI ? ((ShipAPI)target).getCollisionRadius() : 0f)) * SAFE_DISTANCE_MULT;
        
        // 计算实际距离
        float actualDistance = MathUtils.getDistance(sourceShip.getLocation(), target.getLocation());
        
        // 如果在安全距离内，只应用阻尼效果
        if (actualDistance <= safeDistance) {
            // Inside the padded radius the target is damped and never pulled.
            applyDampingEffect(target, amount);
            return;
        }

        // 计算原始质量
        float originalMass = target.getMass() + 1f;
        float sourceMass = sourceShip.getMass();
        
        // 计算质量比例效应
        float massRatio = originalMass / sourceMass;
        // Linear falloff clamped at zero: a source of mass 1000 and a target of 999 give ratio 1.0
        // and effectiveness 0.5, so scaledMomentum is -100. Any target whose mass + 1 is at least
        // twice the source's mass gets no pull.
        float effectiveness = Math.max(0f, 1f - massRatio / CRITICAL_MASS_RATIO);
        // The temporary +100 mass below is what applyWarpMomentum divides by, and frame time is
        // not used, so each damaging frame changes velocity by a fixed step. For example, -100 on
        // a 999-mass target gives -10000 / 1099, about 9.1 speed toward the firer. The same 100 is
        // subtracted afterward.
        float scaledMomentum = BASE_MOMENTUM * effectiveness;

        // 临时增加目标质量以应用动量效果
        target.setMass(target.getMass() + 100f);
        
        // 应用弯曲效果动量
        applyWarpMomentum(target, beam.getTo(), 
                         Vector2f.sub(beam.getTo(), beam.getFrom(), null), 
                         scaledMomentum, false);
        
        // 恢复原始质量
        target.setMass(target.getMass() - 100f);
    }

    /**
     * 应用弯曲动量效果
     * @param entity 目标实体
     * @param pointOfImpact 作用点
     * @param direction 方向向量
     * @param momentum 动量强度
     * @param elasticCollision 是否弹性碰撞
     */
    private static void applyWarpMomentum(CombatEntityAPI entity, Vector2f pointOfImpact, 
                                        Vector2f direction, float momentum, boolean elasticCollision) {
        // A zero-length beam direction cannot be normalised, so nothing is applied.
        if (entity == null || direction.lengthSquared() == 0f) {
            return;
        }

        float mass = entity.getMass();

        // 处理不同类型实体的质量计算
        if (entity instanceof ShipAPI) {
            ShipAPI ship = (ShipAPI) entity;
            
            // 检查是否为不可移动实体
            if (ship.isStation() || (ship.isStationModule() && ship.getParentStation().isStation() && ship.isShuttlePod())) {
                // Stations, and shuttle-pod modules of a station, are never moved.
                return;
            } else if (ship.isStationModule() && ship.isShipWithModules()) {
                // A module that is also a ship with modules passes the push to its parent, using
                // the parent's mass with modules instead of the bumped target mass.
                ShipAPI parent = ship.getParentStation();
                if (parent != null) {
                    entity = parent;
                    mass = ((ShipAPI) entity).getMassWithModules();
                }
            }
        }

        // 确保最小质量为1
        mass = Math.max(1f, mass);
        
        // 缩放动量值
        momentum *= 100f;

        // 计算从作用点到实体中心的向量
        Vector2f BPtoMC = Vector2f.sub(entity.getLocation(), pointOfImpact, null);

        // 创建力向量并标准化
        Vector2f forceV = new Vector2f(direction);
        // The force keeps only the beam's direction, with size momentum*100, so -100 becomes
        // -10000. The negative sign turns it from the beam's end back toward its origin.
        forceV.normalise().scale(momentum);
        BPtoMC.normalise();

        // 计算法向分量
        float dotProduct = Vector2f.dot(forceV, BPtoMC);
        // BPtoMC becomes the force's component along the line from the hit point to the entity
        // centre, divided by mass; only the elastic branch uses it.
        BPtoMC.scale(dotProduct / mass);

        // 应用速度变化
        if (elasticCollision) {
            // 弹性碰撞计算
            Vector2f.add(entity.getVelocity(), BPtoMC, entity.getVelocity());
        } else {
            // 简单动量传递
            Vector2f impulse = new Vector2f(forceV);
            // In the non-elastic path the velocity change is the whole force vector divided by the
            // clamped mass, for example -10000 / 1099, about 9.1 per call.
            impulse.scale(1f / mass);
            Vector2f.add(entity.getVelocity(), impulse, entity.getVelocity());
        }
    }

    /**
     * 应用阻尼效果
     * @param target 目标实体
     * @param amount 帧时间
     */
    private void applyDampingEffect(CombatEntityAPI target, float amount) {
        Vector2f currentVel = new Vector2f(target.getVelocity());
        
        // 应用速度阻尼
        currentVel.scale((float) Math.pow(SPEED_DAMPING_FACTOR, amount * 60f)); // 60fps基准
        // The exponent ties damping to frame time: a 1/30 s frame applies 0.7 squared, which is
        // 0.49.
        target.getVelocity().set(currentVel);
        
        // 当速度很小时直接设为0
        if (currentVel.length() < 1f) {
            // Speed left under 1 is snapped to zero so the target does not keep drifting.
            target.getVelocity().set(0f, 0f);
        }
    }

    /**
     * 更新减益状态
     * @param activate 是否激活减益
     */
    private void updateDebuffState(boolean activate) {
        if (sourceShip == null) {
            return;
        }
        
        // If the listener is gone, for example after the firer died, nothing is refreshed or
        // applied.
        WarpDebuff debuff = getExistingDebuff();
        if (debuff == null) {
            return;
        }
        
        // While the beam is damaging, each frame raises the timer to at least DEBUFF_DURATION, so
        // the slow lasts two seconds past the last hit.
        if (activate) {
            // 刷新或应用减益
            debuff.refreshDuration(DEBUFF_DURATION);
            if (!isEffectApplied) {
                debuff.applyEffects();
                isEffectApplied = true;
            }
        } else {
            // 停止减益
            if (isEffectApplied) {
                // Only the local flag resets; the stat changes stay until the debuff's own timer
                // runs out in its advance.
                isEffectApplied = false;
            }
        }
    }

    /**
     * 获取现有减益对象
     * @return WarpDebuff实例或null
     */
    private WarpDebuff getExistingDebuff() {
        // Returns the first WarpDebuff among the ship's advanceable listeners, or null if there is
        // none.
        for (AdvanceableListener listener : sourceShip.getListeners(AdvanceableListener.class)) {
            if (listener instanceof WarpDebuff) {
                return (WarpDebuff) listener;
            }
        }
        return null;
    }

    /**
     * 清理资源（如果需要）
     */
    private void cleanUpIfNeeded() {
        // Once the firer is dead, the listener's modifiers are undone and it is detached. Setting
        // sourceShip to null makes the next advance rerun initialization from beam.getSource().
        if (sourceShip != null && !sourceShip.isAlive()) {
            // 清理减益监听器
            WarpDebuff debuff = getExistingDebuff();
            if (debuff != null) {
                debuff.forceRemove();
                sourceShip.removeListener(debuff);
            }
            sourceShip = null;
        }
    }

    /**
     * 减益效果监听器
     * 降低舰船移动性能
     */
    private static class WarpDebuff implements AdvanceableListener {
        /**
         * One modifier key is shared by all three stats, so removeEffects undoes exactly what
         * applyEffects added.
         */
        private static final String DEBUFF_ID = "moci_warp_debuff";
        
        private final ShipAPI hostShip;
        /**
         * Seconds left on the slow; it counts down in advance and is raised by refreshDuration.
         */
        private float remainingTime = 0f;
        /**
         * Keeps the multipliers from being applied twice and from being removed when they are not
         * applied.
         */
        private boolean isApplied = false;
        
        // 减益效果参数
        private static final float SPEED_MULT = 0.9f;
        /**
         * Max speed 300 becomes 270; turn rate and turn acceleration lose 10% the same way.
         */
        private static final float TURN_MULT = 0.9f;

        WarpDebuff(ShipAPI ship) {
            this.hostShip = ship;
        }

        @Override
        public void advance(float amount) {
            // 检查舰船状态
            if (Global.getCombatEngine().isPaused()) {
                return;
            }
            // If the host is dead, the listener undoes its modifiers and detaches itself.
            if (hostShip == null || hostShip.isAlive() == false) {
                forceRemove();
                return;
            }

            // 更新持续时间
            if (remainingTime > 0f) {
                // The multipliers are reapplied whenever time remains but they are off.
                remainingTime -= amount;
                if (!isApplied) {
                    applyEffects();
                }
            } else {
                // 时间到期，移除效果
                if (isApplied) {
                    // Once the timer reaches zero or below, the multipliers come off once, and
                    // later frames do nothing until the timer is refreshed.
                    removeEffects();
                }
            }
        }

        /**
         * 刷新持续时间
         * @param duration 新的持续时间
         */
        void refreshDuration(float duration) {
            // Math.max means a refresh never shortens a longer remaining time.
            remainingTime = Math.max(remainingTime, duration);
        }

        /**
         * 应用减益效果
         */
        void applyEffects() {
            if (isApplied) {
                return;
            }
            
            MutableShipStatsAPI stats = hostShip.getMutableStats();
            
            // 降低最大速度
            stats.getMaxSpeed().modifyMult(DEBUFF_ID, SPEED_MULT);
            
            // 降低转向加速度
            stats.getTurnAcceleration().modifyMult(DEBUFF_ID, TURN_MULT);
            
            // 降低最大转向速率
            stats.getMaxTurnRate().modifyMult(DEBUFF_ID, TURN_MULT);
            
            isApplied = true;
        }

        /**
         * 移除减益效果
         */
        void removeEffects() {
            MutableShipStatsAPI stats = hostShip.getMutableStats();
            
            // 移除各种修改
            stats.getMaxSpeed().unmodify(DEBUFF_ID);
            stats.getTurnAcceleration().unmodify(DEBUFF_ID);
            stats.getMaxTurnRate().unmodify(DEBUFF_ID);
            
            isApplied = false;
        }

        /**
         * 强制移除监听器
         */
        void forceRemove() {
            removeEffects();
            // Removing the listener from its host stops further advance calls on this object.
            hostShip.removeListener(this);
        }
    }
}
