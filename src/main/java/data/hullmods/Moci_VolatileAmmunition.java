/*
 * Doubles a ship's explosion damage and radius through two dynamic stat multipliers set before the
 * ship is built, and after creation attaches a listener that reacts to hits the ship takes. When a
 * non-shield hit of at least 500 damage lands and a random roll passes, the listener picks the
 * missile weapon mounted nearest the impact point. It then spawns a high-explosive damaging
 * explosion at that mount, sized from half the weapon's damage, and takes one round of ammo from
 * it. The listener's advance only detaches it once the ship is dead, and the description
 * parameters are fixed strings that match the constants.
 */
package data.hullmods;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamageAPI;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.combat.listeners.AdvanceableListener;
import com.fs.starfarer.api.combat.listeners.DamageTakenModifier;
import com.fs.starfarer.api.loading.DamagingExplosionSpec;
import com.fs.starfarer.api.loading.WeaponSpecAPI;

import java.awt.Color;
import java.util.List;
import java.util.Random;

import org.lazywizard.lazylib.MathUtils;
import org.lwjgl.util.vector.Vector2f;

/**
 * 挥发弹药船插
 * -爆炸伤害+100%
 * -爆炸范围+100%
 * -船体或装甲受到不低于500的伤害时，50%概率使最近的一门导弹武器爆炸，造成该武器50%威力的伤害
 */
public class Moci_VolatileAmmunition extends BaseHullMod {

    // 爆炸伤害 = base * mult，所以使用MULT系数而不是FLAT系数
    public static final float DAMAGE_MULT = 2F; // 倍率系数，2.0 = +100%
    public static final float RADIUS_MULT = 2F; // 倍率系数，2.0 = +100%
    /**
     * Compared against the raw damage of a single hit as the listener receives it, so a hit of
     * exactly 500 qualifies because only values below 500 are rejected.
     */
    private static final float DAMAGE_THRESHOLD = 500f;
    /**
     * Used as an upper bound on random.nextFloat(), which returns values in [0, 1), so rolls above
     * 0.5 are rejected and about half of the qualifying hits go on to an explosion.
     */
    private static final float EXPLOSION_CHANCE = 0.5f;

    @Override
    public void applyEffectsBeforeShipCreation(ShipAPI.HullSize hullSize, MutableShipStatsAPI stats, String id) {
        // Both multipliers are registered under the hullmod id, so with a base of 1 each stat ends
        // up at 2, double the normal explosion damage and radius.
        stats.getDynamic().getStat("explosion_damage_mult").modifyMult(id, DAMAGE_MULT);
        stats.getDynamic().getStat("explosion_radius_mult").modifyMult(id, RADIUS_MULT);
    }

    /**
     * Each ship created with this hullmod gets its own listener instance, which holds that ship
     * and its own random generator.
     */
    @Override
    public void applyEffectsAfterShipCreation(ShipAPI ship, String id) {
        // 添加受伤触发脚本
        ship.addListener(new VolatileAmmunitionScript(ship));
    }

    /**
     * 剧烈反应脚本
     * 受到伤害时触发导弹武器殉爆
     */
    public static class VolatileAmmunitionScript implements AdvanceableListener, DamageTakenModifier {

        private static final float MISSILE_EXPLOSION_DAMAGE_RATIO = 0.5f; // 导弹爆炸伤害为导弹原威力的50%
        /**
         * These bound the random core radius, and the spawned explosion's outer radius is 1.5
         * times that core, so it ranges from 75 to 225.
         */
        private static final float MIN_EXPLOSION_RADIUS = 50f;
        private static final float MAX_EXPLOSION_RADIUS = 150f;

        private final ShipAPI ship;
        /**
         * One generator per listener serves both the trigger roll and the radius roll, so a hit
         * that triggers an explosion draws two values from it.
         */
        private final Random random;

        public VolatileAmmunitionScript(ShipAPI ship) {
            this.ship = ship;
            this.random = new Random();
        }

        @Override
        public void advance(float amount) {
            // 安全检查 - 确保ship和相关数据有效
            if (ship == null) {
                return;
            }

            // 如果船只死亡，移除Listener
            if (!ship.isAlive()) {
                // Detaching stops hit handling for a destroyed ship, and modifyDamageTaken also
                // checks isAlive for any hit that arrives before this runs.
                ship.removeListener(this);
                return;
            }
        }

        // ==================== DamageTakenModifier 接口实现 ====================

        @Override
        public String modifyDamageTaken(Object param, CombatEntityAPI target, DamageAPI damage, Vector2f point,
                boolean shieldHit) {
            // 安全检查
            if (shieldHit || ship == null || !ship.isAlive()) {
                // Returning null leaves the hit unchanged, because this listener never alters the
                // damage itself and only reacts to it.
                return null;
            }

            // The threshold test uses the damage value carried by the DamageAPI for this hit.
            float damageAmount = damage.getDamage();

            // 检查伤害阈值 - 不满足500伤害无法触发爆炸
            if (damageAmount < DAMAGE_THRESHOLD) {
                return null;
            }

            // 50%概率触发
            if (random.nextFloat() > EXPLOSION_CHANCE) {
                return null;
            }

            // 查找并触发最近的导弹武器爆炸
            WeaponAPI closestMissileWeapon = findClosestMissileWeapon(point);
            // A ship with no missile weapons, or none that has a location, never explodes, and the
            // hit reports no modification.
            if (closestMissileWeapon == null) {
                return null;
            }

            triggerMissileExplosion(closestMissileWeapon);
            // The non-null id only signals that the listener acted, because the damage object
            // itself is left untouched.
            return "moci_volatile_ammunition"; // 返回修改器ID
        }

        /**
         * 查找最近的导弹武器
         */
        private WeaponAPI findClosestMissileWeapon(Vector2f damagePoint) {
            WeaponAPI closestWeapon = null;
            // Starting at Float.MAX_VALUE lets the first located missile weapon win at once, and
            // the strict less-than keeps the earlier weapon in the list when two distances tie.
            float closestDistance = Float.MAX_VALUE;

            List<WeaponAPI> weapons = ship.getAllWeapons();
            for (WeaponAPI weapon : weapons) {
                if (!isMissileWeapon(weapon)) {
                    continue;
                }

                if (weapon.getLocation() == null) {
                    continue; // 跳过没有位置的武器
                }

                float distance = MathUtils.getDistance(weapon.getLocation(), damagePoint);
                if (distance < closestDistance) {
                    closestDistance = distance;
                    closestWeapon = weapon;
                }
            }

            return closestWeapon;
        }

        /**
         * 检查是否为导弹武器
         */
        private boolean isMissileWeapon(WeaponAPI weapon) {
            // A weapon counts only when its spec type is MISSILE, so the slot it is mounted in
            // plays no part.
            if (weapon == null || weapon.getSpec() == null) {
                return false;
            }

            WeaponSpecAPI spec = weapon.getSpec();
            return spec.getType() == WeaponAPI.WeaponType.MISSILE;
        }

        /**
         * 触发导弹爆炸
         */
        private void triggerMissileExplosion(WeaponAPI weapon) {
            if (weapon == null || weapon.getLocation() == null) {
                return;
            }

            CombatEngineAPI engine = Global.getCombatEngine();
            if (engine == null) {
                return;
            }

            // 计算爆炸伤害 - 使用导弹原威力的50%
            float weaponDamage = calculateWeaponDamage(weapon);
            // For example, a weapon reporting 1000 damage gives a maxDamage of 500 and an edge
            // minDamage of 150, which is 0.3 times that value.
            float explosionDamage = weaponDamage * MISSILE_EXPLOSION_DAMAGE_RATIO;

            // 计算爆炸范围 - 在最小与最大范围之间随机
            float explosionRadius = MIN_EXPLOSION_RADIUS + (random.nextFloat() * (MAX_EXPLOSION_RADIUS - MIN_EXPLOSION_RADIUS));

            // The copy keeps the explosion point fixed even if the weapon's location vector
            // changes later. With a radius roll of 0.5 the core is 50 + 0.5 * 100 = 100 and the
            // outer radius is 150.
            Vector2f explosionLocation = new Vector2f(weapon.getLocation());

            // 创建爆炸效果 - 使用DamagingExplosionSpec构造函数
            DamagingExplosionSpec explosionSpec = new DamagingExplosionSpec(
                    0.5f, // duration
                    explosionRadius * 1.5f, // radius
                    explosionRadius, // coreRadius
                    explosionDamage, // maxDamage
                    explosionDamage * 0.3f, // minDamage
                    CollisionClass.PROJECTILE_FF, // collisionClass
                    CollisionClass.PROJECTILE_FF, // collisionClassByFighter
                    3.0f, // particleSizeMin
                    5.0f, // particleSizeRange
                    0.8f, // particleDuration
                    80, // particleCount
                    Color.ORANGE, // particleColor
                    new Color(255, 207, 121, 255) // explosionColor
            );
            // The explosion is spawned with this ship as its source, and it uses the PROJECTILE_FF
            // collision class set above.
            explosionSpec.setDamageType(DamageType.HIGH_EXPLOSIVE);
            explosionSpec.setUseDetailedExplosion(true);
            explosionSpec.setSoundSetId("explosion_ship");

            // 生成爆炸
            engine.spawnDamagingExplosion(explosionSpec, ship, explosionLocation);

            // 减少武器弹药
            reduceWeaponAmmo(weapon);
        }

        /**
         * 计算武器原始伤害
         */
        private float calculateWeaponDamage(WeaponAPI weapon) {
            if (weapon == null) {
                return 0f;
            }

            // 使用武器的实际伤害值 - 这才是导弹的基础威力
            if (weapon.getDamage() != null) {
                // The explosion is based on the per-shot damage from the weapon's DamageAPI, and
                // without one the fallback of 100 gives a 50-damage explosion.
                return weapon.getDamage().getDamage();
            }

            // 如果武器没有damage对象，返回默认值
            return 100f;
        }

        /**
         * 减少武器弹药
         */
        private void reduceWeaponAmmo(WeaponAPI weapon) {
            if (weapon == null) {
                return;
            }

            // The ammo count only drops when it is positive, so it never goes below zero, and
            // since this runs after the spawn a weapon with no ammo still explodes.
            int currentAmmo = weapon.getAmmo();
            if (currentAmmo > 0) {
                weapon.setAmmo(currentAmmo - 1);
            }
        }
    }

    @Override
    public String getDescriptionParam(int index, ShipAPI.HullSize hullSize) {
        // Indices 0 to 5 match the damage bonus, radius bonus, hit threshold, trigger chance,
        // damage ratio and core radius range, and any other index yields null.
        switch (index) {
            case 0:
                return "+100%";
            case 1:
                return "+100%";
            case 2:
                return "500";
            case 3:
                return "50%";
            case 4:
                return "50%";
            case 5:
                return "50-150";
        }
        return null;
    }
}
