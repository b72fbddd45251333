/*
 * Adds splash to shots that hit shields, or that hit farther than the weapon's range from the
 * firing ship. For a ship or missile target, the projectile's damage is applied again as
 * fragmentation at the hit point, with an explosion, a nebula puff and a sound. The same base
 * damage then splashes onto every other non-hulk ship and every other missile near the point.
 * Splash is full within 50 units of each entity's centre and falls linearly to zero at 75. Shots
 * that hit hull within range get no extra effect.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.OnHitEffectPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.listeners.ApplyDamageResultAPI;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;

import org.lwjgl.util.vector.Vector2f;

/**
 * 乌托邦重型火神炮的OnHit效果，实现AoE伤害
 * 当弹丸命中护盾后或超过武器射程后会造成范围爆炸伤害
 */
public class Moci_heavry_vulcan_OnHitEffect implements OnHitEffectPlugin {

    /**
     * Example with 50 and 75: an entity centre 60 units away takes 1 - 10/25 = 0.6 of the damage.
     */
    private static final float FULL_DAMAGE_RADIUS = 50f; // 全额伤害范围（单位）
    private static final float FALLOFF_RADIUS = 75f; // 伤害衰减范围（从全额到0）    
    private static final float DAMAGE_MULTIPLIER = 1f; // 溅射伤害的倍率，1f是全额伤害
    private static final Color EXPLOSION_COLOR = new Color(255, 100, 50, 255); // 爆炸视觉效果颜色
    private static final float EXPLOSION_DURATION = 0.5f; // 爆炸效果持续时间
    private static final float EXPLOSION_SIZE = 100f; // 爆炸效果大小
    private static final String SOUND_ID = "hit_heavy"; // 使用命中音效

    @Override
    public void onHit(DamagingProjectileAPI projectile, CombatEntityAPI target, Vector2f point, boolean shieldHit, ApplyDamageResultAPI damageResult, CombatEngineAPI engine) {
        // 检查是否击中护盾或超过射程
        boolean outOfRange = false;
        if (projectile.getWeapon() != null) {
            float range = projectile.getWeapon().getRange();
            // Measured from the firing ship's current position, so movement since firing shifts
            // the check. This needs a non-null source whenever the weapon is present.
            float distance = Misc.getDistance(projectile.getSource().getLocation(), point);
            outOfRange = distance > range;
        }

        // 只有在击中护盾或超过射程时才触发AoE效果
        if (shieldHit || outOfRange) {
            // Other target kinds get no extra effect, even on a shield or out-of-range hit.
            if (target instanceof ShipAPI || target instanceof MissileAPI) {
                // 获取原始弹丸伤害
                float damage = projectile.getDamageAmount();

                // 对目标造成直接伤害
                engine.applyDamage(target, point, damage, 
                    DamageType.FRAGMENTATION, 0f, false, false, projectile.getSource());

                // 创建爆炸视觉效果
                engine.spawnExplosion(point, new Vector2f(), EXPLOSION_COLOR, EXPLOSION_SIZE, EXPLOSION_DURATION);
                engine.addNebulaParticle(point, new Vector2f(), 50f, 2f, 0.1f, 0f, 1f, EXPLOSION_COLOR);

                // 播放爆炸声音效果
		Global.getSoundPlayer().playSound("hit_heavy", 1f, 1f, point, new Vector2f());
		

                // 对周围舰船造成溅射伤害
                for (ShipAPI ship : engine.getShips()) {
                    // There is no side check, so ships of any side take splash, including the
                    // firing ship if it is close enough.
                    if (ship.isHulk() || ship == target) continue;
                    float dist = Misc.getDistance(point, ship.getLocation());
                    if (dist < FALLOFF_RADIUS) {
                        float damageMult = 1f;
                        if (dist > FULL_DAMAGE_RADIUS) {
                            // Example: a 100-damage shot at 60 units applies 60 at the ship's
                            // centre.
                            damageMult *= 1f - (dist - FULL_DAMAGE_RADIUS) / (FALLOFF_RADIUS - FULL_DAMAGE_RADIUS);
                        }                        engine.applyDamage(ship, ship.getLocation(), damage * damageMult * DAMAGE_MULTIPLIER, 
                            DamageType.FRAGMENTATION, 0f, false, false, projectile.getSource());
                    }
                }

                // 对周围导弹造成伤害
                for (MissileAPI missile : engine.getMissiles()) {
                    // Missiles have no hulk check; every missile except the target, friendly or
                    // not, can be hit.
                    if (missile == target) continue;
                    float dist = Misc.getDistance(point, missile.getLocation());
                    if (dist < FALLOFF_RADIUS) {
                        float damageMult = 1f;
                        if (dist > FULL_DAMAGE_RADIUS) {
                            damageMult *= 1f - (dist - FULL_DAMAGE_RADIUS) / (FALLOFF_RADIUS - FULL_DAMAGE_RADIUS);
                        }                        engine.applyDamage(missile, missile.getLocation(), damage * damageMult * DAMAGE_MULTIPLIER,
                            DamageType.FRAGMENTATION, 0f, false, false, projectile.getSource());
                    }
                }
            }
        }
    }
}
