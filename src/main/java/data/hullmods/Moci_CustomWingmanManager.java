/*
 * Lets each of a commander's squad slots hold one frigate chosen by the player. assignCustomShip
 * checks the chosen fleet member against the commander's own ship and puts back any ship already
 * held for that slot. It then records hull id, variant id, variant object, name and a supply-based
 * point value under per-slot keys, adds the Moci_ZeroCrew permanent mod, and moves the fleet
 * member itself out of the player fleet into the sector's persistent data. resetToDefault and
 * cleanupCustomShipConfigs undo this slot by slot, and emergencyCleanupAllStoredShips scans every
 * key with the removed-ship prefix to put held ships back. All state lives in that shared
 * persistent map, keyed by commander id and pilot index, so the class keeps no fields of its own
 * and every getter reads the map directly.
 */
package data.hullmods;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipVariantAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.fleet.FleetMemberType;
import com.fs.starfarer.api.loading.VariantSource;
import com.fs.starfarer.api.util.Misc;

import java.util.ArrayList;
import java.util.List;

/**
 * 机师自定义僚机舰船配置管理器
 * 为机师提供自定義僚机舰船配置功能
 * 
 * 主要功能：
 * - 为指定机师指派自定义僚机舰船
 * - 从玩家舰队中移除指派的舰船并存储
 * - 持久化存储机师的僚机配置信息
 * - 提供僚机舰船的查询和验证功能
 */
public class Moci_CustomWingmanManager {

    // 机师自定義僚机舰船配置的持久化数据键前缀
    private static final String CUSTOM_SHIP_HULL = "moci_combatSquad_customShip_hull_";
    private static final String CUSTOM_SHIP_VARIANT = "moci_combatSquad_customShip_variant_";
    private static final String CUSTOM_SHIP_VARIANT_OBJ = "moci_combatSquad_customShip_variantObj_";
    private static final String CUSTOM_SHIP_NAME = "moci_combatSquad_customShip_name_";
    private static final String CUSTOM_SHIP_DP = "moci_combatSquad_customShip_dp_";
    /**
     * Values under this prefix are whole FleetMemberAPI objects taken out of the fleet. The
     * emergency cleanup, the count and the integrity check find them by this prefix alone, so any
     * other key starting with it is picked up as well.
     */
    private static final String REMOVED_SHIP_KEY = "moci_combatSquad_removedShip_";

    // 生成存储已移除舰船的持久化数据键
    private static String getShipStorageKey(String commanderId, int pilotIndex) {
        // Commander id comes before the pilot index here, the reverse of the config keys:
        // commander "c1" with index 2 gives "moci_combatSquad_removedShip_c1_2".
        return REMOVED_SHIP_KEY + commanderId + "_" + pilotIndex;
    }

    /**
     * 封装僚机舰船信息的类
     * 统一管理自定义僚机舰船的基本信息
     */
    public static class CustomWingmanShip {
        public String hullId;        // 舰船ID
        public String variantId;     // 舰船变体ID
        public String displayName;   // 显示名称
        /**
         * Filled by saveCustomShipConfig from the hull's supplies-to-recover truncated to int, not
         * from the member's deployment point cost.
         */
        public int deploymentPoints; // 部署点
        /**
         * Null when the four-argument constructor is used, or when no variant object is stored for
         * the slot.
         */
        public ShipVariantAPI variantConfig; // 完整的舰船变体配置
        
        public CustomWingmanShip(String hullId, String variantId, String displayName, int deploymentPoints, ShipVariantAPI variantConfig) {
            this.hullId = hullId;
            this.variantId = variantId;
            this.displayName = displayName;
            this.deploymentPoints = deploymentPoints;
            this.variantConfig = variantConfig;
        }
        
        // 不含变体配置的构造函数
        public CustomWingmanShip(String hullId, String variantId, String displayName, int deploymentPoints) {
            // Delegates with a null variant configuration.
            this(hullId, variantId, displayName, deploymentPoints, null);
        }
    }

    /**
     * 生成机师自定义僚机舰船的持久化数据键 - hullId
     * @param commanderId 指挥官ID
     * @param pilotIndex 机师队伍中的索引
     * @return 持久化数据键
     */
    private static String getHullKey(String commanderId, int pilotIndex) {
        // Pilot index comes first, then commander id: index 2 of "c1" gives
        // "moci_combatSquad_customShip_hull_2_c1". The variant, variant object, name and point
        // keys below follow the same pattern with their own prefixes.
        return CUSTOM_SHIP_HULL + pilotIndex + "_" + commanderId;
    }
    
    /**
     * 生成机师自定义僚机舰船的持久化数据键 - variantId
     * @param commanderId 指挥官ID
     * @param pilotIndex 机师队伍中的索引
     * @return 持久化数据键
     */
    private static String getVariantKey(String commanderId, int pilotIndex) {
        return CUSTOM_SHIP_VARIANT + pilotIndex + "_" + commanderId;
    }
    
    /**
     * 生成机师自定义僚机舰船变体配置对象的持久化数据键
     * @param commanderId 指挥官ID
     * @param pilotIndex 机师队伍中的索引
     * @return 持久化数据键
     */
    private static String getVariantObjKey(String commanderId, int pilotIndex) {
        return CUSTOM_SHIP_VARIANT_OBJ + pilotIndex + "_" + commanderId;
    }

    /**
     * 生成机师自定义僚机舰船的持久化数据键 - 显示名称
     * @param commanderId 指挥官ID
     * @param pilotIndex 机师队伍中的索引
     * @return 持久化数据键
     */
    private static String getNameKey(String commanderId, int pilotIndex) {
        return CUSTOM_SHIP_NAME + pilotIndex + "_" + commanderId;
    }

    /**
     * 生成机师自定义僚机舰船的持久化数据键 - 部署点
     * @param commanderId 指挥官ID
     * @param pilotIndex 机师队伍中的索引
     * @return 持久化数据键
     */
    private static String getDpKey(String commanderId, int pilotIndex) {
        return CUSTOM_SHIP_DP + pilotIndex + "_" + commanderId;
    }

    /**
     * 为指定机师指派自定义僚机舰船
     * @param commanderId 指挥官ID
     * @param pilotIndex 机师队伍中的索引
     * @param wingmanShip 要指派的僚机舰船
     * @return 是否指派成功
     */
    public static boolean assignCustomShip(String commanderId, int pilotIndex, FleetMemberAPI wingmanShip) {
        // pilotIndex is not range-checked; any int simply forms another set of keys.
        if (commanderId == null || wingmanShip == null) {
            Global.getLogger(Moci_CustomWingmanManager.class).warn("指派参数无效");
            return false;
        }

        // 获取指挥官舰船
        FleetMemberAPI commanderShip = getCommanderShip(commanderId);
        if (commanderShip == null) {
            Global.getLogger(Moci_CustomWingmanManager.class).warn("未找到指挥官舰船: " + commanderId);
            return false;
        }

        // 验证僚机舰船合法性（护卫舰 + 白名单厂商 + 基本条件）
        if (!isValidWingmanShip(wingmanShip, commanderShip)) {
            Global.getLogger(Moci_CustomWingmanManager.class).warn("舰船不符合僚机条件: " + wingmanShip.getHullSpec().getHullNameWithDashClass());
            return false;
        }

        // 先把旧的存储舰船还回舰队（如果有的话）
        returnOldShipToFleet(commanderId, pilotIndex);

        // 保存新的自定义舰船配置
        saveCustomShipConfig(commanderId, pilotIndex, wingmanShip);

        // 从玩家舰队移除新指定的僚机舰船并存储
        removeAndStoreShipFromFleet(commanderId, pilotIndex, wingmanShip);

        // The steps above run in a fixed order. The slot's previous ship goes back to the fleet
        // before its storage key is overwritten, so it is not lost. The config is saved from the
        // ship's variant as it stood before addZeroCrewHullmod replaces it with a modified clone.
        Global.getLogger(Moci_CustomWingmanManager.class).info("机师自定义舰船指派成功 - 指挥官:" + commanderId + ", 机师索引:" + pilotIndex + ", 舰船:" + wingmanShip.getHullSpec().getHullNameWithDashClass());
        return true;
    }

    /**
     * 获取机师的自定义僚机舰船配置
     * @param commanderId 指挥官ID
     * @param pilotIndex 机师队伍中的索引
     * @return 自定义僚机舰船信息，如果未设置则返回 null
     */
    public static CustomWingmanShip getCustomWingmanShip(String commanderId, int pilotIndex) {
        // A null commander id returns null before any key is built.
        if (commanderId == null) return null;

        String hullKey = getHullKey(commanderId, pilotIndex);
        String variantKey = getVariantKey(commanderId, pilotIndex);
        String variantObjKey = getVariantObjKey(commanderId, pilotIndex);
        String nameKey = getNameKey(commanderId, pilotIndex);
        String dpKey = getDpKey(commanderId, pilotIndex);

        String hullId = (String) Global.getSector().getPersistentData().get(hullKey);
        String variantId = (String) Global.getSector().getPersistentData().get(variantKey);
        String displayName = (String) Global.getSector().getPersistentData().get(nameKey);
        Object dpObj = Global.getSector().getPersistentData().get(dpKey);
        Object variantObj = Global.getSector().getPersistentData().get(variantObjKey);

        // Hull id, variant id, name and an Integer point value must all be present for a config to
        // count. The variant object is optional: with the four keys present but no stored variant,
        // the result still comes back with variantConfig null. hasCustomShip relies on this test.
        if (hullId != null && variantId != null && displayName != null && dpObj instanceof Integer) {
            ShipVariantAPI variantConfig = null;
            if (variantObj instanceof ShipVariantAPI) {
                variantConfig = (ShipVariantAPI) variantObj;
            }
            
            return new CustomWingmanShip(hullId, variantId, displayName, (Integer) dpObj, variantConfig);
        }

        return null;
    }

    /**
     * 获取存储的自定义僚机舰船
     */
    public static FleetMemberAPI getStoredCustomShip(String commanderId, int pilotIndex) {
        // Only reads; the ship stays in persistent data and out of the fleet.
        if (commanderId == null) return null;

        String storageKey = getShipStorageKey(commanderId, pilotIndex);
        Object storedObj = Global.getSector().getPersistentData().get(storageKey);
        
        // A missing key and a value of another type both give null.
        if (storedObj instanceof FleetMemberAPI) {
            FleetMemberAPI storedShip = (FleetMemberAPI) storedObj;
            return storedShip;
        }
        
        return null;
    }

    /**
     * 获取可指派的僚机舰船列表
     * 根据指挥官舰船规则进行过滤
     * @param commanderId 指挥官ID
     * @return 可指派的舰船列表
     */
    public static List<FleetMemberAPI> getAssignableShips(String commanderId) {
        // The result is an empty list, never null, for a null id, a missing commander ship or no
        // player fleet.
        List<FleetMemberAPI> assignableShips = new ArrayList<>();
        
        if (commanderId == null) return assignableShips;

        // 获取指挥官舰船
        FleetMemberAPI commanderShip = getCommanderShip(commanderId);
        if (commanderShip == null) {
            return assignableShips;
        }

        // 遍历玩家舰队
        CampaignFleetAPI playerFleet = Global.getSector().getPlayerFleet();
        if (playerFleet == null) return assignableShips;

        // Ships already assigned are out of the fleet, so they never show up here. Each remaining
        // member is run through the same rules assignCustomShip applies.
        for (FleetMemberAPI ship : playerFleet.getFleetData().getMembersListCopy()) {
            if (isValidWingmanShip(ship, commanderShip)) {
                assignableShips.add(ship);
            }
        }

        Global.getLogger(Moci_CustomWingmanManager.class).info("找到可指派舰船数量: " + assignableShips.size() +" (指挥官:" + commanderId + ")");
        return assignableShips;
    }

    /**
     * 重置机师自定义僚机配置为默认（自动挑选）
     * @param commanderId 指挥官ID
     * @param pilotIndex 机师队伍中的索引
     */
    public static void resetToDefault(String commanderId, int pilotIndex) {
        // A null id does nothing. Otherwise the stored ship goes back first, then the slot's
        // config keys are dropped.
        if (commanderId == null) return;

        // 先把存储的舰船还回舰队
        returnOldShipToFleet(commanderId, pilotIndex);

        String hullKey = getHullKey(commanderId, pilotIndex);
        String variantKey = getVariantKey(commanderId, pilotIndex);
        String nameKey = getNameKey(commanderId, pilotIndex);
        String dpKey = getDpKey(commanderId, pilotIndex);

        // Dropping these four keys is enough for getCustomWingmanShip and hasCustomShip to report
        // no config, since both require all four. The stored ship was handled by
        // returnOldShipToFleet just above, which acts only when a player fleet exists.
        Global.getSector().getPersistentData().remove(hullKey);
        Global.getSector().getPersistentData().remove(variantKey);
        Global.getSector().getPersistentData().remove(nameKey);
        Global.getSector().getPersistentData().remove(dpKey);

        Global.getLogger(Moci_CustomWingmanManager.class).info("机师舰船配置已重置为默认 - 指挥官:" + commanderId + ", 机师索引:" + pilotIndex);
    }

    /**
     * 检查机师是否设置了自定义僚机舰船
     * @param commanderId 指挥官ID
     * @param pilotIndex 机师队伍中的索引
     * @return 是否有自定义舰船配置
     */
    public static boolean hasCustomShip(String commanderId, int pilotIndex) {
        // True only when all four required keys are present with the expected types.
        return getCustomWingmanShip(commanderId, pilotIndex) != null;
    }

    // ==================== 辅助方法 ====================

    /**
     * 验证舰船是否为可用的僚机（基于指挥官舰船规则）
     * @param ship 要验证的舰船
     * @param commanderShip 指挥官的舰船
     * @return 是否为有效的僚机
     */
    public static boolean isValidWingmanShip(FleetMemberAPI ship, FleetMemberAPI commanderShip) {
        // Either argument null means not valid.
        if (ship == null || commanderShip == null) return false;

        // 基本检查：不能是指挥官舰船本身
        if (ship == commanderShip) return false;

        // 舰船级别检查：必须是护卫舰
        if (ship.getHullSpec().getHullSize() != ShipAPI.HullSize.FRIGATE) return false;

        // 补给消耗检查：指挥官舰船的补给消耗必须大于等于僚机
        if (ship.getHullSpec().getSuppliesToRecover() > commanderShip.getHullSpec().getSuppliesToRecover()) return false;

        // 是否封存检查：已封存的舰船不能作为僚机
        if (ship.isMothballed()) return false;

        // 检查是否已经是战斗小队指挥官
        if (ship.getVariant().hasHullMod("Moci_CombatSquad")) return false;

        // 检查是否有官员安排（必须没有官员）
        if (hasOfficer(ship)) return false;

        // 排除空间站和基地类舰体
        String hullId = ship.getHullSpec().getDParentHullId();
        // D-hulls report a parent id, so damaged copies are judged by their base hull id. The
        // ship's own hull id is used only when there is no parent.
        if (hullId == null) hullId = ship.getHullSpec().getHullId();
        
        // The match is case-sensitive and can fall anywhere in the id, so "x_Station_2" is
        // excluded but "x_station" is not.
        if (hullId.contains("_Station") || hullId.contains("_Base")) {
            return false;
        }

        // 厂商白名单检查
        if (!isValidManufacturer(ship)) return false;

        // Reached only when every check above passes; the manufacturer list is checked last.
        return true;
    }

    /**
     * 检查舰船是否有官员安排
     * @param ship 舰船
     * @return 是否已有官员
     */
    private static boolean hasOfficer(FleetMemberAPI ship) {
        // A null ship counts as having no officer.
        if (ship == null) return false;
        
        // 通过舰长是否为默认人员判断是否有官员安排
        try {
            com.fs.starfarer.api.characters.PersonAPI captain = ship.getCaptain();
            // A missing or default captain counts as no officer, so ships without an assigned
            // officer pass this check.
            if (captain == null || captain.isDefault()) {
                return false;
            }
            
            // 如果获取到了非默认的舰长，说明有官员安排
            return true;
            
        } catch (Exception e) {
            // 如果出现异常，记录日志并采用保守策略
            Global.getLogger(Moci_CustomWingmanManager.class).warn("检查舰船军官时发生错误: " + e.getMessage());
            // Any exception makes the ship count as officered, so isValidWingmanShip rejects it.
            return true; // 保守策略：认为有官员安排
        }
    }

    /**
     * 检查舰船的造船厂是否有效（允许白名单厂商）
     * @param ship 舰船
     * @return 是否为有效厂商
     */
    private static boolean isValidManufacturer(FleetMemberAPI ship) {
        // A null ship or a null hull spec is rejected before the list is consulted.
        if (ship == null || ship.getHullSpec() == null) return false;
        
        // 定义允许的厂商列表
        String[] allowedManufacturers = {
            "地球联邦军",
            "地球联邦军(特装)",
            "阿纳海姆电子",
            "阿纳海姆电子(特装)",
            "吉翁尼克重工",
            "吉翁尼克重工(特装)",
            "阿克西斯",
            "阿克西斯(特装)"
        };
        
        try {
            // 获取造船厂信息
            String manufacturer = ship.getHullSpec().getManufacturer();
            // A hull with no manufacturer is rejected.
            if (manufacturer == null) return false;
            
            // 检查造船厂是否在允许列表中
            boolean isAllowed = false;
            for (String allowed : allowedManufacturers) {
                // Exact, case-sensitive comparison against the eight listed names; a name with
                // extra spaces or a different suffix fails.
                if (allowed.equals(manufacturer)) {
                    isAllowed = true;
                    break;
                }
            }
            
            return isAllowed;
            
        } catch (Exception e) {
            // 如果出现异常，记录日志并采用严格策略（不允许）
            Global.getLogger(Moci_CustomWingmanManager.class).warn("检查舰船制造商时发生错误: " + e.getMessage());
            // Errors reject the ship. hasOfficer treats errors as officered, so in both cases the
            // ship ends up excluded.
            return false;
        }
    }

    /**
     * 从玩家舰队中获取指挥官的舰船
     * @param commanderId 指挥官ID
     * @return 指挥官的舰船，如果未找到则返回 null
     */
    private static FleetMemberAPI getCommanderShip(String commanderId) {
        // Both callers check commanderId for null first, since the equals call below would
        // otherwise throw.
        CampaignFleetAPI playerFleet = Global.getSector().getPlayerFleet();
        if (playerFleet == null) return null;

        for (FleetMemberAPI ship : playerFleet.getFleetData().getMembersListCopy()) {
            PersonAPI captain = ship.getCaptain();
            // Members are scanned in fleet order. If more than one captain matched, only the first
            // such member would be returned.
            if (captain != null && commanderId.equals(captain.getId())) {
                return ship;
            }
        }
        // Null when no member in the fleet has this captain.
        return null;
    }

    /**
     * 保存自定义舰船配置到持久化存储
     * @param commanderId 指挥官ID
     * @param pilotIndex 机师队伍中的索引
     * @param wingmanShip 要保存的舰船
     */
    private static void saveCustomShipConfig(String commanderId, int pilotIndex, FleetMemberAPI wingmanShip) {
        String hullKey = getHullKey(commanderId, pilotIndex);
        String variantKey = getVariantKey(commanderId, pilotIndex);
        String variantObjKey = getVariantObjKey(commanderId, pilotIndex);
        String nameKey = getNameKey(commanderId, pilotIndex);
        String dpKey = getDpKey(commanderId, pilotIndex);

        // 获取舰船信息
        String hullId = wingmanShip.getHullSpec().getDParentHullId();
        // Same parent-first rule as isValidWingmanShip, so a D-hull is stored under its base hull
        // id.
        if (hullId == null) hullId = wingmanShip.getHullSpec().getHullId();

        String variantId = wingmanShip.getVariant().getHullVariantId();
        String displayName = wingmanShip.getHullSpec().getHullNameWithDashClass();
        // Supplies to recover, truncated toward zero: 5.5 becomes 5. This is the value
        // CustomWingmanShip exposes as deploymentPoints.
        int deploymentPoints = (int) wingmanShip.getHullSpec().getSuppliesToRecover();
        
        // 获取完整的舰船变体配置
        ShipVariantAPI variantConfig = wingmanShip.getVariant();

        // 保存到持久化存储
        Global.getSector().getPersistentData().put(hullKey, hullId);
        Global.getSector().getPersistentData().put(variantKey, variantId);
        // Stores the variant object itself next to its id, for readers that need the full
        // configuration.
        Global.getSector().getPersistentData().put(variantObjKey, variantConfig);
        Global.getSector().getPersistentData().put(nameKey, displayName);
        // Autoboxed to Integer, which matches the instanceof Integer test in getCustomWingmanShip.
        Global.getSector().getPersistentData().put(dpKey, deploymentPoints);
    }

    /**
     * 清理指挥官的所有自定义舰船配置
     * @param commanderId 指挥官ID
     */
    public static void cleanupCustomShipConfigs(String commanderId) {
        // A null id does nothing.
        if (commanderId == null) return;

        // 获取招募的机师数量
        int squadSize = Moci_PilotManager.getSquadSize(commanderId);

        // 清理每个机师槽位的舰船配置
        for (int i = 0; i < squadSize; i++) {
            // Indexes 0 through squadSize minus 1 are reset. Configs or stored ships under indexes
            // at or above the current squad size are not touched by this loop.
            resetToDefault(commanderId, i);
        }

        Global.getLogger(Moci_CustomWingmanManager.class).info("清理指挥官所有自定义舰船配置完成: " + commanderId);
    }

    /**
     * 紧急清理所有存储的舰船（世界毁灭开关功能）
     * 无条件归还所有存储的舰船到玩家舰队
     */
    public static void emergencyCleanupAllStoredShips() {
        // One try covers the whole scan. An exception stops it partway and is only logged, and
        // ships already restored stay in the fleet.
        try {
            CampaignFleetAPI playerFleet = Global.getSector().getPlayerFleet();
            if (playerFleet == null) return;

            int restoredCount = 0;

            // 遍历所有持久化数据键的副本（循环中会移除键）
            for (String key : new ArrayList<>(Global.getSector().getPersistentData().keySet())) {
                // Matches by prefix alone, so a single pass covers every commander and every slot.
                if (key.startsWith(REMOVED_SHIP_KEY)) {
                    Object storedObj = Global.getSector().getPersistentData().get(key);
                    // Values of other types under the prefix are skipped, and their keys stay in
                    // the map.
                    if (storedObj instanceof FleetMemberAPI) {
                        FleetMemberAPI storedShip = (FleetMemberAPI) storedObj;
                        
                        // 检查舰船是否已经在舰队中
                        boolean alreadyInFleet = false;
                        for (FleetMemberAPI existingShip : playerFleet.getFleetData().getMembersListCopy()) {
                            // Identity check: only the very same member object counts as already
                            // in the fleet.
                            if (existingShip == storedShip) {
                                alreadyInFleet = true;
                                break;
                            }
                        }
                        
                        if (!alreadyInFleet) {
                            // 移除零船员船插（如果存在）
                            removeZeroCrewHullmod(storedShip);
                            // 归还舰船
                            playerFleet.getFleetData().addFleetMember(storedShip);
                            restoredCount++;
                        }
                        
                        // 清理存储
                        Global.getSector().getPersistentData().remove(key);
                    }
                }
            }

            // Each ship-valued key is removed even when the ship was already in the fleet, so
            // every such entry is cleared once handled. Syncing runs only when at least one ship
            // was actually added.
            if (restoredCount > 0) {
                playerFleet.getFleetData().setSyncNeeded();
                playerFleet.getFleetData().syncIfNeeded();
            }

            Global.getLogger(Moci_CustomWingmanManager.class).info("紧急清理完成，归还了 " + restoredCount + " 艘存储的舰船（已移除零船员船插）");
        } catch (Exception e) {
            Global.getLogger(Moci_CustomWingmanManager.class).error("紧急清理过程中发生错误: " + e.getMessage(), e);
        }
    }

    /**
     * 获取舰船的显示名称
     * @param ship 舰船
     * @return 显示名称
     */
    public static String getShipDisplayName(FleetMemberAPI ship) {
        // A null ship gets a fixed placeholder label.
        if (ship == null) return "未知舰船";
        
        String baseName = ship.getHullSpec().getHullName();
        String className = ship.getHullSpec().getDesignation();
        
        // Hull "Alpha" with designation "Frigate" gives "Alpha (Frigate)". A null or empty
        // designation gives just the hull name.
        if (className != null && !className.isEmpty()) {
            return baseName + " (" + className + ")";
        }
        return baseName;
    }

    /**
     * 获取舰船等级的中文显示名称
     * @param hullSize 舰船等级
     * @return 中文等级名称
     */
    private static String getHullSizeDisplayName(ShipAPI.HullSize hullSize) {
        switch (hullSize) {
            case FRIGATE: return "护卫舰";
            case DESTROYER: return "驱逐舰";
            case CRUISER: return "巡洋舰";
            case CAPITAL_SHIP: return "主力舰";
            case FIGHTER: return "战机";
            // Any other enum constant falls to the default label.
            default: return "未知";
        }
    }

    /**
     * 获取舰船的详细信息文本
     * @param ship 舰船
     * @return 详细信息文本
     */
    public static String getShipDetailInfo(FleetMemberAPI ship) {
        if (ship == null) return "无信息";
        
        // Uses the member's deployment point cost, truncated to int. This can differ from the
        // supply-based value that saveCustomShipConfig stores as deploymentPoints.
        return String.format("%s | 部署点:%d | %s级", 
            getShipDisplayName(ship), 
            (int) ship.getDeploymentPointsCost(), 
            getHullSizeDisplayName(ship.getHullSpec().getHullSize()));
    }

    /**
     * 从玩家舰队移除舰船并存储（状态保存）
     */
    private static void removeAndStoreShipFromFleet(String commanderId, int pilotIndex, FleetMemberAPI shipToRemove) {
        if (shipToRemove == null) return;
        
        CampaignFleetAPI playerFleet = Global.getSector().getPlayerFleet();
        // With no player fleet, the ship is not marked, stored or removed.
        if (playerFleet != null) {
            // 为僚机舰船添加零船员船插
            addZeroCrewHullmod(shipToRemove);
            
            // 存储舰船状态
            String storageKey = getShipStorageKey(commanderId, pilotIndex);
            // Stored before it is removed. The put overwrites whatever sat under this slot's key,
            // which is why assignCustomShip returns the old ship beforehand.
            Global.getSector().getPersistentData().put(storageKey, shipToRemove);
            // 从舰队中移除并同步状态
            playerFleet.getFleetData().removeFleetMember(shipToRemove);
            // Marks the fleet data for sync and syncs at once, so the removal takes effect
            // immediately.
            playerFleet.getFleetData().setSyncNeeded();
            playerFleet.getFleetData().syncIfNeeded();

            Global.getLogger(Moci_CustomWingmanManager.class).info("安全移除并存储舰船: " + shipToRemove.getHullSpec().getHullNameWithDashClass() + " (存储键: " + storageKey + ", 已添加零船员船插)");
        }
    }

    /**
     * 将存储的自定义僚机舰船归还到玩家舰队（状态恢复）
     */
    private static void returnOldShipToFleet(String commanderId, int pilotIndex) {
        String storageKey = getShipStorageKey(commanderId, pilotIndex);
        // A missing key yields null, and nothing else happens.
        FleetMemberAPI storedShip = (FleetMemberAPI) Global.getSector().getPersistentData().get(storageKey);
        if (storedShip != null) {
            CampaignFleetAPI playerFleet = Global.getSector().getPlayerFleet();
            // Without a player fleet, both the ship and its key are left where they are.
            if (playerFleet != null) {
                // 移除零船员船插（恢复正常状态）
                removeZeroCrewHullmod(storedShip);
                
                // 归还存储的舰船并同步状态
                playerFleet.getFleetData().addFleetMember(storedShip);
                playerFleet.getFleetData().setSyncNeeded();
                playerFleet.getFleetData().syncIfNeeded();
                // The key is removed only after the ship has been added back and the fleet synced.
                Global.getSector().getPersistentData().remove(storageKey);
                Global.getLogger(Moci_CustomWingmanManager.class).info("安全归还存储的舰船: " + storedShip.getHullSpec().getHullNameWithDashClass() + " (已移除零船员船插)");
            }
        }
    }

    /**
     * 将自定义僚机舰船重新加入玩家舰队
     * @param customShip 要归还的自定义僚机舰船
     * @deprecated 使用新的安全归还机制，保持舰船状态完整
     */
    @Deprecated
    private static void returnShipToFleet(CustomWingmanShip customShip) {
        // Unlike returnOldShipToFleet, this builds a fresh fleet member from the stored variant
        // id; the stored member object is not what gets returned.
        if (customShip == null) return;

        try {
            CampaignFleetAPI playerFleet = Global.getSector().getPlayerFleet();
            if (playerFleet != null) {
                // 检查是否已经在舰队中（避免重复添加）
                boolean alreadyExists = false;
                for (FleetMemberAPI existingShip : playerFleet.getFleetData().getMembersListCopy()) {
                    String existingHullId = existingShip.getHullSpec().getDParentHullId();
                    if (existingHullId == null) existingHullId = existingShip.getHullSpec().getHullId();
                    
                    // A member counts as already present when both its base hull id and its
                    // variant id match the config.
                    if (existingHullId.equals(customShip.hullId) && 
                        existingShip.getVariant().getHullVariantId().equals(customShip.variantId)) {
                        alreadyExists = true;
                        break;
                    }
                }

                if (!alreadyExists) {
                    // 重新创建并添加舰船
                    FleetMemberAPI restoredShip = Global.getFactory().createFleetMember(FleetMemberType.SHIP, customShip.variantId);
                    // A null from the factory is logged as a failure, and nothing is added.
                    if (restoredShip != null) {
                        playerFleet.getFleetData().addFleetMember(restoredShip);
                        Global.getLogger(Moci_CustomWingmanManager.class).info("归还舰船到舰队: " + customShip.displayName);
                    } else {
                        Global.getLogger(Moci_CustomWingmanManager.class).warn("无法重新创建舰船: " + customShip.displayName);
                    }
                } else {
                    Global.getLogger(Moci_CustomWingmanManager.class).info("舰船已存在于舰队中，跳过归还: " + customShip.displayName);
                }
            }
        } catch (Exception e) {
            Global.getLogger(Moci_CustomWingmanManager.class).error("归还舰船到舰队时发生错误: " + e.getMessage());
        }
    }

    /**
     * 检查存储的舰船数据完整性
     * 验证所有存储的舰船是否完整有效
     */
    public static String checkStoredShipsIntegrity() {
        StringBuilder report = new StringBuilder();
        report.append("=== 自定义僚机舰船存储完整性检查 ===\n");
        
        int totalStored = 0;
        int validStored = 0;
        int invalidStored = 0;
        
        try {
            // Iterates the live key set directly; this loop only reads and never removes keys.
            for (String key : Global.getSector().getPersistentData().keySet()) {
                if (key.startsWith(REMOVED_SHIP_KEY)) {
                    totalStored++;
                    Object storedObj = Global.getSector().getPersistentData().get(key);
                    
                    if (storedObj instanceof FleetMemberAPI) {
                        FleetMemberAPI storedShip = (FleetMemberAPI) storedObj;
                        // A stored ship counts as valid when both its hull spec and its variant
                        // are non-null.
                        if (storedShip.getHullSpec() != null && storedShip.getVariant() != null) {
                            validStored++;
                        } else {
                            invalidStored++;
                            report.append("发现损坏的存储舰船: ").append(key).append("\n");
                        }
                    } else {
                        invalidStored++;
                        report.append("发现无效的存储对象: ").append(key).append("\n");
                    }
                }
            }
            
            report.append("总存储数量: ").append(totalStored).append("\n");
            report.append("有效存储: ").append(validStored).append("\n");
            report.append("无效存储: ").append(invalidStored).append("\n");
            
            // Any invalid entry adds a line suggesting the emergency cleanup; otherwise a line
            // reports no problems.
            if (invalidStored > 0) {
                report.append("建议执行紧急清理操作\n");
            } else {
                report.append("存储数据完整性良好\n");
            }
            
        } catch (Exception e) {
            // An exception partway still returns the header, whatever lines were already appended,
            // the error message and the closing line.
            report.append("检查过程中发生错误: ").append(e.getMessage()).append("\n");
        }
        
        report.append("=== 检查完成 ===");
        return report.toString();
    }

    /**
     * 获取存储的舰船数量
     */
    public static int getStoredShipCount() {
        int count = 0;
        for (String key : Global.getSector().getPersistentData().keySet()) {
            // Counts keys by prefix only and never inspects the values, so invalid entries are
            // counted too.
            if (key.startsWith(REMOVED_SHIP_KEY)) {
                count++;
            }
        }
        return count;
    }

    /**
     * 检查特定机师是否有存储的自定义僚机舰船
     */
    public static boolean hasStoredShip(String commanderId, int pilotIndex) {
        String storageKey = getShipStorageKey(commanderId, pilotIndex);
        // containsKey is true even when the value is null or not a ship, unlike
        // getStoredCustomShip.
        return Global.getSector().getPersistentData().containsKey(storageKey);
    }

    /**
     * 获取存储舰船的详细信息
     */
    public static String getStoredShipInfo(String commanderId, int pilotIndex) {
        String storageKey = getShipStorageKey(commanderId, pilotIndex);
        FleetMemberAPI storedShip = (FleetMemberAPI) Global.getSector().getPersistentData().get(storageKey);
        
        if (storedShip != null) {
            // Reports the stored member's details; null when nothing is stored for the slot.
            return getShipDetailInfo(storedShip);
        }
        return null;
    }

    /**
     * 向舰船添加零船员船插
     * 克隆变体后设置到舰船上，再添加船插
     */
    private static void addZeroCrewHullmod(FleetMemberAPI ship) {
        // A null ship or a ship with a null variant is skipped.
        if (ship == null || ship.getVariant() == null) return;
        
        try {
            // 检查是否已经有零船员船插
            if (ship.getVariant().hasHullMod("Moci_ZeroCrew")) {
                Global.getLogger(Moci_CustomWingmanManager.class).info("舰船已有零船员船插，跳过添加: " + ship.getHullSpec().getHullNameWithDashClass());
                return;
            }
            
            // 克隆变体并添加零船员船插
            ShipVariantAPI variant = ship.getVariant().clone();
            variant.setSource(VariantSource.REFIT);
            variant.setHullVariantId(Misc.genUID());
            
            // 设置克隆后的变体
            ship.setVariant(variant, false, false);
            
            // 添加零船员船插
            variant.addPermaMod("Moci_ZeroCrew");
            
            Global.getLogger(Moci_CustomWingmanManager.class).info("成功为舰船添加零船员船插: " + ship.getHullSpec().getHullNameWithDashClass());
        } catch (Exception e) {
            // Failures are logged and swallowed. removeAndStoreShipFromFleet carries on and still
            // stores and removes the ship.
            Global.getLogger(Moci_CustomWingmanManager.class).error("为舰船添加零船员船插时发生错误: " + e.getMessage(), e);
        }
    }
    
    /**
     * 从舰船移除零船员船插（恢复正常状态）
     * 克隆变体后设置到舰船上，再移除船插
     */
    private static void removeZeroCrewHullmod(FleetMemberAPI ship) {
        if (ship == null || ship.getVariant() == null) return;
        
        try {
            // 检查是否有零船员船插
            if (!ship.getVariant().hasHullMod("Moci_ZeroCrew")) {
                Global.getLogger(Moci_CustomWingmanManager.class).info("舰船没有零船员船插，跳过移除: " + ship.getHullSpec().getHullNameWithDashClass());
                return;
            }
            
            // 克隆变体并移除零船员船插
            ShipVariantAPI variant = ship.getVariant().clone();
            variant.setSource(VariantSource.REFIT);
            variant.setHullVariantId(Misc.genUID());
            
            // 设置克隆后的变体
            ship.setVariant(variant, false, false);
            
            // 移除零船员船插
            variant.removePermaMod("Moci_ZeroCrew");
            
            Global.getLogger(Moci_CustomWingmanManager.class).info("成功从舰船移除零船员船插: " + ship.getHullSpec().getHullNameWithDashClass());
        } catch (Exception e) {
            // Errors are only logged, so the caller still adds the ship to the fleet even if the
            // mod could not be removed.
            Global.getLogger(Moci_CustomWingmanManager.class).error("从舰船移除零船员船插时发生错误: " + e.getMessage(), e);
        }
    }

    /**
     * 用于测试船插管理功能的调试方法
     * 检查功能是否正常工作
     */
    public static String testHullmodManagement(FleetMemberAPI ship) {
        if (ship == null) return "测试失败：舰船为null";
        
        StringBuilder report = new StringBuilder();
        report.append("=== 船插管理功能测试 ===\n");
        report.append("测试舰船: ").append(ship.getHullSpec().getHullNameWithDashClass()).append("\n");
        
        try {
            // 测试添加零船员船插
            boolean hadZeroCrewBefore = ship.getVariant().hasHullMod("Moci_ZeroCrew");
            report.append("添加前是否有零船员船插: ").append(hadZeroCrewBefore).append("\n");
            
            addZeroCrewHullmod(ship);
            
            boolean hasZeroCrewAfterAdd = ship.getVariant().hasHullMod("Moci_ZeroCrew");
            report.append("添加后是否有零船员船插: ").append(hasZeroCrewAfterAdd).append("\n");
            
            // 测试移除零船员船插
            removeZeroCrewHullmod(ship);
            
            boolean hasZeroCrewAfterRemove = ship.getVariant().hasHullMod("Moci_ZeroCrew");
            report.append("移除后是否有零船员船插: ").append(hasZeroCrewAfterRemove).append("\n");
            
            // Passes only for a ship that starts without the mod. If it already had the mod, the
            // add is skipped, the remove strips it, and the result reads as a failure.
            if (!hadZeroCrewBefore && hasZeroCrewAfterAdd && !hasZeroCrewAfterRemove) {
                report.append("测试结果: ✅ 成功\n");
            } else {
                report.append("测试结果: ❌ 失败\n");
            }
        } catch (Exception e) {
            report.append("测试过程中发生错误: ").append(e.getMessage()).append("\n");
            report.append("测试结果: ❌ 异常\n");
        }
        
        report.append("=== 测试完成 ===");
        return report.toString();
    }
}
