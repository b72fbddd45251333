/*
 * Decides each frame whether to switch the missile jammer system on or off by scoring the tactical
 * situation around the ship. advance sums four bonuses into a weight: enemy capitals near the
 * ship, a large group of friendly frigates with enemies present, incoming missile danger, and
 * recent damage taken while no enemy was close. A damage listener registered in init sets the
 * shared timestamp that the last bonus reads. The weight is compared with one threshold in both
 * directions, so the same value that turns the system on also turns it off once the situation
 * eases.
 */
package data.shipsystems.scripts.ai;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamageAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipSystemAIScript;
import com.fs.starfarer.api.combat.ShipSystemAPI;
import com.fs.starfarer.api.combat.ShipwideAIFlags;
import com.fs.starfarer.api.combat.listeners.DamageTakenModifier;
import com.fs.starfarer.api.util.Misc;

import java.util.List;

import org.lwjgl.util.vector.Vector2f;

public class Moci_MissileJammerSystemAI implements ShipSystemAIScript {

    private ShipAPI ship;
    private ShipSystemAPI system;
    private ShipwideAIFlags flags;
    private CombatEngineAPI engine;

    /**
     * Used both to start and to stop the system, so a weight hovering near 0.7 can switch it on
     * and off on successive frames.
     */
    private static final float ACTIVATION_THRESHOLD = 0.7f;
    private static final float DETECTION_RANGE = 3300f;
    private static final float UNDER_ATTACK_RANGE = 1800f;
    /**
     * Holds combat elapsed seconds from the engine clock, written by the damage listener and read
     * by calculateUnderAttackWeight; its starting value of 0 means the remote-attack bonus also
     * applies while total elapsed time is 10 seconds or less.
     */
    private float lastRemoteAttackTime = 0f;
    private static final float REMOTE_ATTACK_DURATION = 10f;
    private DamageTracker damageTracker;

    @Override
    public void init(ShipAPI ship, ShipSystemAPI system, ShipwideAIFlags flags, CombatEngineAPI engine) {
        this.ship = ship;
        this.system = system;
        this.flags = flags;
        this.engine = engine;

        // 初始化伤害监听器
        this.damageTracker = new DamageTracker(this);
        // Registering the listener on the ship is what feeds onRemoteAttack; without it the
        // remote-attack bonus could only come from the first 10 seconds of combat.
        ship.addListener(damageTracker);
    }

    @Override
    public void advance(float amount, Vector2f missileDangerDir, Vector2f collisionDangerDir, ShipAPI target) {
        // 计算激活权重
        float weight = calculateActivationWeight(missileDangerDir, collisionDangerDir, target);

        // 激活逻辑
        if (!system.isActive() && system.getCooldownRemaining() == 0) {
            // Activation happens only when the system is idle with zero cooldown left; e.g. a lone
            // enemy capital (0.7) is enough by itself.
            if (weight >= ACTIVATION_THRESHOLD) {
                ship.useSystem();
            }
        }
        // 中断逻辑
        else if (system.isActive() && weight < ACTIVATION_THRESHOLD) {
            ship.useSystem(); // 再次使用以中断
        }
    }

    /**
     * Bonuses are simply added and not capped, e.g. three enemy capitals (0.8) plus missile danger
     * (0.2) gives 1.0.
     */
    private float calculateActivationWeight(Vector2f missileDangerDir, Vector2f collisionDangerDir, ShipAPI target) {
        float weight = 0f;

        // 敌方主力舰逻辑
        weight += calculateEnemyCapitalWeight();

        // 友方护卫舰逻辑
        weight += calculateFriendlyFrigateWeight();

        // 本舰正在受到导弹威胁
        if (missileDangerDir != null) {
            weight += 0.2f;
        }

        // 受远程攻击时间加成
        weight += calculateUnderAttackWeight();
        return weight;
    }

    private float calculateEnemyCapitalWeight() {
        List<ShipAPI> nearbyShips = engine.getShips();
        int enemyCapitalCount = 0;
        int totalEnemyCount = 0;

        for (ShipAPI nearbyShip : nearbyShips) {
            if (nearbyShip.getOwner() != ship.getOwner() &&
                    !nearbyShip.isHulk()) {

                float distance = Misc.getDistance(ship.getLocation(),
                        nearbyShip.getLocation());
                if (distance <= DETECTION_RANGE) {
                    totalEnemyCount++;
                    if (nearbyShip.getHullSize() == ShipAPI.HullSize.CAPITAL_SHIP) {
                        enemyCapitalCount++;
                    }
                }
            }
        }

        // 只有主力舰逻辑
        if (totalEnemyCount == 1 && enemyCapitalCount == 1) {
            return 0.7f;
        }
        // 主力舰数量大于1
        else if (enemyCapitalCount > 1) {
            // Two capitals give 0.4, three give 0.6, each further capital adds 0.2 regardless of
            // smaller enemy ships present.
            return 0.4f + (enemyCapitalCount - 1) * 0.2f;
        }
        return 0f;
    }

    private float calculateFriendlyFrigateWeight() {
        List<ShipAPI> nearbyShips = engine.getShips();
        int friendlyFrigateCount = 0;
        boolean hasEnemyNearby = false;

        for (ShipAPI nearbyShip : nearbyShips) {
            float distance = Misc.getDistance(ship.getLocation(),
                    nearbyShip.getLocation());
            // The own ship is also in the list at distance 0, so if it is a frigate it counts
            // towards the friendly frigate total.
            if (distance <= DETECTION_RANGE && !nearbyShip.isHulk()) {
                if (nearbyShip.getOwner() == ship.getOwner()) {
                    if (nearbyShip.getHullSize() == ShipAPI.HullSize.FRIGATE) {
                        friendlyFrigateCount++;
                    }
                } else {
                    hasEnemyNearby = true;
                }
            }
        }

        // 友方护卫舰数量超过3且附近有敌人
        if (friendlyFrigateCount > 3 && hasEnemyNearby) {
            // Needs at least four frigates; e.g. five frigates give 0.3 + 2 × 0.1 = 0.5, which
            // still needs another bonus to reach 0.7.
            return 0.3f + (friendlyFrigateCount - 3) * 0.1f;
        }
        return 0f;
    }

    public void onRemoteAttack() {
        lastRemoteAttackTime = engine.getTotalElapsedTime(false);
    }

    /**
     * Returns true only when no living enemy ship is within 1800 units, so damage taken then is
     * treated as coming from long range.
     */
    private boolean isRemoteAttack() {
        // 只检查UNDER_ATTACK_RANGE范围内的敌人
        List<ShipAPI> nearbyShips = engine.getShips();
        for (ShipAPI nearbyShip : nearbyShips) {
            if (nearbyShip.getOwner() != ship.getOwner() && !nearbyShip.isHulk()) {
                float distance = Misc.getDistance(ship.getLocation(), nearbyShip.getLocation());
                if (distance <= UNDER_ATTACK_RANGE) {
                    return false; // 射程内有敌人，不符合“远程攻击”条件
                }
            }
        }
        // 如果没有敌人在射程内，但确实受到了伤害，则认为来自远程攻击
        return true;
    }

    private static class DamageTracker implements DamageTakenModifier {
        private final Moci_MissileJammerSystemAI ai;

        public DamageTracker(Moci_MissileJammerSystemAI ai) {
            this.ai = ai;
        }

        /**
         * Runs on every incoming hit and scans all ships through isRemoteAttack; returning null
         * with the damage untouched means it only records the time.
         */
        @Override
        public String modifyDamageTaken(Object param, CombatEntityAPI target,
                                        DamageAPI damage, Vector2f point, boolean shieldHit) {
            // 只在真正受到伤害时调用
            if (ai.isRemoteAttack()) {
                ai.onRemoteAttack();
            }
            return null;
        }
    }

    private float calculateUnderAttackWeight() {
        float currentTime = engine.getTotalElapsedTime(false);

        // 检查是否在远程攻击持续时间内
        boolean inRemoteAttackDuration = (currentTime - lastRemoteAttackTime <= REMOTE_ATTACK_DURATION);
        // The 0.3 bonus lasts 10 seconds after the last qualifying hit, and each new qualifying
        // hit restarts that window.
        if (inRemoteAttackDuration) {
            return 0.3f; // 在远程攻击持续时间内提升权重
        }

        return 0f;
    }

}
