/*
 * Every-frame weapon effect that registers one layered rendering plugin on its first frame, and
 * that plugin drives the whole dash. While the weapon fires with no cooldown and nothing
 * interrupting, the ship loses collision and venting, gains a large speed and acceleration bonus,
 * and is forced forward. It also fades out with the charge level, stops a second weapon from
 * firing, and records the position of the nearest enemy it brushes. When firing ends, a damaging
 * explosion spawns at each recorded position and an arc visual links the dash start to the current
 * position. The ship's collision, stats and speed are then restored. Overload, venting, weapon or
 * engine disablement, or phasing cancel a dash without any explosions.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.BaseCombatLayeredRenderingPlugin;
import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEngineLayers;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipCommand;
import com.fs.starfarer.api.combat.ViewportAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.graphics.SpriteAPI;
import com.fs.starfarer.api.loading.DamagingExplosionSpec;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;
import java.util.HashSet;
import java.util.Set;

import org.lazywizard.lazylib.combat.AIUtils;
import org.lwjgl.util.vector.Vector2f;

public class Moci_Weapon1Effect implements EveryFrameWeaponEffectPlugin {

    /**
     * Ensures only one rendering plugin is added per effect instance.
     */
    private boolean init = false;
    /**
     * Weapons on the same ship with this ID are kept from firing on every dash frame.
     */
    private static final String OTHER_WEAPON_ID = "Moci_Weapon2"; // 其他武器的ID

    @Override
    public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
        // 仅在初始化时执行
        if (!init) {
            init = true;

            // 将渲染插件添加到战斗引擎
            Global.getCombatEngine().addLayeredRenderingPlugin(new listener(weapon));
        }
    }

    private static class listener extends BaseCombatLayeredRenderingPlugin {
        final ShipAPI ship;
        final WeaponAPI weapon;
        /**
         * Extra alpha multiplier applied to the ship each frame; 1 is fully visible.
         */
        float alpha = 1f;
        /**
         * Snapshots of enemy positions taken when they are brushed during a dash; the explosions
         * go off here, not at the enemies' later positions.
         */
        Set<Vector2f> mineLoc = new HashSet<>();
        /**
         * Enemies already recorded during this dash, so each one adds at most one explosion point.
         */
        Set<ShipAPI> targets = new HashSet<>();
        /**
         * Origin of the arc visual: the ship's position when the plugin is created, then reset
         * during early charge.
         */
        Vector2f startPos = null;
        /**
         * True from the first dash frame until restoration; it gates both interruption and the
         * end-of-dash explosions.
         */
        boolean isWeaponActive = false;
        
        // 武器ID常量
        private static final String WEAPON_ID = "Moci_Weapon1";  

        private SpriteAPI sprite;

        private listener(WeaponAPI weapon) {
            this.ship = weapon.getShip();
            this.weapon = weapon;
            this.layer = CombatEngineLayers.ABOVE_SHIPS_LAYER;
            sprite = Global.getSettings().getSprite("fx", "Moci_engine_partical");
            // Copied so that later ship movement does not change it.
            this.startPos = new Vector2f(ship.getLocation());
        }

        @Override
        public float getRenderRadius() {
            // The unbounded radius keeps the markers rendering at any camera distance.
            return Float.MAX_VALUE;
        }


        @Override
        public void advance(float amount) {
            CombatEngineAPI engine = Global.getCombatEngine();
            if (engine == null) return;
            
            if (engine.isPaused()) return;

            // 船只已死亡，清理状态
            if (!ship.isAlive()) {
                // Collision and stat changes are undone before the plugin expires, so a dead ship
                // is not left modified.
                if (isWeaponActive) {
                    restoreShipState();
                }
                // Reported through isExpired(), which the engine checks on layered rendering
                // plugins.
                isExpired = true;
                return;
            }

            // 检查是否需要中断武器
            boolean shouldInterrupt = false;
            // The checks run while a dash is active or the weapon is firing. If an interruption
            // comes before activation, shouldInterrupt still keeps the dash branch below from
            // starting.
            if (isWeaponActive || weapon.isFiring()) {
                // 超载状态检查
                if (ship.getFluxTracker().isOverloaded()) {
                    shouldInterrupt = true;
                }
                // 通风状态检查
                else if (ship.getFluxTracker().isVenting()) {
                    shouldInterrupt = true;
                }
                // 武器禁用状态检查
                else if (weapon.isDisabled() || weapon.isPermanentlyDisabled()) {
                    shouldInterrupt = true;
                }
                // 引擎禁用状态检查
                else if (ship.getEngineController().isDisabled()) {
                    shouldInterrupt = true;
                }
                // 相位状态检查
                else if (ship.isPhased()) {
                    shouldInterrupt = true;
                }
                
                // Cancelling discards the recorded positions without any explosion.
                if (shouldInterrupt && isWeaponActive) {
                    // 中断武器，完全重置所有状态
                    restoreShipState();
                    isWeaponActive = false;
                    
                    // 清除所有修改器，防止累计
                    ship.getMutableStats().getMaxSpeed().unmodify(WEAPON_ID);
                    ship.getMutableStats().getAcceleration().unmodify(WEAPON_ID);
                    
                    // 清空相关状态
                    if (!mineLoc.isEmpty()) {
                        mineLoc.clear();
                        targets.clear();
                    }
                    
                    // 重置渲染效果
                    alpha = 1f;
                    ship.setExtraAlphaMult2(alpha);
                    ship.setApplyExtraAlphaToEngines(true);
                    
                    // Returns early so this frame neither reactivates the dash nor changes alpha
                    // again.
                    return;
                }
            }

            //更新起始位置
            if (weapon.isFiring() && weapon.getChargeLevel() < 0.1f) {
                // While charge level is under 0.1 the start point follows the ship, so the arc
                // begins where the dash actually got under way.
                startPos.set(ship.getLocation());
            }
            
            float targetAlpha = 1f; // 默认目标透明度
            
            // 武器正在开火，更新船只状态
            if (weapon.isFiring() && weapon.getCooldownRemaining() == 0f && !shouldInterrupt) {
                // 首次进入激活状态
                if (!isWeaponActive) {
                    // The dash runs only while the weapon is firing, off cooldown and
                    // uninterrupted; the collision and vent changes are set once on entry.
                    isWeaponActive = true;
                    
                    // 禁用碰撞和排幅，进入扭曲状态
                    ship.setCollisionClass(CollisionClass.NONE);
                    ship.getMutableStats().getVentRateMult().modifyMult(WEAPON_ID, 0f);
                }

                // 强制禁用另一个武器的射击
                for (WeaponAPI w : weapon.getShip().getAllWeapons()) {
                    if (w.getId().equals(OTHER_WEAPON_ID)) {
                        // Has to be set again each frame because it only lasts one frame.
                        w.setForceNoFireOneFrame(true);
                    }
                }
                
                // 应用高速加速度
                ship.getMutableStats().getMaxSpeed().modifyFlat(WEAPON_ID, 600f);
                // The flat bonuses are set every frame under the same key, so they replace each
                // other rather than stack.
                ship.getMutableStats().getAcceleration().modifyFlat(WEAPON_ID, 3000f);
                
                // 强制向前加速
                ship.blockCommandForOneFrame(ShipCommand.ACCELERATE_BACKWARDS);
                ship.blockCommandForOneFrame(ShipCommand.DECELERATE);
                // Backward thrust and deceleration are blocked and forward thrust is issued, so
                // the dash only goes forward.
                ship.giveCommand(ShipCommand.ACCELERATE, null, 0);
                // Fades with charge, with a floor of 0.25: charge 0.5 gives 0.5, and charge 0.9
                // gives 0.25.
                targetAlpha = Math.max(0.25f, 1f - weapon.getChargeLevel());
                
                // 获取最近敌人并保存位置
                ShipAPI nearest = AIUtils.getNearestEnemy(ship);
                // Only the single nearest enemy is tested each frame.
                if (nearest != null && !targets.contains(nearest)) {
                    // 检查碰撞范围
                    float rangeSQ = ship.getCollisionRadius() + nearest.getCollisionRadius();
                    // The squared sum of collision radii is compared with the squared distance,
                    // which avoids a square root; radii 100 and 80 give 32400.
                    rangeSQ *= rangeSQ;
                    if (Misc.getDistanceSq(nearest.getLocation(), ship.getLocation()) < rangeSQ) {
                        mineLoc.add(new Vector2f(nearest.getLocation()));
                        targets.add(nearest);
                    }
                }
            } 
            // 武器未激活或刚刚结束激活
            else {
                targetAlpha = 1f;
                
                // 激活结束时在标记位置结算爆炸
                if (isWeaponActive && !mineLoc.isEmpty()) {
                    // Damage is the larger of base damage and base damage × burst duration ×
                    // (energy multiplier + beam percent bonus / 100). For example, base 500, burst
                    // 2, energy 1.0 and beam +10% give 500 × 2 × 1.1 = 1100.
                    float dmg = Math.max(weapon.getDamage().getDamage(), weapon.getDamage().getDamage() * weapon.getSpec().getBurstDuration() * (weapon.getShip().getMutableStats().getEnergyWeaponDamageMult().computeMultMod()+ weapon.getShip().getMutableStats().getBeamWeaponDamageMult().getPercentMod() / 100F));
                    
                    // A visual arc only, from the dash start to the current position.
                    engine.spawnEmpArcVisual(startPos, ship, ship.getLocation(), ship, 
                            45f, new Color(100, 100, 255, 255), new Color(255, 255, 255, 255));
                    
                    // 在标记位置生成爆炸
                    for (Vector2f loc : mineLoc) {
                        // Each explosion has radius 200 and core 100, with max damage dmg and
                        // minimum damage half of that.
                        DamagingExplosionSpec spec = new DamagingExplosionSpec(
                                0.1f, 200f, 100f, dmg, dmg * 0.5f,
                                CollisionClass.MISSILE_FF,
                                CollisionClass.MISSILE_FF, 10f, 15f, 1.5f, 30,
                                new Color(26, 125, 255, 255), new Color(138, 209, 255, 255));
                        engine.spawnDamagingExplosion(spec, ship, loc);
                        
                        // 播放音效
                        Global.getSoundPlayer().playSound("Moci_Light_1", 1f, 1f, loc, new Vector2f());
                    }
                    
                    // 清空临时数据
                    mineLoc.clear();
                    // Cleared so the next dash starts with no marks.
                    targets.clear();
                }
                
                // 恢复船只正常状态
                if (isWeaponActive) {
                    restoreShipState();
                    isWeaponActive = false;
                    
                    // 移除高速加速度
                    ship.getMutableStats().getMaxSpeed().unmodify(WEAPON_ID);
                    ship.getMutableStats().getAcceleration().unmodify(WEAPON_ID);
                    
                    // 恢复最大速度
                    float defaultMaxSpeed = ship.getMaxSpeed();
                    // With the bonus removed, getMaxSpeed returns the normal limit; a faster
                    // velocity is rescaled to it and keeps its direction, so 900 becomes 300.
                    if (ship.getVelocity().length() > defaultMaxSpeed) {
                        Vector2f velocity = ship.getVelocity();
                        velocity.normalise();
                        velocity.scale(defaultMaxSpeed);
                        ship.getVelocity().set(velocity);
                    }
                }
            }
            
            // 平滑过渡透明度
            if (targetAlpha < 1f) {
                // Lower target alphas are reached at once; higher ones are approached at 1 alpha
                // per second of frame time.
                if (alpha >= targetAlpha) {
                    alpha = targetAlpha;
                } else {
                    // 使用固定的淡入速度
                    alpha = Math.min(1f, alpha + amount);
                }
            } else {
                // 完全恢复正常透明度时，立即设置为1
                alpha = 1f;
            }
            
            // 始终设置透明度
            ship.setExtraAlphaMult2(alpha);
            // Applied every frame, so the ship's alpha always matches the field.
            ship.setApplyExtraAlphaToEngines(true);
        }
        
        // 恢复船只状态
        private void restoreShipState() {
            // Shared by interruption, the normal end of a dash and ship death.
            ship.setCollisionClass(CollisionClass.SHIP);
            ship.getMutableStats().getVentRateMult().unmodify(WEAPON_ID);
            
            // 恢复速度
            ship.getMutableStats().getMaxSpeed().unmodify(WEAPON_ID);
            ship.getMutableStats().getAcceleration().unmodify(WEAPON_ID);
            
            // 恢复最大速度
            float defaultMaxSpeed = ship.getMaxSpeed();
            if (ship.getVelocity().length() > defaultMaxSpeed) {
                Vector2f velocity = ship.getVelocity();
                velocity.normalise();
                velocity.scale(defaultMaxSpeed);
                ship.getVelocity().set(velocity);
            }
        }

        @Override
        public void render(CombatEngineLayers layer, ViewportAPI viewport) {

            if (Global.getCombatEngine().isPaused()) {
                return;
            }
            // 绘制所有标记位置的精灵
            if (!mineLoc.isEmpty()) {
                // Markers are drawn at each recorded position until the dash ends and they
                // explode, or until a cancellation clears them.
                for (Vector2f loc : mineLoc) {
                    sprite.renderAtCenter(loc.x, loc.y);
                }
            }
        }

        // 标志监听器是否过期
        private boolean isExpired = false;

        // 检查监听器是否过期
        public boolean isExpired() {
            return isExpired;
        }
    }
}
