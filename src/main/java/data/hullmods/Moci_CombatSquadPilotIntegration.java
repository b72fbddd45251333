/*
 * Runs a pilot layer on top of squad-spawning mother ships. integrateWithCombatSquad is called
 * with a frame time. It filters out cases where the system is disabled, the ship is not the
 * player's, there is no real officer, or fixed-officer mode is on. Then, on a throttled tick, it
 * reconciles the stored squad size with the configured one, pushes pilot stat bonuses and
 * commander effects onto wingmen found near the mother ship, and in combat awards timed
 * experience. Pilot records are keyed by the commander's id plus a slot index and held by
 * Moci_PilotManager: persistent storage when a sector exists, temporary storage otherwise. The two
 * report builders repeat the same gate order and only read those records.
 */
package data.hullmods;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.util.IntervalUtil;
import com.fs.starfarer.api.util.Misc;

import java.util.ArrayList;
import java.util.List;

/**
 * CombatSquad与机师系统的整合管理类
 * 负责协调编队系统、机师系统和军官系统
 */
public class Moci_CombatSquadPilotIntegration {
    
    // 时间间隔管理
    private static final IntervalUtil updateInterval = new IntervalUtil(0.5f, 1.0f);
    /**
     * Both intervals are static, so one timer is shared by every mother ship that calls in, and
     * each call advances it by that caller's amount.
     */
    private static final IntervalUtil experienceInterval = new IntervalUtil(1f, 2f);
    
    /**
     * 整合机师系统的主要方法
     */
    public static void integrateWithCombatSquad(ShipAPI motherShip, float amount) {
        // 首先检查系统是否启用
        if (!Moci_CombatSquadPilotConfig.isPilotSystemEnabled()) {
            return;
        }
        
        if (motherShip == null) return;
        
        // 检查是否为玩家势力舰船
        if (!isPlayerShip(motherShip)) {
            return;
        }
        
        PersonAPI commander = motherShip.getCaptain();
        // A default captain counts as no officer; every record below is keyed by the commander's
        // id, so a real officer is required.
        if (commander == null || commander.isDefault()) return;
        
        // 检查是否使用动态机师系统
        if (!Moci_CombatSquadPilotConfig.useDynamicPilots()) {
            // 使用传统固定军官系统，不进行机师系统整合
            return;
        }
        
        // The update interval elapses at a random point between 0.5 and 1 second of accumulated
        // amount, and all work below runs at most once per elapsed interval.
        updateInterval.advance(amount);
        if (!updateInterval.intervalElapsed()) return;
        
        // Any exception from the steps below is logged with its stack trace and swallowed, so a
        // failure skips only this tick.
        try {
            // 确定使用持久化还是临时存储
            boolean persistent = Global.getSector() != null;
            
            // 获取编队规模
            int squadSize = getSquadSize(motherShip);
            // squadSize is the sum of member counts in the squad config, and 0 means no config.
            // Step order matters. On first use the stored size is 0, so handleOfficerTransfer does
            // nothing and initializeOrUpdateSquad creates the pilots. On a later size change,
            // handleOfficerTransfer stores the new size first, so initializeOrUpdateSquad then
            // sees a match and skips.
            if (squadSize <= 0) return;
            
            // 处理换船时的指挥官变化
            handleOfficerTransfer(motherShip, commander, squadSize, persistent);
            
            // 初始化或更新编队机师
            initializeOrUpdateSquad(motherShip, commander, squadSize, persistent);
            
            // 应用机师效果到僚机
            applyPilotEffectsToWingmen(motherShip, commander, squadSize, persistent);
            
            // 更新战斗经验（仅在战斗中）
            if (Global.getCombatEngine() != null) {
                // Experience needs a combat engine. The slot bookkeeping above runs either way,
                // but outside combat getWingmenFromSquad returns an empty list, so no bonuses are
                // applied. The experience timer advances only by the amount of the frame that
                // completed an update tick, not by all elapsed time.
                handleCombatExperience(motherShip, commander, squadSize, amount, persistent);
            }
            
        } catch (Exception e) {
            Global.getLogger(Moci_CombatSquadPilotIntegration.class)
                   .error("机师系统整合错误: " + e.getMessage(), e);
        }
    }
    
    /**
     * 处理军官换船时的机师系统更新
     */
    private static void handleOfficerTransfer(ShipAPI motherShip, PersonAPI commander, int newSquadSize, boolean persistent) {
        // A stored size of 0 means the squad was never set up; that case is left to
        // initializeOrUpdateSquad.
        String commanderId = commander.getId();
        
        // 检查当前记录的编队规模
        int existingSquadSize = Moci_PilotManager.getCurrentSquadSize(commanderId, persistent);
        
        // 如果编队规模发生变化，需要为指挥官创建新的机师
        if (existingSquadSize > 0 && existingSquadSize != newSquadSize) {
            Global.getLogger(Moci_CombatSquadPilotIntegration.class)
                   .info("检测到军官换船: " + commander.getNameString() + 
                         " (原编队规模:" + existingSquadSize + " -> 新编队规模:" + newSquadSize + ")");
            
            // 如果新编队规模更大，为新增的机师位置创建机师
            if (newSquadSize > existingSquadSize) {
                // Example: stored 3, new 5 creates slots 3 and 4 (zero-based), and the stored size
                // becomes 5.
                for (int i = existingSquadSize; i < newSquadSize; i++) {
                    createSinglePilotForOfficer(commander, i, persistent);
                }
            }
            
            // 如果新编队规模更小，将多余的机师标记为未分配
            if (newSquadSize < existingSquadSize) {
                // Example: stored 5, new 2 flags slots 2, 3 and 4 unassigned. This code keeps
                // their pilot records rather than deleting them.
                for (int i = newSquadSize; i < existingSquadSize; i++) {
                    Moci_PilotManager.setPilotAssigned(commanderId, i, false, persistent);
                }
            }
            
            // 更新编队规模记录
            Moci_PilotManager.setSquadSize(commanderId, newSquadSize, persistent);
        }
    }
    
    /**
     * 为指定军官和机师索引创建单个机师
     */
    private static void createSinglePilotForOfficer(PersonAPI commander, int pilotIndex, boolean persistent) {
        // Errors are logged and swallowed here, so one failed slot does not stop the loop in
        // handleOfficerTransfer from trying the rest.
        try {
            String commanderId = commander.getId();
            
            // 检查该位置是否已有机师
            PersonAPI existingPilot = Moci_PilotManager.getPilot(commanderId, pilotIndex, persistent);
            // A slot that already holds a pilot is left untouched, so repeated calls for the same
            // index create nothing new.
            if (existingPilot != null) {
                return; // 已有机师，无需创建
            }
            
            // 为该机师位置创建机师
            int currentSize = Moci_PilotManager.getCurrentSquadSize(commanderId, persistent);
            
            // 临时调整规模并创建机师
            Moci_PilotManager.createSquadPilots(commander, null, pilotIndex + 1, persistent);
            
            // 恢复正确的编队规模记录
            if (currentSize > 0 && currentSize != pilotIndex + 1) {
                // createSquadPilots was asked for pilotIndex + 1 slots with no mother ship, which
                // may rewrite the stored size. The size read before that call is written back,
                // raised to at least pilotIndex + 1. Example: stored 3 and index 3 ask for 4
                // slots, then store max(3, 4) = 4. A stored 0, or a stored size already equal to
                // pilotIndex + 1, is not rewritten.
                Moci_PilotManager.setSquadSize(commanderId, Math.max(currentSize, pilotIndex + 1), persistent);
            }
            
            Global.getLogger(Moci_CombatSquadPilotIntegration.class)
                   .info("为军官换船创建新机师: " + commander.getNameString() + " 机师" + (pilotIndex + 1));
                       
        } catch (Exception e) {
            Global.getLogger(Moci_CombatSquadPilotIntegration.class)
                   .error("为军官换船创建机师失败: " + e.getMessage(), e);
        }
    }
    
    /**
     * 初始化或更新编队
     */
    private static void initializeOrUpdateSquad(ShipAPI motherShip, PersonAPI commander, int squadSize, boolean persistent) {
        // Any mismatch between the stored and configured size, including the first-use stored 0,
        // rebuilds the pilots through createSquadPilots with the mother ship supplied.
        String commanderId = commander.getId();
        
        // 检查是否已初始化
        int currentSquadSize = Moci_PilotManager.getCurrentSquadSize(commanderId, persistent);
        
        if (currentSquadSize != squadSize) {
            // 创建或更新机师
            Moci_PilotManager.createSquadPilots(commander, motherShip, squadSize, persistent);
            
            Global.getLogger(Moci_CombatSquadPilotIntegration.class)
                   .info("更新编队规模: " + commander.getNameString() + " (" + currentSquadSize + " -> " + squadSize + ")");
        }
    }
    
    /**
     * 应用机师效果到僚机
     */
    private static void applyPilotEffectsToWingmen(ShipAPI motherShip, PersonAPI commander, int squadSize, boolean persistent) {
        String commanderId = commander.getId();
        // Modifier ids carry the commander id and, below, the slot index. Reapplying on each tick
        // with the same id replaces the earlier value instead of stacking it, and two commanders
        // never share an id.
        String modId = "moci_combatSquad_pilot_" + commanderId;
        
        // 获取所有僚机
        List<ShipAPI> wingmen = getWingmenFromSquad(motherShip, squadSize);
        
        // Slot i maps to the i-th matching ship in the engine's ship list on this tick, not to a
        // fixed ship. At most squadSize wingmen receive effects even if more were found.
        for (int i = 0; i < Math.min(wingmen.size(), squadSize); i++) {
            ShipAPI wingman = wingmen.get(i);
            // A dead or null wingman still uses up index i, so its slot's pilot is skipped for
            // this tick.
            if (wingman == null || !wingman.isAlive()) continue;
            
            // 获取对应的机师
            PersonAPI pilot = Moci_PilotManager.getPilot(commanderId, i, persistent);
            
            // Pilot bonuses need a pilot record for slot i, but the commander effects applied
            // after this block reach the wingman even when the slot is empty.
            if (pilot != null) {
                // 应用机师加成
                applyPilotBonuses(wingman, pilot, modId + "_" + i);
                
                // 设置舰船指挥官
                if (wingman.getCaptain() == null || wingman.getCaptain().isDefault()) {
                    // Only an empty or default captain is replaced, so an officer already on the
                    // wingman stays.
                    wingman.setCaptain(pilot);
                }
            }
            
            // 应用指挥官效果到僚机
            Moci_CommanderEffects.applyCommanderEffects(wingman, commander, modId + "_commander_" + i);
        }
    }
    
    /**
     * 应用机师加成到特定舰船
     */
    private static void applyPilotBonuses(ShipAPI wingman, PersonAPI pilot, String modId) {
        // Example with levelBonus 0.5: max speed +10%, acceleration and deceleration +15%, turn
        // rate and turn acceleration +12.5%, ballistic and energy range +7.5%, weapon turn rate
        // +20%, and shield upkeep multiplied by 0.85. A bonus of zero or less adds no modifiers.
        if (wingman == null || pilot == null) return;
        
        float levelBonus = Moci_PilotTraining.getPilotLevelBonus(pilot);
        if (levelBonus > 0) {
            // 速度加成
            wingman.getMutableStats().getMaxSpeed().modifyPercent(modId + "_pilot_level", levelBonus * 20f);
            wingman.getMutableStats().getAcceleration().modifyPercent(modId + "_pilot_level", levelBonus * 30f);
            wingman.getMutableStats().getDeceleration().modifyPercent(modId + "_pilot_level", levelBonus * 30f);
            
            // 机动性加成
            wingman.getMutableStats().getMaxTurnRate().modifyPercent(modId + "_pilot_level", levelBonus * 25f);
            wingman.getMutableStats().getTurnAcceleration().modifyPercent(modId + "_pilot_level", levelBonus * 25f);
            
            // 武器效能加成
            wingman.getMutableStats().getBallisticWeaponRangeBonus().modifyPercent(modId + "_pilot_level", levelBonus * 15f);
            wingman.getMutableStats().getEnergyWeaponRangeBonus().modifyPercent(modId + "_pilot_level", levelBonus * 15f);
            wingman.getMutableStats().getWeaponTurnRateBonus().modifyPercent(modId + "_pilot_level", levelBonus * 40f);
            
            // 护盾效率加成
            wingman.getMutableStats().getShieldUpkeepMult().modifyMult(modId + "_pilot_level", 1f - levelBonus * 0.3f);
        }
    }
    
    /**
     * 应用特殊天赋加成（当前不做任何处理）
     */
    @SuppressWarnings("unused")
    private static void applySpecialTalentBonuses(ShipAPI wingman, PersonAPI pilot, String modId) {
    }
    
    /**
     * 处理战斗经验获取
     */
    private static void handleCombatExperience(ShipAPI motherShip, PersonAPI commander, int squadSize, float amount, boolean persistent) {
        // Each elapsed experience interval (1 to 2 seconds of accumulated amount) grants one
        // SURVIVAL_TIME event with multiplier 1. It also grants one FORMATION_BONUS event when
        // enough wingmen are close.
        experienceInterval.advance(amount);
        if (!experienceInterval.intervalElapsed()) return;
        
        String commanderId = commander.getId();
        
        // 生存时间经验
        Moci_PilotTraining.processSquadExperienceEvent(commanderId, 
            Moci_PilotTraining.ExperienceEvent.SURVIVAL_TIME, 1.0f, persistent);
        
        // 编队协同经验
        List<ShipAPI> wingmen = getWingmenFromSquad(motherShip, squadSize);
        int nearbyWingmen = 0;
        
        // getWingmenFromSquad already limits wingmen to 1500 units; this loop narrows the count to
        // those within 800 units of the mother ship.
        for (ShipAPI wingman : wingmen) {
            if (wingman != null && wingman.isAlive() && 
                isWithinFormationRange(motherShip, wingman)) {
                nearbyWingmen++;
            }
        }
        
        // Example: live wingmen at 500, 700 and 1200 units give nearbyWingmen 2, enough for the
        // bonus. The count is not capped by squadSize, because the wingmen list is not.
        if (nearbyWingmen >= 2) {
            Moci_PilotTraining.processSquadExperienceEvent(commanderId, 
                Moci_PilotTraining.ExperienceEvent.FORMATION_BONUS, 1.0f, persistent);
        }
    }
    
    /**
     * 为特定舰船处理经验事件
     */
    public static void handleExperienceEvent(ShipAPI ship, Moci_PilotTraining.ExperienceEvent event, float multiplier) {
        // Other code can call this hook to credit an event to whoever captains the given ship.
        // Unlike integrateWithCombatSquad, it skips the enabled, player-ship and dynamic-mode
        // checks and rejects only a missing or default captain.
        PersonAPI commander = ship.getCaptain();
        if (commander == null || commander.isDefault()) return;
        
        // Records live in the sector's persistent storage when a sector exists, otherwise in
        // temporary storage, matching the choice made in integrateWithCombatSquad.
        boolean persistent = Global.getSector() != null;
        String commanderId = commander.getId();
        
        // 处理经验事件 - 直接使用指挥官ID
        Moci_PilotTraining.processSquadExperienceEvent(commanderId, event, multiplier, persistent);
        
        Global.getLogger(Moci_CombatSquadPilotIntegration.class)
               .debug("处理编队经验事件: " + event.name() + " (指挥官: " + commander.getNameString() + ")");
    }
    
    /**
     * 获取编队摘要信息（用于UI显示）
     */
    public static String getSquadSummary(ShipAPI motherShip, PersonAPI commander) {
        // The gates run in the same order as integrateWithCombatSquad, and each failing gate
        // returns a single reason line. Past the gates, the summary only reads stored records and
        // never creates pilots.
        StringBuilder summary = new StringBuilder();
        
        // 首先检查系统是否启用
        if (!isPilotSystemEnabled()) {
            summary.append("机师系统已禁用\n");
            return summary.toString();
        }
        
        // 检查是否为玩家势力舰船
        if (!isPlayerShip(motherShip)) {
            summary.append("非玩家势力舰船 - 使用标准配置\n");
            return summary.toString();
        }
        
        if (commander == null || commander.isDefault()) {
            summary.append("无军官配置 - 使用固定军官配置\n");
            return summary.toString();
        }
        
        // 检查是否使用动态机师系统
        if (!Moci_CombatSquadPilotConfig.useDynamicPilots()) {
            summary.append("固定军官模式\n");
            summary.append("指挥官: ").append(commander.getNameString()).append("\n");
            return summary.toString();
        }
        
        boolean persistent = Global.getSector() != null;
        String commanderId = commander.getId();
        
        summary.append("=== 动态机师编队 ===\n");
        summary.append("指挥官: ").append(commander.getNameString()).append("\n");
        
        // 编队基本信息
        String squadName = Moci_PilotManager.getSquadName(commanderId, persistent);
        // The squad name is optional, and its line is omitted when no name is stored.
        if (squadName != null) {
            summary.append("编队: ").append(squadName).append("\n");
        }
        
        int squadSize = Moci_PilotManager.getCurrentSquadSize(commanderId, persistent);
        // The size shown is the stored record, not the live config, so a squad not yet ticked
        // shows "not set" here.
        if (squadSize > 0) {
            summary.append("编队规模: ").append(squadSize).append("\n");
            
            // 计算编队平均等级和总经验
            int activePilots = 0;
            float totalExperience = 0f;
            int totalLevel = 0;
            
            // Empty slots count toward squadSize but not toward activePilots. Example: size 4 with
            // pilots of levels 2, 3 and 4 in three slots gives 3/4 active and an average of 3.0.
            for (int i = 0; i < squadSize; i++) {
                PersonAPI pilot = Moci_PilotManager.getPilot(commanderId, i, persistent);
                if (pilot != null) {
                    activePilots++;
                    float exp = Moci_PilotManager.getExperience(commanderId, i, persistent);
                    totalExperience += exp;
                    totalLevel += pilot.getStats().getLevel();
                }
            }
            
            // The average is computed only when at least one pilot exists, which avoids dividing
            // by zero.
            if (activePilots > 0) {
                float avgLevel = (float)totalLevel / activePilots;
                summary.append("活跃机师: ").append(activePilots).append("/").append(squadSize).append("\n");
                summary.append("平均等级: ").append(String.format("%.1f", avgLevel)).append("\n");
                summary.append("总经验: ").append(String.format("%.1f", totalExperience)).append("\n");
            } else {
                summary.append("编队未初始化\n");
            }
        } else {
            summary.append("编队规模: 未设置\n");
        }
        
        // 指挥官评级信息
        summary.append("指挥官评级: ").append(Moci_CommanderEffects.getCommanderRating(commander)).append("\n");
        
        return summary.toString();
    }
    
    /**
     * 工具方法：从CombatSquad获取编队规模
     */
    private static int getSquadSize(ShipAPI motherShip) {
        // 使用V2版本的编队配置检查
        java.util.List<data.hullmods.Moci_CombatSquadOfficierManager.SquadMember> config = 
            data.hullmods.Moci_CombatSquadV2.getSquadConfig(motherShip);
        
        // Example: config entries with counts 2 and 3 give 5. A null or empty config gives 0,
        // which makes integrateWithCombatSquad stop before touching any slot.
        if (config != null && !config.isEmpty()) {
            int totalSize = 0;
            for (data.hullmods.Moci_CombatSquadOfficierManager.SquadMember member : config) {
                totalSize += member.count;
            }
            return totalSize;
        }
        
        return 0;
    }
    
    /**
     * 工具方法：从编队获取僚机列表
     */
    private static List<ShipAPI> getWingmenFromSquad(ShipAPI motherShip, int squadSize) {
        // squadSize is not consulted here, and the list is always empty outside combat.
        List<ShipAPI> wingmen = new ArrayList<>();
        
        // 在战斗中，查找属于这个编队的所有僚机
        if (Global.getCombatEngine() != null && motherShip != null) {
            // Wingmen are recognised by the simple name of their AI class, so a ship whose AI
            // class has a different simple name is never matched.
            for (ShipAPI ship : Global.getCombatEngine().getShips()) {
                // 检查舰船是否使用CombatSquadAI（僚机标识）
                if (ship.getShipAI() != null && 
                    ship.getShipAI().getClass().getSimpleName().equals("Moci_CombatSquadAIV2")) {
                    
                    // 检查是否属于这个母舰的编队
                    if (isWingmanOfMother(ship, motherShip)) {
                        wingmen.add(ship);
                    }
                }
            }
        }
        
        return wingmen;
    }
    
    /**
     * 检查僚机是否属于指定母舰（按距离和所有者判断）
     */
    private static boolean isWingmanOfMother(ShipAPI wingman, ShipAPI motherShip) {
        // Membership is judged only by distance and owner side. Any matching AI ship of the same
        // side within 1500 units counts, including one near another mother ship.
        if (wingman == null || motherShip == null) return false;
        
        float distance = Misc.getDistance(wingman.getLocation(), motherShip.getLocation());
        
        // 如果僚机在合理编队范围内，认为属于该母舰
        if (distance > 1500f) return false; // 编队范围以外
        
        // 检查是否为同一所有者
        return wingman.getOwner() == motherShip.getOwner();
    }
    
    /**
     * 检查僚机是否在编队范围内
     */
    private static boolean isWithinFormationRange(ShipAPI motherShip, ShipAPI wingman) {
        // The 800-unit formation radius sits inside the 1500-unit membership radius, so a wingman
        // can belong to the squad yet not count toward the formation bonus.
        if (motherShip == null || wingman == null) return false;
        
        float distance = Misc.getDistance(motherShip.getLocation(), wingman.getLocation());
        return distance <= 800f; // 合理的编队距离
    }
    
    /**
     * 提供给外部系统的公开接口
     */
    public static void setPilotSystemEnabled(boolean enabled) {
        Moci_CombatSquadPilotConfig.setPilotSystemEnabled(enabled);
    }
    
    /**
     * 检查机师系统是否启用
     */
    public static boolean isPilotSystemEnabled() {
        return Moci_CombatSquadPilotConfig.isPilotSystemEnabled();
    }
    
    /**
     * 刷新所有编队数据（目前仅记录日志）
     */
    public static void refreshAllSquads() {
        // Only writes a log line; no stored squad data is read or changed.
        Global.getLogger(Moci_CombatSquadPilotIntegration.class)
               .info("刷新所有编队数据");
    }
    
    /**
     * 清理编队数据
     */
    public static void cleanupSquad(ShipAPI motherShip, PersonAPI commander) {
        // Squad data is located by the commander's id alone. A default commander is not rejected
        // here, unlike in the other entry points.
        if (commander == null) return;
        
        boolean persistent = Global.getSector() != null;
        String commanderId = commander.getId();
        
        // 清理编队数据
        Moci_PilotManager.cleanupSquadData(commanderId, persistent);
        
        Global.getLogger(Moci_CombatSquadPilotIntegration.class)
               .info("清理编队数据: " + commander.getNameString());
    }
    
    /**
     * 判断舰船是否为玩家势力舰船
     */
    private static boolean isPlayerShip(ShipAPI ship) {
        // The faction comparison is preferred. If the sector, fleet member, fleet data or fleet is
        // missing, the check falls back to the ship's original owner index 0.
        if (ship == null) return false;
        
        // 方法1：使用Sector获取玩家势力判断
        if (Global.getSector() != null && ship.getFleetMember() != null) {
            FactionAPI playerFaction = Global.getSector().getPlayerFaction();
            if (playerFaction != null && ship.getFleetMember().getFleetData() != null
                    && ship.getFleetMember().getFleetData().getFleet() != null) {
                FactionAPI shipFaction = ship.getFleetMember().getFleetData().getFleet().getFaction();
                // Once the fleet's faction chain is reachable, the answer comes from the faction
                // ids alone and the owner fallback is never reached.
                return shipFaction != null && shipFaction.getId().equals(playerFaction.getId());
            }
        }
        
        // 方法2：OriginalOwner = 0 通常代表玩家所有（fallback方法）
        return ship.getOriginalOwner() == 0;
    }
    
    /**
     * 获取详细的编队统计信息（用于调试或详细显示）
     */
    public static String getDetailedSquadStats(ShipAPI motherShip, PersonAPI commander) {
        // The gates match getSquadSummary, but each failing gate returns a multi-line explanation.
        // The full path adds commander influence details and a per-slot listing.
        StringBuilder stats = new StringBuilder();
        
        // 首先检查系统是否启用
        if (!isPilotSystemEnabled()) {
            stats.append("=== 机师系统状态 ===\n");
            stats.append("系统状态: 已禁用\n");
            stats.append("所有CombatSquad僚机将没有军官\n");
            return stats.toString();
        }
        
        // 检查是否为玩家势力舰船
        if (!isPlayerShip(motherShip)) {
            stats.append("=== 非玩家势力舰船 ===\n");
            stats.append("舰船类型: 非玩家势力\n");
            stats.append("配置模式: 标准NPC配置\n");
            stats.append("说明: 非玩家势力舰船使用游戏默认的舰船配置\n");
            return stats.toString();
        }
        
        if (commander == null || commander.isDefault()) {
            stats.append("=== 无军官配置 ===\n");
            stats.append("指挥官状态: 无军官\n");
            stats.append("配置模式: 固定军官配置\n");
            stats.append("说明: 将使用预设的固定军官配置生成僚机\n");
            stats.append("建议: 为舰船分配军官以使用动态机师系统\n");
            return stats.toString();
        }
        
        // 检查是否使用动态机师系统
        if (!Moci_CombatSquadPilotConfig.useDynamicPilots()) {
            stats.append("=== 固定军官模式 ===\n");
            stats.append("指挥官: ").append(commander.getNameString()).append("\n");
            stats.append("配置模式: 固定军官配置\n");
            stats.append("说明: 使用传统CombatSquad系统的固定军官分配\n");
            stats.append("特点: 军官属性固定，无经验系统和升级\n");
            stats.append("性能: 低系统负担，稳定性能\n");
            return stats.toString();
        }
        
        boolean persistent = Global.getSector() != null;
        String commanderId = commander.getId();
        
        // The size is read from storage before any header is written; 0 leads to the
        // not-initialised message at the end.
        int squadSize = Moci_PilotManager.getCurrentSquadSize(commanderId, persistent);
        
        stats.append("=== 动态机师编队详细统计 ===\n");
        stats.append("指挥官: ").append(commander.getNameString()).append("\n");
        
        String squadName = Moci_PilotManager.getSquadName(commanderId, persistent);
        if (squadName != null) {
            stats.append("编队名称: ").append(squadName).append("\n");
        } else {
            stats.append("编队名称: 未设置\n");
        }
        
        stats.append("编队规模: ").append(squadSize).append("\n");
        // The commander's level is read from the commander's own stats, unlike the pilot levels
        // below, which come from each slot's record.
        stats.append("指挥官等级: ").append(commander.getStats().getLevel()).append("\n");
        
        // 指挥官影响信息
        stats.append(Moci_CommanderEffects.getCommanderInfluenceDetails(commander));
        
        if (squadSize > 0) {
            stats.append("\n=== 编队成员详情 ===\n");
            
            float totalExperience = 0f;
            int totalLevel = 0;
            int activePilots = 0;
            
            // Each stored pilot is listed with its callsign, level and experience, then its talent
            // tags. A null slot prints a not-initialised line and is left out of the totals.
            for (int i = 0; i < squadSize; i++) {
                PersonAPI pilot = Moci_PilotManager.getPilot(commanderId, i, persistent);
                if (pilot != null) {
                    String callsign = Moci_PilotManager.getCallsign(commanderId, i, persistent);
                    float exp = Moci_PilotManager.getExperience(commanderId, i, persistent);
                    int level = pilot.getStats().getLevel();
                    
                    activePilots++;
                    totalExperience += exp;
                    totalLevel += level;
                    
                    stats.append(String.format("机师%d: %s (等级%d, 经验%.1f)\n", i+1, callsign, level, exp));
                    
                    // 显示特殊天赋
                    boolean hasSpecialTalent = false;
                    // Tags are checked independently, so one pilot can list several talents. The
                    // fallback line appears only when none of the five tags is present.
                    if (pilot.hasTag("moci_ace_pilot")) {
                        stats.append("  - 王牌机师\n");
                        hasSpecialTalent = true;
                    }
                    if (pilot.hasTag("moci_sharpshooter")) {
                        stats.append("  - 神射手\n");
                        hasSpecialTalent = true;
                    }
                    if (pilot.hasTag("moci_engineer")) {
                        stats.append("  - 工程师\n");
                        hasSpecialTalent = true;
                    }
                    if (pilot.hasTag("moci_tactician")) {
                        stats.append("  - 战术家\n");
                        hasSpecialTalent = true;
                    }
                    if (pilot.hasTag("moci_survivor")) {
                        stats.append("  - 幸存者\n");
                        hasSpecialTalent = true;
                    }
                    
                    if (!hasSpecialTalent) {
                        stats.append("  - 无特殊天赋\n");
                    }
                } else {
                    stats.append(String.format("机师%d: 未初始化\n", i+1));
                }
            }
            
            // 编队总体统计
            if (activePilots > 0) {
                stats.append(String.format("\n=== 编队统计 ===\n"));
                stats.append(String.format("活跃机师: %d/%d\n", activePilots, squadSize));
                stats.append(String.format("平均等级: %.1f\n", (float)totalLevel / activePilots));
                stats.append(String.format("总经验值: %.1f\n", totalExperience));
                // Efficiency is the share of filled slots: 3 pilots in a size-4 squad gives 75.0,
                // and %% prints a literal percent sign.
                stats.append(String.format("编队效率: %.1f%%\n", (float)activePilots / squadSize * 100f));
            }
        } else {
            // Reached when the stored size is 0 or less, before any tick has recorded a size.
            stats.append("\n编队状态: 未初始化\n");
            stats.append("说明: 编队将在首次战斗时自动初始化\n");
        }
        
        return stats.toString();
    }
}
