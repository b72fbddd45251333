/*
 * Gives ships with hull id "Moci_Hiryu" or "Moci_Hiryu_default_D" one of three ship systems,
 * picked by which marker hull mod is installed, and moves to the next system when that marker is
 * removed. Per-ship state lives in a map in the sector's persistent data. Its key comes from the
 * fleet member id or, failing that, from the hull id and a string hash. Before creation, the code
 * compares the current markers with those last seen, adds the successor of a removed one, and
 * swaps the system by cloning the hull spec through reflection. After creation it repairs missing
 * markers or records, and a per-frame script adds the default marker to player-fleet ships that
 * lack one.
 */
package data.hullmods;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipHullSpecAPI;
import com.fs.starfarer.api.combat.ShipVariantAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.ui.Alignment;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 飞龙战舰战术系统切换器
 * 使用全局数据持久化，确保插件状态在舰船生成前后保持一致
 */
public class Moci_Pa_HiryuSystemSwitcher extends BaseHullMod {
    
    // 战术系统配置
    public static class SystemConfig {
        /**
         * System id written via setShipSystemId onto a cloned hull spec.
         */
        public final String systemId;
        /**
         * Marker added when this one is removed; the entries form the cycle highenergy, then
         * recall, then plasma, then back to highenergy.
         */
        public final String nextHullmodId;
        public final String displayName;
        public final String description;
        
        public SystemConfig(String systemId, String nextHullmodId, String displayName, String description) {
            this.systemId = systemId;
            this.nextHullmodId = nextHullmodId;
            this.displayName = displayName;
            this.description = description;
        }
    }
    
    // 系统映射表
    private static final Map<String, SystemConfig> SYSTEM_CONFIGS = new HashMap<>();
    
    // 全局数据存储键
    private static final String GLOBAL_DATA_KEY = "moci_hiryu_system_data";
    
    private static boolean MONITOR_REGISTERED = false;
    
    static {
        // Keys are marker hull mod ids. A HashMap has no fixed iteration order, and that order
        // decides which marker wins where the loops below scan keySet.
        SYSTEM_CONFIGS.put("Moci_hiryu_system_highenergy", 
            new SystemConfig("highenergyfocus", "Moci_hiryu_system_recall", 
                "高能聚焦", "提供高能聚焦战术系统"));
        SYSTEM_CONFIGS.put("Moci_hiryu_system_recall", 
            new SystemConfig("recalldevice", "Moci_hiryu_system_plasma", 
                "召回指令", "提供召回指令战术系统"));
        SYSTEM_CONFIGS.put("Moci_hiryu_system_plasma", 
            new SystemConfig("plasmajets", "Moci_hiryu_system_highenergy", 
                "等离子推进器", "提供等离子推进器战术系统"));
    }
    
    /**
     * 舰船系统数据类
     */
    public static class ShipSystemData {
        public String permanentId;  // 永久标识符
        /**
         * Markers seen on the previous before-creation pass; any of them absent now counts as
         * removed.
         */
        public Set<String> lastKnownMods;  // 上次已知的系统附加状态
        /**
         * System the ship should end up with; the after-creation hook compares it against the live
         * system.
         */
        public String currentSystemId;  // 当前应该安装的系统
        /**
         * Stays false until the first before-creation pass, which skips removal detection so a
         * newly tracked ship does not look as if it lost mods.
         */
        public boolean isInitialized;  // 是否已初始化
        
        public ShipSystemData(String permanentId) {
            this.permanentId = permanentId;
            this.lastKnownMods = new HashSet<>();
            this.currentSystemId = null;
            this.isInitialized = false;
        }
    }
    
    /**
     * 获取全局系统数据映射
     */
    private static Map<String, ShipSystemData> getGlobalSystemData() {
        // The map is created lazily and stored under the key in persistent data, so it is saved
        // with the sector; the cast is unchecked and depends on the key holding only this map
        // type.
        Map<String, Object> globalData = Global.getSector().getPersistentData();
        Map<String, ShipSystemData> systemData = (Map<String, ShipSystemData>) globalData.get(GLOBAL_DATA_KEY);
        if (systemData == null) {
            systemData = new HashMap<>();
            globalData.put(GLOBAL_DATA_KEY, systemData);
        }
        return systemData;
    }
    
    /**
     * 获取舰船的永久标识符
     */
    private String getShipPermanentId(ShipVariantAPI variant) {
        if (variant == null) return null;
        
        // For "Moci_Hiryu_default_D" the 10-character suffix is cut off, giving "Moci_Hiryu", so
        // both hull ids share one fallback prefix.
        String hullId = variant.getHullSpec().getHullId();
        // 移除幻影船体的后缀，统一使用原始船体ID
        String trueHullId = hullId.endsWith("_default_D") ? 
            hullId.substring(0, hullId.length() - "_default_D".length()) : hullId;
        
        // 变体字符串的哈希值
        int variantHash = variant.toString().hashCode();
        
        // 优先使用舰队成员ID作为标识符
        MutableShipStatsAPI stats = variant.getStatsForOpCosts();
        // A fleet member id wins over the hash; only this branch produces the same key here and in
        // the ShipAPI-based method, because the fallbacks hash different objects.
        if (stats != null && stats.getFleetMember() != null) {
            String fleetMemberId = stats.getFleetMember().getId();
            if (fleetMemberId != null && !fleetMemberId.isEmpty()) {
                return "hiryu_" + fleetMemberId;
            }
        }
        
        // 回退到基于船体ID和哈希的ID
        String stableId = "hiryu_" + trueHullId + "_" + Integer.toHexString(variantHash);
        return stableId;
    }
    
    /**
     * 从ShipAPI获取永久标识符
     */
    private String getShipPermanentIdFromShip(ShipAPI ship) {
        if (ship == null) return null;
        
        String hullId = ship.getHullSpec().getHullId();
        // 移除幻影船体的后缀，统一使用原始船体ID
        String trueHullId = hullId.endsWith("_default_D") ? 
            hullId.substring(0, hullId.length() - "_default_D".length()) : hullId;
        
        // 优先使用舰队成员ID作为标识符
        if (ship.getFleetMember() != null) {
            String fleetMemberId = ship.getFleetMember().getId();
            if (fleetMemberId != null && !fleetMemberId.isEmpty()) {
                return "hiryu_" + fleetMemberId;
            }
        }
        
        // 回退到基于哈希的ID
        int shipHash = ship.toString().hashCode();
        // Same shape as the variant-based key, but the hash comes from the ShipAPI's toString
        // text.
        String stableId = "hiryu_" + trueHullId + "_" + Integer.toHexString(shipHash);

        return stableId;
    }
    
    @Override
    public void applyEffectsBeforeShipCreation(ShipAPI.HullSize hullSize, MutableShipStatsAPI stats, String id) {
        ShipVariantAPI variant = stats.getVariant();
        if (variant == null) return;
        
        // 检查是否为飞龙（包括幻影船体）
        String hullId = variant.getHullSpec().getHullId();
        // Exact hull ids only; unlike the recall mod, no D-parent lookup is done.
        if (!"Moci_Hiryu".equals(hullId) && !"Moci_Hiryu_default_D".equals(hullId)) {
            return; // 不是飞龙，直接返回
        }
        
        String permanentId = getShipPermanentId(variant);
        
        // 从全局持久数据获取舰船数据
        Map<String, ShipSystemData> globalData = getGlobalSystemData();
        // An unknown key gets a fresh, uninitialized record, stored at once so later passes find
        // it.
        ShipSystemData shipData = globalData.get(permanentId);
        if (shipData == null) {
            shipData = new ShipSystemData(permanentId);
            globalData.put(permanentId, shipData);
            
        }
        
        String currentSystemMod = null;
        Set<String> currentMods = new HashSet<>();
        
        // 检测当前附加的系统插件
        for (String modId : SYSTEM_CONFIGS.keySet()) {
            // Every installed marker goes into currentMods, but if several are installed,
            // currentSystemMod keeps whichever comes last in HashMap order.
            if (variant.hasHullMod(modId)) {
                currentSystemMod = modId;
                currentMods.add(modId);
            }
        }
        
        // 检测被移除的系统插件
        Set<String> removedMods = new HashSet<>();
        // Example: the last pass saw {recall} and none is present now, so recall counts as removed
        // and plasma is added below.
        if (shipData.isInitialized) {
            for (String modId : shipData.lastKnownMods) {
                if (!currentMods.contains(modId)) {
                    removedMods.add(modId);
                }
            }
        } else {
            shipData.isInitialized = true;
            // 如果没有安装任何系统插件，默认添加高能聚焦
            if (currentSystemMod == null) {
                variant.addMod("Moci_hiryu_system_highenergy");
                currentSystemMod = "Moci_hiryu_system_highenergy";
                currentMods.add(currentSystemMod);
                
                Global.getLogger(this.getClass()).info("飞龙系统切换器：为 " + permanentId + 
                    " (ID: " + hullId + ") 安装默认高能聚焦系统");
            }
        }
        
        // 处理系统切换：移除插件时切换到下一个系统
        if (!removedMods.isEmpty()) {
            for (String removedModId : removedMods) {
                SystemConfig config = SYSTEM_CONFIGS.get(removedModId);
                if (config != null && config.nextHullmodId != null) {
                    // 安装下一个系统插件
                    variant.addMod(config.nextHullmodId);
                    // Putting the successor into currentMods carries it into lastKnownMods, so the
                    // next pass will not treat it as removed.
                    currentMods.add(config.nextHullmodId);
                    
                    // 设置新的战术系统
                    SystemConfig nextConfig = SYSTEM_CONFIGS.get(config.nextHullmodId);
                    if (nextConfig != null) {
                        // Recorded before the spec swap, so the after-creation hook can retry the
                        // swap if it fails here.
                        shipData.currentSystemId = nextConfig.systemId;
                        
                        // 通过克隆HullSpec修改战术系统
                        if (setShipSystemSafely(variant, nextConfig.systemId)) {
                            Global.getLogger(this.getClass()).info("飞龙系统切换 " + permanentId + 
                                "：" + config.displayName + " -> " + nextConfig.displayName);
                        } else {
                            Global.getLogger(this.getClass()).warn("飞龙系统切换失败 " + permanentId + 
                                "：" + config.displayName + " -> " + nextConfig.displayName);
                        }
                    }
                    // The break sits inside the config check, so only the first removed mod with a
                    // config is handled; any others drop out of lastKnownMods without a switch.
                    break; // 只处理第一个被移除的插件
                }
            }
        }
        
        // 确定当前应该使用的系统
        if (currentSystemMod != null) {
            // currentSystemMod was read before the successor was added, so after a removal it is
            // null unless another marker remained, and the switch above alone sets the system.
            SystemConfig config = SYSTEM_CONFIGS.get(currentSystemMod);
            if (config != null) {
                shipData.currentSystemId = config.systemId;
                
                // 系统ID不一致时设置战术系统
                String currentSystemId = variant.getHullSpec().getShipSystemId();
                // The spec is replaced only when its system id differs, which avoids cloning on
                // every pass.
                if (!config.systemId.equals(currentSystemId)) {
                    setShipSystemSafely(variant, config.systemId);
                }
            }
        }
        
        // 更新已知的mod状态
        shipData.lastKnownMods = new HashSet<>(currentMods);
    }
    
    /**
     * 克隆HullSpecAPI
     */
    private static ShipHullSpecAPI cloneHullSpec(ShipHullSpecAPI originalSpec) {
        // clone is looked up on the runtime class with the signature ()Object; any lookup or
        // invocation error is logged and null is returned.
        try {
            // 使用反射调用clone方法
            java.lang.invoke.MethodHandles.Lookup lookup = java.lang.invoke.MethodHandles.lookup();
            Class<?> hullSpecClass = originalSpec.getClass();
            java.lang.invoke.MethodHandle cloneMethod = lookup.findVirtual(hullSpecClass, "clone", MethodType.methodType(Object.class));
            return (ShipHullSpecAPI) cloneMethod.invoke(originalSpec);
        } catch (Throwable t) {
            Global.getLogger(Moci_Pa_HiryuSystemSwitcher.class).error("克隆船体规格失败", t);
            return null;
        }
    }
    
    /**
     * 安全设置战术系统，使用HullSpec克隆方式
     */
    private boolean setShipSystemSafely(ShipVariantAPI variant, String systemId) {
        // The system id is set on a clone, and the variant's spec reference is then replaced;
        // callers learn the outcome only through the boolean.
        try {
            // 克隆HullSpecAPI以避免影响其他实例
            ShipHullSpecAPI originalSpec = variant.getHullSpec();
            ShipHullSpecAPI clonedSpec = cloneHullSpec(originalSpec);
            
            if (clonedSpec == null) {
                Global.getLogger(this.getClass()).warn("无法克隆HullSpec，跳过系统设置");
                return false;
            }
            
            // 在克隆的HullSpec上修改ShipSystemId
            clonedSpec.setShipSystemId(systemId);
            
            // 将修改后的HullSpec设置回Variant
            variant.setHullSpecAPI(clonedSpec);
            
            Global.getLogger(this.getClass()).info("成功设置战术系统: " + systemId);
            return true;
            
        } catch (Exception e) {
            Global.getLogger(this.getClass()).warn("设置战术系统失败: " + e.getMessage());
            return false;
        }
    }
    
    @Override
    public void applyEffectsAfterShipCreation(ShipAPI ship, String id) {
        if (ship == null) return;
        
        // 检查是否为飞龙（包括幻影船体）
        String hullId = ship.getHullSpec().getHullId();
        if (!"Moci_Hiryu".equals(hullId) && !"Moci_Hiryu_default_D".equals(hullId)) {
            return;
        }
        
        // This ShipAPI-based key reaches the record written before creation only when both sides
        // resolve a fleet member id.
        String permanentId = getShipPermanentIdFromShip(ship);
        
        // 从全局持久数据获取舰船数据
        Map<String, ShipSystemData> globalData = getGlobalSystemData();
        ShipSystemData shipData = globalData.get(permanentId);
        
        // 检查是否有系统插件
        String currentSystemMod = null;
        // Stops at the first marker met in HashMap order.
        for (String modId : SYSTEM_CONFIGS.keySet()) {
            if (ship.getVariant().hasHullMod(modId)) {
                currentSystemMod = modId;
                break;
            }
        }
        
        // 如果没有系统插件，添加默认的高能聚焦
        if (currentSystemMod == null) {
            Global.getLogger(this.getClass()).info("飞龙系统切换器：检测到 " + permanentId + 
                " (ID: " + hullId + ") 没有系统切换插件，添加默认高能聚焦系统");
            
            // Only the marker is added and highenergyfocus recorded; the check below performs the
            // actual system swap.
            ship.getVariant().addMod("Moci_hiryu_system_highenergy");
            if (shipData == null) {
                shipData = new ShipSystemData(permanentId);
                globalData.put(permanentId, shipData);

            }
            shipData.currentSystemId = "highenergyfocus";
            shipData.isInitialized = true;
            
            Global.getLogger(this.getClass()).info("飞龙系统切换器：为 " + permanentId + 
                " (ID: " + hullId + ") 舰船创建后安装默认高能聚焦系统");
        } else if (shipData == null) {
            // 如果数据丢失但有系统插件，重新初始化数据
            shipData = new ShipSystemData(permanentId);
            globalData.put(permanentId, shipData);
            
            // Rebuilds a lost record from the installed marker; for example, a recall marker gives
            // recalldevice.
            SystemConfig config = SYSTEM_CONFIGS.get(currentSystemMod);
            if (config != null) {
                shipData.currentSystemId = config.systemId;
            }
            shipData.isInitialized = true;
            
        }
        
        // 确保系统ID设置正确
        if (shipData.currentSystemId != null) {
            // A missing system is compared as the text "null", which matches no configured id, so
            // the swap runs.
            String currentSystemId = ship.getSystem() != null ? 
                ship.getSystem().getId() : "null";
                
            if (!shipData.currentSystemId.equals(currentSystemId)) {
                Global.getLogger(this.getClass()).info("飞龙系统切换器：为 " + permanentId + 
                    " (ID: " + hullId + ") 设置战术系统为 " + shipData.currentSystemId);
                
                // The swap targets the live ship's variant; the custom data tag is written only on
                // the branch where the ids already match.
                setShipSystemSafely(ship.getVariant(), shipData.currentSystemId);
            } else {
                ship.setCustomData("moci_hiryu_system_id", shipData.currentSystemId);
            }
        }
    }
    
    @Override
    public void addPostDescriptionSection(TooltipMakerAPI tooltip, ShipAPI.HullSize hullSize, 
                                         ShipAPI ship, float width, boolean isForModSpec) {
        float pad = 10f;
        float opad = 5f;
        Color h = Misc.getHighlightColor();
        Color positive = Misc.getPositiveHighlightColor();
        
        tooltip.addSectionHeading("飞龙战术系统切换器", Alignment.MID, opad);
        tooltip.addPara("允许飞龙在三种战术系统间切换：", pad);
        tooltip.addPara("- %s - 提供高能聚焦战术系统", pad, h, "高能聚焦");
        tooltip.addPara("- %s - 提供召回指令战术系统", pad, h, "召回指令");
        tooltip.addPara("- %s - 提供等离子推进器战术系统", pad, h, "等离子推进器");
    }
    
    @Override
    public boolean isApplicableToShip(ShipAPI ship) {
        if (ship == null) return false;
        String hullId = ship.getHullSpec().getHullId();
        // Same two exact hull ids as the creation hooks.
        return "Moci_Hiryu".equals(hullId) || "Moci_Hiryu_default_D".equals(hullId);
    }
    
    @Override
    public String getUnapplicableReason(ShipAPI ship) {
        if (ship == null) return null;
        if (!"Moci_Hiryu".equals(ship.getHullSpec().getHullId()) && 
            !"Moci_Hiryu_default_D".equals(ship.getHullSpec().getHullId())) {
            return "只能安装在飞龙级战舰上";
        }
        return null;
    }
    
    /**
     * 该脚本用于强制检查玩家舰队中所有飞龙是否有系统切换插件
     * 每10帧检查一次，为缺少插件的飞龙添加默认系统
     */
    public static class HiryuSystemMonitor implements EveryFrameScript {
        /**
         * Makes the start message log only on the first advance call.
         */
        private boolean firstRun = true;
        /**
         * Frame counter; the fleet scan runs on every tenth call, after which the counter resets
         * to 0.
         */
        private int count = 0;
        
        @Override
        public void advance(float amount) {
            if (firstRun) {
                Global.getLogger(Moci_Pa_HiryuSystemSwitcher.class).info("Hiryu System Monitor started");
                firstRun = false;
            }
            
            // Check every 10 frames
            count++;
            if (count < 10) return;
            count = 0;
            
            CampaignFleetAPI playerFleet = Global.getSector().getPlayerFleet();
            // With no player fleet the scan is skipped, and the counter was already reset, so the
            // next try comes ten frames later.
            if (playerFleet == null) return;
            
            boolean madeChanges = false;
            
            // Check all fleet members
            List<FleetMemberAPI> allShips = playerFleet.getFleetData().getMembersListCopy();
            for (FleetMemberAPI member : allShips) {
                if (member == null) continue;
                
                // Check if it's a Hiryu (including illusion hull)
                String hullId = member.getHullSpec().getHullId();
                // Same hull ids as the hull mod hooks; every match is logged on every scan.
                if ("Moci_Hiryu".equals(hullId) || "Moci_Hiryu_default_D".equals(hullId)) {
                    Global.getLogger(Moci_Pa_HiryuSystemSwitcher.class).info("Found Hiryu: " + member.getShipName() + 
                        ", hullId: " + hullId);
                    
                    ShipVariantAPI variant = member.getVariant();
                    if (variant == null) continue;
                    
                    // Check if it has any system switch mod
                    boolean hasAnySystemMod = false;
                    // Any one of the three markers counts as present.
                    for (String modId : SYSTEM_CONFIGS.keySet()) {
                        if (variant.hasHullMod(modId)) {
                            hasAnySystemMod = true;
                            break;
                        }
                    }
                    
                    // If no system switch mod, add default high energy system
                    if (!hasAnySystemMod) {
                        Global.getLogger(Moci_Pa_HiryuSystemSwitcher.class).info("Adding default high energy system to " + member.getShipName());
                        // Only the marker is added to the variant; the persistent record is not
                        // touched here.
                        variant.addMod("Moci_hiryu_system_highenergy");
                        madeChanges = true;
                    }
                }
            }
            
            // If changes were made, sync the fleet
            if (madeChanges) {
                // Called at most once per scan, and only if at least one marker was added.
                Global.getSector().getPlayerFleet().getFleetData().setSyncNeeded();
                Global.getLogger(Moci_Pa_HiryuSystemSwitcher.class).info("Made changes to fleet, sync needed");
            }
        }
        
        /**
         * Returning false keeps the script running with no end.
         */
        @Override
        public boolean isDone() {
            // Never remove this, run forever
            return false;
        }
        
        @Override
        public boolean runWhilePaused() {
            // Not advanced while paused, so frames are counted only while the game runs.
            return false;
        }
    }
}
