/*
 * Replaces the normal damage of beam weapons tagged MOCI_BLADE with one direct hit per target per
 * beam. After ship creation the hull mod attaches a listener that sees every damage event the ship
 * deals. For blade beams it zeroes the engine's damage, records the target in a per-beam tracker,
 * then on the first contact applies a computed hit through the combat engine and spawns particles.
 * The hit is scaled by the ship's energy and beam damage stats and a distance multiplier from
 * Moci_BladeEffectPlugin; missiles and fighters skip that multiplier. Once a second, advance drops
 * trackers for beams that have stopped firing or faded.
 */
package data.hullmods;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.BeamAPI;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamageAPI;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.combat.listeners.AdvanceableListener;
import com.fs.starfarer.api.combat.listeners.DamageDealtModifier;
import com.fs.starfarer.api.util.IntervalUtil;

import data.scripts.weapons.Moci_BladeEffectPlugin;

import java.awt.Color;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.lazywizard.lazylib.MathUtils;
import org.lwjgl.util.vector.Vector2f;

/**
 * 光剑武器增伤船插
 * 对带有 MOCI_BLADE 标签的光束武器：取消原版光束伤害，
 * 每束光束对每个目标只结算一次直接伤害（含距离衰减，导弹与战机不衰减），并添加击中粒子效果
 */
public class Moci_BladeWeaponDamageHullmod extends BaseHullMod {
    
    // 光剑武器标签
    private static final String BLADE_TAG = "MOCI_BLADE";
    
    /**
     * The hasListenerOfClass check keeps a repeated call on one ship from adding a second
     * listener, whose own tracker map would deal a second direct hit per target.
     */
    @Override
    public void applyEffectsAfterShipCreation(ShipAPI ship, String id) {
        // 每艘船只安装一个监听器实例
        if (!ship.hasListenerOfClass(BladeWeaponDamageListener.class)) {
            ship.addListener(new BladeWeaponDamageListener(ship));
            Global.getLogger(this.getClass()).info("Moci_BladeWeaponDamageHullmod: 监听器已安装到舰船: " + ship.getHullSpec().getHullId());
        } else {
            Global.getLogger(this.getClass()).info("Moci_BladeWeaponDamageHullmod: 监听器已存在于舰船: " + ship.getHullSpec().getHullId());
        }
    }

    /**
     * Returns null for every index, so this mod fills no placeholders in its description.
     */
    @Override
    public String getDescriptionParam(final int index, final ShipAPI.HullSize hullSize) {
        return null;
    }

    /**
     * 伤害监听器，负责拦截和修改光束伤害
     */
    public static class BladeWeaponDamageListener implements DamageDealtModifier, AdvanceableListener {
        
        private ShipAPI ship;
        /**
         * Holds one tracker per beam that has hit something. Entries are created in
         * handleBladeDamage and removed only by advance.
         */
        private Map<BeamAPI, BladeBeamTracker> beamTrackers = new HashMap<>();
        /**
         * Minimum and maximum are both 1, so the interval elapses after every full second of
         * accumulated frame time.
         */
        private IntervalUtil cleanupInterval = new IntervalUtil(1f, 1f); // 每1秒清理一次过期数据
        
        public BladeWeaponDamageListener(ShipAPI ship) {
            this.ship = ship;
        }

        /**
         * Runs for every damage event this ship deals. Events whose param is not a beam, or whose
         * weapon is missing or lacks the tag, pass through untouched.
         */
        @Override
        public String modifyDamageDealt(Object param, CombatEntityAPI target, 
                                       DamageAPI damage, Vector2f point, boolean shieldHit) {
            
            Global.getLogger(this.getClass()).info("DamageDealtModifier被触发: param=" + (param != null ? param.getClass().getSimpleName() : "null") + 
                ", target=" + (target != null ? target.getClass().getSimpleName() : "null") +
                ", damage=" + damage.getDamage());
                
            // 检查是否为光束武器
            if (param instanceof BeamAPI) {
                BeamAPI beam = (BeamAPI) param;
                WeaponAPI weapon = beam.getWeapon();
                
                Global.getLogger(this.getClass()).info("检测到光束武器: " + (weapon != null ? weapon.getSpec().getWeaponId() : "null"));
                
                // 只处理带有光剑标签的武器
                if (weapon != null) {
                    boolean hasBladeTag = weapon.getSpec().hasTag(BLADE_TAG);
                    Global.getLogger(this.getClass()).info("武器标签检查: weaponId=" + weapon.getSpec().getWeaponId() + 
                        ", hasBladeTag=" + hasBladeTag + ", allTags=" + weapon.getSpec().getTags());
                    
                    // The beam's own damage object and this event's damage are both set to zero,
                    // so the engine applies nothing itself. All blade damage comes from the
                    // applyDamage call in applyBladeDamageDirectly.
                    if (hasBladeTag) {
                        Global.getLogger(this.getClass()).info("确认为光剑武器，开始处理伤害");
                        
                        // 冻结原版伤害
                        beam.getDamage().setDamage(0f);
                        
                        // 处理光剑伤害
                        handleBladeDamage(beam, target, damage, point, shieldHit);
                        
                        // 不需要返回修改后的伤害字符串，因为我们直接修改了damage对象
                    }
                }
            }
            
            return null; // 返回null表示使用已修改的damage对象
        }
        
        /**
         * 处理光剑的伤害逻辑
         */
        private void handleBladeDamage(BeamAPI beam, CombatEntityAPI target, 
                                      DamageAPI damage, Vector2f point, boolean shieldHit) {
            
            WeaponAPI weapon = beam.getWeapon();
            // This event's damage value is only logged. The direct hit is rebuilt from the
            // weapon's stats.
            float originalDamage = damage.getDamage();
            
            Global.getLogger(this.getClass()).info("处理光剑伤害: target=" + target.getClass().getSimpleName() + 
                ", originalDamage=" + originalDamage + ", shieldHit=" + shieldHit);
            
            // 获取或创建光束追踪器
            BladeBeamTracker tracker = beamTrackers.get(beam);
            // Trackers are created on a beam's first hit of any target.
            if (tracker == null) {
                tracker = new BladeBeamTracker();
                beamTrackers.put(beam, tracker);
                Global.getLogger(this.getClass()).info("创建新的光束追踪器");
            }
            
            // 检查是否已经命中过这个目标
            if (tracker.hasHitTarget(target)) {
                // 如果已命中过，取消伤害
                Global.getLogger(this.getClass()).info("目标已被命中过，取消伤害");
                // Later ticks of the same beam on an already recorded target deal nothing, so a
                // beam held on one ship deals its hit once. A different target still gets its own
                // hit. If advance drops the tracker while the same beam object is still reported,
                // the target counts as new again.
                damage.setDamage(0f);
                return;
            }
            
            // 记录新命中的目标
            tracker.addHitTarget(target);
            // The target is recorded before the damage is applied, so any further event for it is
            // already zeroed.
            Global.getLogger(this.getClass()).info("记录新命中目标");
            
            // 先取消原始伤害
            damage.setDamage(0f);
            
            // 直接在这里计算并应用光剑伤害
            applyBladeDamageDirectly(weapon, beam, target, point, shieldHit);
            
            // 添加视觉效果
            addBladeHitEffects(beam, target, point);
        }
        
        /**
         * 直接计算并应用光剑伤害
         */
        private void applyBladeDamageDirectly(WeaponAPI weapon, BeamAPI beam, CombatEntityAPI target, Vector2f point, boolean shieldHit) {
            Global.getLogger(this.getClass()).info("开始直接伤害计算和应用");
            
            // 获取武器基础伤害
            float weaponBaseDamage = weapon.getDamage().getDamage();
            // Burst duration multiplies the per-tick damage to give the whole burst's worth in one
            // hit.
            float burstDuration = weapon.getSpec().getBurstDuration();
            
            // 获取船只相关属性
            float energyMult = weapon.getShip().getMutableStats().getEnergyWeaponDamageMult().computeMultMod();
            // Unlike the energy multiplier, the beam bonus uses only the percent modifier, divided
            // by 100. Example: energy mult 1.0 and a +20 percent beam bonus give a factor of 1.2.
            float beamMult = weapon.getShip().getMutableStats().getBeamWeaponDamageMult().getPercentMod() / 100f;
            
            Global.getLogger(this.getClass()).info("伤害计算参数: weaponBaseDamage=" + weaponBaseDamage + 
                ", burstDuration=" + burstDuration + 
                ", energyMult=" + energyMult + 
                ", beamMult=" + beamMult);
            
            // Worked example: base 100, burst 2, factor 1.2 gives 240, so max(100, 240) is 240.
            // With a burst duration of 0 the product is 0 and the floor keeps 100.
            float enhancedDamage = Math.max(
                weaponBaseDamage, // 保底为原始伤害
                weaponBaseDamage * burstDuration * (energyMult + beamMult)
            );
            
            Global.getLogger(this.getClass()).info("计算后增强伤害: " + enhancedDamage);
            
            // 应用距离衰减
            float distance = Vector2f.sub(beam.getTo(), beam.getFrom(), new Vector2f()).length();
            // Distance is the beam's length from its origin to its end point. It is passed with
            // the weapon range to the plugin's multiplier.
            float baseRange = weapon.getRange();
            
            // 使用公共方法计算距离衰减
            float damageMultiplier = Moci_BladeEffectPlugin.calculateDistanceDamageMultiplier(distance, baseRange);
            
            Global.getLogger(this.getClass()).info("距离衰减: distance=" + distance + ", baseRange=" + baseRange + ", damageMultiplier=" + damageMultiplier);
            
            enhancedDamage *= damageMultiplier;
            
            // 特殊目标处理
            boolean isSpecialTarget = false;
            // Missiles get the raw product, dropping both the distance multiplier and the
            // base-damage floor. With a burst duration of 0 this yields 0, and the >0 check below
            // then applies nothing.
            if (target instanceof MissileAPI) {
                // 导弹使用不衰减的原始伤害
                enhancedDamage = weaponBaseDamage * burstDuration * (energyMult + beamMult);
                isSpecialTarget = true;
                Global.getLogger(this.getClass()).info("检测到导弹目标，使用不衰减伤害");
            } else if (target instanceof ShipAPI) {
                ShipAPI targetShip = (ShipAPI) target;
                // Fighters are handled like missiles. Non-fighter ships keep the floored,
                // distance-scaled value.
                if (targetShip.isFighter()) {
                    // 战机使用不衰减的原始伤害
                    enhancedDamage = weaponBaseDamage * burstDuration * (energyMult + beamMult);
                    isSpecialTarget = true;
                    Global.getLogger(this.getClass()).info("检测到战机目标，使用不衰减伤害");
                }
            }
            
            Global.getLogger(this.getClass()).info("最终伤害计算: enhancedDamage=" + enhancedDamage + ", isSpecialTarget=" + isSpecialTarget);
            
            // 直接应用伤害
            if (enhancedDamage > 0) {
                CombatEngineAPI engine = Global.getCombatEngine();
                // The engine is looked up at hit time, and no damage is dealt when it is null.
                if (engine != null) {
                    // 硬通量判定
                    boolean softFlux = true;
                    // 检查武器是否有强制硬通量标志
                    if (weapon.getDamage().isForceHardFlux() || 
                        weapon.getShip().getVariant().getHullMods().contains("high_scatter_amp")) {
                        // Flux becomes hard when the weapon's damage forces hard flux or when the
                        // firing ship's variant lists the hull mod id high_scatter_amp.
                        softFlux = false;
                    }
                    
                    // The EMP amount equals the damage and shields are not bypassed. The firing
                    // ship is the source, and the flux type comes from the softFlux decision
                    // above.
                    engine.applyDamage(
                        target, 
                        point, 
                        enhancedDamage,
                        weapon.getDamageType(), 
                        enhancedDamage, // EMP等于伤害
                        false, // 不破盾
                        softFlux, 
                        weapon.getShip()
                    );
                    
                    Global.getLogger(this.getClass()).info("直接应用伤害: " + enhancedDamage + ", softFlux=" + softFlux);
                } else {
                    Global.getLogger(this.getClass()).warn("CombatEngine为null，无法应用伤害");
                }
            } else {
                Global.getLogger(this.getClass()).warn("计算出的伤害为0或负数，跳过应用");
            }
        }
        
        /**
         * 添加高级光剑击中视觉效果
         */
        private void addBladeHitEffects(BeamAPI beam, CombatEntityAPI target, Vector2f point) {
            CombatEngineAPI engine = Global.getCombatEngine();
            if (engine != null) {
                // 添加紫色击中粒子
                for (int i = 0; i < 3; i++) {
                    // Each of the three particles gets a random velocity of up to 150 within a
                    // 90-degree cone centred on the weapon's current facing.
                    Vector2f vel = new Vector2f();
                    float angle = beam.getWeapon().getCurrAngle();
                    MathUtils.getRandomPointInCone(vel, 150f, angle - 45f, angle + 45f);
                    // Adding the firing ship's velocity makes the particles drift along with the
                    // ship rather than lag behind it.
                    Vector2f.add(vel, beam.getWeapon().getShip().getVelocity(), vel);
                    engine.addHitParticle(
                        point, // 位置
                        vel, // 速度
                        MathUtils.getRandomNumberInRange(4, 8), // 大小
                        1.2f, // 亮度
                        MathUtils.getRandomNumberInRange(0.2f, 0.4f), // 持续时间
                        new Color(169, 147, 182, 255) // 紫色
                    );
                }
            }
        }
        
        /**
         * 定期清理过期的光束追踪数据
         */
        public void advance(float amount) {
            // The interval advances every frame, but the sweep runs only when it elapses.
            cleanupInterval.advance(amount);
            if (cleanupInterval.intervalElapsed()) {
                // 清理不活跃的光束追踪器
                Iterator<Map.Entry<BeamAPI, BladeBeamTracker>> iterator = beamTrackers.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<BeamAPI, BladeBeamTracker> entry = iterator.next();
                    BeamAPI beam = entry.getKey();
                    
                    // 如果光束不再活跃或武器停止开火，清理追踪器
                    if (beam.getWeapon() == null || !beam.getWeapon().isFiring() || 
                        beam.getBrightness() <= 0.1f) {
                        // A tracker is dropped if the beam has no weapon, its weapon is not
                        // firing, or its brightness is 0.1 or less. Its hit set is discarded with
                        // it.
                        iterator.remove();
                    } else {
                        // Trackers of beams that are still active are kept, and their hit sets
                        // stay intact.
                        entry.getValue().cleanup();
                    }
                }
            }
        }
    }
    
    /**
     * 光束追踪器，用于跟踪每束光束命中的目标
     */
    public static class BladeBeamTracker {
        /**
         * Targets are compared with the entities' equals and hashCode. Nothing is removed from
         * this set except by reset.
         */
        private Set<CombatEntityAPI> hitTargets = new HashSet<>();
        private float lastCleanupTime = 0f;
        
        public boolean hasHitTarget(CombatEntityAPI target) {
            return hitTargets.contains(target);
        }
        
        public void addHitTarget(CombatEntityAPI target) {
            hitTargets.add(target);
        }
        
        public void cleanup() {
            // 目前不做任何处理
        }
        
        /**
         * Clears every recorded target, so the beam could hit each of them again.
         */
        public void reset() {
            hitTargets.clear();
        }
    }
}
