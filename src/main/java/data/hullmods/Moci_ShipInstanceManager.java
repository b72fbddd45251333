/*
 * Assigns each captained ship a stable instance ID built from its captain's ID, its effective hull
 * ID and a running per-captain-per-hull number, and keeps lookups in both directions. Four static
 * concurrent maps hold the shared state: ship to instance, instance to ship, creation timestamps,
 * and next-index counters. generateInstanceId must run before getInstanceId or hasInstanceId can
 * return anything. Both cleanup methods remove the forward, reverse and timestamp entries but
 * never the counters, so a number once issued is not handed out again. getStatistics,
 * validateConsistency and resetAllInstances inspect or wipe these same maps.
 */
package data.hullmods;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.combat.ShipAPI;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 舰船实例管理器
 * 基于指挥官ID和舰体ID生成唯一实例ID
 */
public class Moci_ShipInstanceManager {

    // 舰船实例映射表：舰船ID -> 实例ID
    private static final Map<String, String> SHIP_INSTANCE_MAP = new ConcurrentHashMap<>();

    // 指挥官实例计数器：指挥官ID_舰体ID -> 下一个可用实例ID
    private static final Map<String, Integer> INSTANCE_COUNTER = new ConcurrentHashMap<>();

    // 反向映射表：实例ID -> 舰船ID (用于调试和清理)
    private static final Map<String, String> REVERSE_INSTANCE_MAP = new ConcurrentHashMap<>();

    // 实例生成时间戳：实例ID -> 生成时间 (用于过期清理)
    private static final Map<String, Long> INSTANCE_TIMESTAMPS = new ConcurrentHashMap<>();

    /**
     * 为舰船生成唯一实例ID
     * @param ship 目标舰船
     * @return 唯一实例ID，格式：指挥官ID_舰体ID_数值
     */
    public static String generateInstanceId(ShipAPI ship) {
        if (ship == null) {
            Global.getLogger(Moci_ShipInstanceManager.class)
                .warn("尝试为null舰船生成实例ID");
            return null;
        }

        // 获取指挥官信息
        PersonAPI captain = ship.getCaptain();
        // Ships with no captain, or a default one, get no ID and nothing is recorded, so a later
        // call can succeed once a real captain is assigned.
        if (captain == null || captain.isDefault()) {
            Global.getLogger(Moci_ShipInstanceManager.class)
                .debug("舰船无指挥官，跳过实例ID生成: " + ship.getName());
            return null;
        }

        String commanderId = captain.getId();
        String hullId = getEffectiveHullId(ship);
        String shipId = ship.getId();

        // 检查是否已经为该舰船生成过实例ID
        if (SHIP_INSTANCE_MAP.containsKey(shipId)) {
            String existingId = SHIP_INSTANCE_MAP.get(shipId);
            Global.getLogger(Moci_ShipInstanceManager.class)
                .debug("舰船已有实例ID: " + existingId);
            return existingId;
        }

        // 生成实例ID的键
        String counterKey = commanderId + "_" + hullId;

        // 获取下一个可用的实例编号
        Integer instanceIndex = INSTANCE_COUNTER.get(counterKey);
        if (instanceIndex == null) {
            instanceIndex = 0;
        }

        // 生成实例ID：指挥官ID_舰体ID_数值
        String instanceId = commanderId + "_" + hullId + "_" + instanceIndex;

        // 保存映射关系
        SHIP_INSTANCE_MAP.put(shipId, instanceId);
        REVERSE_INSTANCE_MAP.put(instanceId, shipId);
        INSTANCE_COUNTER.put(counterKey, instanceIndex + 1);
        INSTANCE_TIMESTAMPS.put(instanceId, System.currentTimeMillis());

        Global.getLogger(Moci_ShipInstanceManager.class)
            .info("生成舰船实例ID: " + instanceId + " (舰船: " + ship.getName() +
                  ", 指挥官: " + captain.getNameString() + ")");

        return instanceId;
    }

    /**
     * 获取舰船的实例ID
     * @param ship 目标舰船
     * @return 实例ID，如果不存在返回null
     */
    public static String getInstanceId(ShipAPI ship) {
        if (ship == null) {
            return null;
        }

        String shipId = ship.getId();
        return SHIP_INSTANCE_MAP.get(shipId);
    }

    /**
     * 检查舰船是否已有实例ID
     * @param ship 目标舰船
     * @return true如果已有实例ID
     */
    public static boolean hasInstanceId(ShipAPI ship) {
        return getInstanceId(ship) != null;
    }

    /**
     * 获取指挥官指定舰体的实例数量
     * @param commanderId 指挥官ID
     * @param hullId 舰体ID
     * @return 实例数量
     */
    public static int getInstanceCount(String commanderId, String hullId) {
        // Null inputs report zero instead of building a key that contains "null".
        if (commanderId == null || hullId == null) {
            return 0;
        }

        String counterKey = commanderId + "_" + hullId;
        Integer count = INSTANCE_COUNTER.get(counterKey);
        return count != null ? count : 0;
    }

    /**
     * 清理特定舰船的实例数据
     * @param ship 要清理的舰船
     * @return true如果清理成功
     */
    public static boolean cleanupShipInstance(ShipAPI ship) {
        if (ship == null) {
            return false;
        }

        String shipId = ship.getId();
        String instanceId = SHIP_INSTANCE_MAP.get(shipId);

        if (instanceId == null) {
            return false;
        }

        // 清理映射关系
        SHIP_INSTANCE_MAP.remove(shipId);
        REVERSE_INSTANCE_MAP.remove(instanceId);
        INSTANCE_TIMESTAMPS.remove(instanceId);

        Global.getLogger(Moci_ShipInstanceManager.class)
            .info("清理舰船实例数据: " + instanceId + " (舰船: " + ship.getName() + ")");

        return true;
    }

    /**
     * 清理过期的实例数据
     * @param maxAgeMs 最大保留时间（毫秒）
     * @return 清理的实例数量
     */
    public static int cleanupExpiredInstances(long maxAgeMs) {
        long currentTime = System.currentTimeMillis();
        int cleanedCount = 0;

        // 找出过期的实例
        Map<String, Long> expiredInstances = new HashMap<>();
        for (Map.Entry<String, Long> entry : INSTANCE_TIMESTAMPS.entrySet()) {
            // Strictly greater: an entry stamped at 1000 ms, checked at 6000 ms with maxAgeMs
            // 5000, has age 5000 and is kept.
            if ((currentTime - entry.getValue()) > maxAgeMs) {
                expiredInstances.put(entry.getKey(), entry.getValue());
            }
        }

        // 清理过期数据
        for (String instanceId : expiredInstances.keySet()) {
            // The reverse entry supplies the ship ID needed to drop the forward entry; without it
            // only the reverse and timestamp entries go.
            String shipId = REVERSE_INSTANCE_MAP.get(instanceId);
            if (shipId != null) {
                SHIP_INSTANCE_MAP.remove(shipId);
            }
            REVERSE_INSTANCE_MAP.remove(instanceId);
            INSTANCE_TIMESTAMPS.remove(instanceId);
            cleanedCount++;
        }

        if (cleanedCount > 0) {
            Global.getLogger(Moci_ShipInstanceManager.class)
                .info("清理过期实例数据: " + cleanedCount + " 个实例");
        }

        return cleanedCount;
    }

    /**
     * 获取舰船的有效舰体ID（考虑D插兼容）
     * @param ship 目标舰船
     * @return 有效的舰体ID
     */
    private static String getEffectiveHullId(ShipAPI ship) {
        if (ship == null || ship.getHullSpec() == null) {
            return "unknown";
        }

        // 优先使用D插的父舰体ID
        String hullId = ship.getHullSpec().getDParentHullId();
        if (hullId == null || hullId.isEmpty()) {
            hullId = ship.getHullSpec().getHullId();
        }

        // Ships with no usable hull ID all share the "unknown" counter.
        return hullId != null ? hullId : "unknown";
    }

    /**
     * 获取统计信息（调试用）
     * @return 统计信息字符串
     */
    public static String getStatistics() {
        StringBuilder stats = new StringBuilder();
        stats.append("=== 舰船实例管理器统计 ===\n");
        // The active count is the forward map's size; counter values are totals ever issued and
        // can exceed it after cleanup.
        stats.append("活跃实例数量: ").append(SHIP_INSTANCE_MAP.size()).append("\n");
        stats.append("指挥官计数器: ").append(INSTANCE_COUNTER.size()).append("\n");
        stats.append("时间戳记录: ").append(INSTANCE_TIMESTAMPS.size()).append("\n");

        if (!INSTANCE_COUNTER.isEmpty()) {
            stats.append("指挥官实例分布:\n");
            for (Map.Entry<String, Integer> entry : INSTANCE_COUNTER.entrySet()) {
                stats.append("  ").append(entry.getKey()).append(": ").append(entry.getValue()).append("\n");
            }
        }

        return stats.toString();
    }

    /**
     * 重置所有数据（仅用于测试）
     */
    public static void resetAllInstances() {
        SHIP_INSTANCE_MAP.clear();
        INSTANCE_COUNTER.clear();
        REVERSE_INSTANCE_MAP.clear();
        INSTANCE_TIMESTAMPS.clear();

        Global.getLogger(Moci_ShipInstanceManager.class)
            .warn("重置所有舰船实例数据 - 仅用于测试目的");
    }

    /**
     * 验证数据一致性
     * @return true如果数据一致
     */
    public static boolean validateConsistency() {
        boolean isConsistent = true;

        // 检查正向映射和反向映射的一致性
        for (Map.Entry<String, String> entry : SHIP_INSTANCE_MAP.entrySet()) {
            String shipId = entry.getKey();
            String instanceId = entry.getValue();

            if (!shipId.equals(REVERSE_INSTANCE_MAP.get(instanceId))) {
                Global.getLogger(Moci_ShipInstanceManager.class)
                    .error("映射不一致: " + shipId + " -> " + instanceId);
                isConsistent = false;
            }
        }

        // 检查时间戳记录的完整性
        for (String instanceId : REVERSE_INSTANCE_MAP.keySet()) {
            if (!INSTANCE_TIMESTAMPS.containsKey(instanceId)) {
                Global.getLogger(Moci_ShipInstanceManager.class)
                    .warn("缺少时间戳记录: " + instanceId);
            }
        }

        return isConsistent;
    }
}
