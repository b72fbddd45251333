/*
 * A hull mod that requires the "Moci_CaptainMachine" hull mod and raises the ship's deployment
 * point cost. It sets that cost in two steps: a fixed multiplier before the ship exists, then one
 * from Moci_DynamicDeploymentCalculator once it does. After ship creation, and every campaign
 * frame for player-fleet members, it creates squad pilot data through Moci_PilotManager for a
 * non-default captain who has none yet. The squad size is the sum of member counts from the
 * captain's custom wingman list or from the SQUAD_CONFIGS table keyed by hull id. In combat it
 * registers one Moci_CombatSquadCombatPlugin per engine and hands each frame to
 * Moci_CombatSquadPilotIntegration.
 */
package data.hullmods;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipVariantAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.impl.campaign.ids.Ranks;
import com.fs.starfarer.api.ui.Alignment;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;

import data.scripts.Moci_CombatSquadCombatPlugin;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/**
 * 作战小队插件 V2 - 动态部署点计算
 * 
 * 功能：
 * 1. 需要已安装队长机船插
 * 2. 创建专属编队成员，支援作战
 * 3. 动态部署点计算
 * 4. 编队成员在CR低于阈值或母舰被击毁时撤退
 */
public class Moci_CombatSquadV2 extends BaseHullMod {
    
    // 常量配置
    public static float CR_RETREAT_THRESHOLD = 0.1f;  // 10% CR
    /**
     * Used only by getDescriptionParam, which truncates it to whole seconds, so 3.0f shows as
     * "3秒".
     */
    public static float TRAVEL_DRIVE_DURATION = 3.0f;  // 秒
    /**
     * Applied before ship creation and returned as the fallback when dynamic calculation fails;
     * getDescriptionParam shows it as (1.5 - 1) * 100 = "+50%".
     */
    public static float DEPLOYMENT_COST_MULT = 1.5f;  // 基础部署点消耗倍率（动态计算的基准值）
    
    // 状态键
    public static Object STATUS_KEY = new Object();
    
    /**
     * 获取舰船的编队配置
     * 优先检查队长配置，如果是默认队长则使用舰船配置
     */
    public static List<Moci_CombatSquadOfficierManager.SquadMember> getSquadConfig(ShipAPI ship) {
        // A null result means no squad, and getTotalSquadSize turns it into a size of zero.
        if (ship == null || ship.getHullSpec() == null) return null;
        
        // 获取舰船队长
        PersonAPI captain = ship.getCaptain();
        
        // 如果有非默认队长，尝试获取自定义编队配置
        if (captain != null && !captain.isDefault()) {
            // A non-default captain's custom list wins only when it is non-null and non-empty;
            // otherwise lookup falls through to the hull table.
            List<Moci_CombatSquadOfficierManager.SquadMember> customConfig = getCustomSquadConfig(captain.getId());
            if (customConfig != null && !customConfig.isEmpty()) {
                return customConfig;
            }
        }
        
        // 使用默认配置
        String hullId = ship.getHullSpec().getDParentHullId();
        // Uses the parent hull id when getDParentHullId reports one, so hulls sharing a parent
        // share one table entry, and falls back to the ship's own hull id otherwise.
        if (hullId == null) {
            hullId = ship.getHullSpec().getHullId();
        }
        // Hulls with no table entry yield null here.
        return Moci_CombatSquadOfficierManager.SQUAD_CONFIGS.get(hullId);
    }
    
    /**
     * 获取自定义编队配置
     * 从CustomWingmanManager获取自定义僚机信息
     */
    private static List<Moci_CombatSquadOfficierManager.SquadMember> getCustomSquadConfig(String commanderId) {
        // Builds exactly one entry per squad slot reported by Moci_PilotManager, filling each slot
        // independently.
        List<Moci_CombatSquadOfficierManager.SquadMember> customSquad = new ArrayList<>();
        
        // 获取编队规模
        int squadSize = Moci_PilotManager.getSquadSize(commanderId);
        
        // 默认配置
        List<Moci_CombatSquadOfficierManager.SquadMember> defaultConfig = getDefaultSquadConfig(commanderId);
        
        // 为每个僚机获取对应的配置
        for (int i = 0; i < squadSize; i++) {
            // 尝试获取自定义僚机
            Moci_CustomWingmanManager.CustomWingmanShip customShip = Moci_CustomWingmanManager.getCustomWingmanShip(commanderId, i);
            
            // Slot precedence is custom wingman, then the default entry at the same index, then
            // the fixed fallback. With squadSize 3, a custom ship at slot 1 and a two-entry
            // default list, the result is default[0], custom, fallback.
            if (customShip != null) {
                // 为自定义僚机创建SquadMember
                Moci_CombatSquadOfficierManager.SquadMember member = 
                    new Moci_CombatSquadOfficierManager.SquadMember(
                        customShip.variantId,  // 舰船变体ID
                        customShip.displayName,  // 显示名称
                        1,  // count
                        3,  // 官员等级
                        new String[]{"helmsmanship", "combat_endurance"},  // 默认技能
                        "aggressive"  // 默认性格（激进）
                    );
                // Custom wingmen always get count 1, officer level 3, the same two skills and an
                // aggressive personality, whatever the ship.
                customSquad.add(member);
            } else {
                // 如果没有自定义僚机，使用默认配置
                if (defaultConfig != null && i < defaultConfig.size()) {
                    // Default entries are copied by index with their own count, so the later count
                    // sum can exceed squadSize when such an entry has count above 1.
                    customSquad.add(defaultConfig.get(i));
                } else {
                    // 兜底：默认僚机
                    Moci_CombatSquadOfficierManager.SquadMember member = 
                        new Moci_CombatSquadOfficierManager.SquadMember(
                            "Moci_MS_06",  //扎古标准型
                            "扎古_标准型",  // 显示名称
                            1,  // count
                            2,  // 官员等级
                            new String[]{"helmsmanship", "combat_endurance"},  // 默认技能
                            "aggressive"  // 默认性格（激进）
                        );
                    // The fallback member has officer level 2, one lower than a custom wingman.
                    customSquad.add(member);
                }
            }
        }
        
        // When squadSize is zero or negative the loop never runs, and null sends getSquadConfig on
        // to the hull table.
        return customSquad.isEmpty() ? null : customSquad;
    }
    
    /**
     * 获取默认编队配置
     * 根据队长所在舰船的船体获取
     */
    private static List<Moci_CombatSquadOfficierManager.SquadMember> getDefaultSquadConfig(String commanderId) {
        // Resolves the hull from the ship the captain commands in the player fleet, not from the
        // ship being configured.
        FleetMemberAPI commanderShip = getCommanderShipByOfficerId(commanderId);
        if (commanderShip == null) return null;
        
        // Unlike getSquadConfig, this assumes the found member has a hull spec.
        String hullId = commanderShip.getHullSpec().getDParentHullId();
        if (hullId == null) {
            hullId = commanderShip.getHullSpec().getHullId();
        }
        return Moci_CombatSquadOfficierManager.SQUAD_CONFIGS.get(hullId);
    }
    
    /**
     * 根据官员ID获取玩家舰队中对应的舰船
     */
    private static FleetMemberAPI getCommanderShipByOfficerId(String commanderId) {
        CampaignFleetAPI playerFleet = Global.getSector().getPlayerFleet();
        // Without a player fleet there is no default config, and getCustomSquadConfig uses the
        // fallback member for every slot without a custom wingman.
        if (playerFleet == null) return null;
        
        // Scans a copy of the member list; the first member whose captain id matches is returned.
        // commanderId must be non-null for the equals call.
        for (FleetMemberAPI ship : playerFleet.getFleetData().getMembersListCopy()) {
            PersonAPI captain = ship.getCaptain();
            if (captain != null && commanderId.equals(captain.getId())) {
                return ship;
            }
        }
        
        return null;
    }
    
    /**
     * 获取舰船的编队总规模
     */
    private static int getTotalSquadSize(ShipAPI ship) {
        List<Moci_CombatSquadOfficierManager.SquadMember> config = getSquadConfig(ship);
        if (config == null) return 0;
        
        int total = 0;
        for (Moci_CombatSquadOfficierManager.SquadMember member : config) {
            // Sums counts rather than entries, so entries with counts 2 and 1 give a size of 3.
            total += member.count;
        }
        return total;
    }
    
    /**
     * 获取舰船变体的编队总规模
     */
    private static int getTotalSquadSize(ShipVariantAPI variant) {
        // This variant-based overload reads only the hull table and ignores any captain's custom
        // wingmen. It serves advanceInCampaign, where only the variant is at hand.
        if (variant == null || variant.getHullSpec() == null) return 0;
        
        // 获取基础舰船配置
        String hullId = variant.getHullSpec().getDParentHullId();
        if (hullId == null) {
            hullId = variant.getHullSpec().getHullId();
        }
        
        // 从配置中获取编队规模
        List<Moci_CombatSquadOfficierManager.SquadMember> config = 
            Moci_CombatSquadOfficierManager.SQUAD_CONFIGS.get(hullId);
        if (config == null) return 0;
        
        int total = 0;
        for (Moci_CombatSquadOfficierManager.SquadMember member : config) {
            total += member.count;
        }
        return total;
    }
    
    /**
     * 翻译性格特质为中文
     */
    private static String translatePersonality(String personality) {
        // Known personality ids map to Chinese labels; any other string is returned unchanged.
        switch (personality) {
            case "timid": return "胆小";
            case "cautious": return "谨慎";
            case "steady": return "沉着";
            case "aggressive": return "激进";
            case "reckless": return "鲁莽";
            default: return personality;
        }
    }
    
    /**
     * 创建编队成员官员
     */
    private static PersonAPI createSquadOfficer(Moci_CombatSquadOfficierManager.SquadMember memberConfig) {
        // The officer's level, skills and personality all come from the squad member config; each
        // listed skill is set to level 1.
        PersonAPI officer = Global.getFactory().createPerson();
        officer.setFaction("player");
        officer.setPortraitSprite("graphics/portraits/Moci_mob.png");
        officer.getStats().setLevel(memberConfig.officerLevel);
        
        // 设置技能
        for (String skill : memberConfig.skills) {
            officer.getStats().setSkillLevel(skill, 1.0f);
        }
        
        // 设置性格
        officer.setPersonality(memberConfig.personality);
        
        // 设置军衔
        officer.setRankId(Ranks.SPACE_LIEUTENANT);
        // Clearing the post leaves only the lieutenant rank set on the officer.
        officer.setPostId(null);
        
        return officer;
    }
    
    @Override
    public void applyEffectsBeforeShipCreation(ShipAPI.HullSize hullSize, MutableShipStatsAPI stats, String id) {
        // 设置部署点消耗（基础值，会在 applyEffectsAfterShipCreation 中动态调整）
        float deploymentMultiplier = DEPLOYMENT_COST_MULT;
        // Stored under the hull mod id, so the dynamic value set after ship creation replaces this
        // one instead of stacking on it.
        stats.getDynamic().getMod("deployment_points_mod").modifyMult(id, deploymentMultiplier);
    }
    
    @Override
    public void applyEffectsAfterShipCreation(ShipAPI ship, String id) {
        // 处理作战小队安装（必要时创建编队）
        handleCombatSquadInstallation(ship);
        
        // 动态计算部署点消耗
        applyDynamicDeploymentCost(ship, id);
    }
    
    /**
     * 动态调整部署点消耗
     * 计算失败时保持固定惩罚
     */
    private void applyDynamicDeploymentCost(ShipAPI ship, String id) {
        // Without mutable stats there is nothing to modify, and the fixed multiplier stays.
        if (ship == null || ship.getMutableStats() == null) {
            return;
        }
        
        // Removing the modifier and re-adding it under the same id replaces the value. If the
        // calculator returns 1.8, cost becomes ×1.8 instead of ×1.5; on any exception the ×1.5 set
        // earlier stays in place.
        try {
            // 动态计算部署点倍率
            float dynamicMultiplier = Moci_DynamicDeploymentCalculator.calculateDeploymentMultiplier(ship);
            
            // 重新计算部署点消耗修饰符
            // 先移除之前的修饰符，再应用新的值
            ship.getMutableStats().getDynamic().getMod("deployment_points_mod").unmodify(id);
            ship.getMutableStats().getDynamic().getMod("deployment_points_mod").modifyMult(id, dynamicMultiplier);
        } catch (Exception e) {
            // 计算异常时保持固定惩罚
            Global.getLogger(Moci_CombatSquadV2.class).error("应用动态部署点计算失败，保持固定惩罚 [ship=" + (ship != null ? ship.getHullSpec().getHullId() : "null") + "]: " + e.getMessage(), e);
        }
    }
    
    /**
     * 检查是否是玩家的舰船
     * 使用官方API来判断舰船是否属于玩家舰队
     */
    private boolean isPlayerShip(ShipAPI ship) {
        // Compares the owning fleet's faction id with the player faction id when the fleet is
        // reachable, and otherwise falls back to the ship's original owner.
        if (ship == null) return false;
        
        // 方法1：通过FleetMember检查（最可靠）
        if (com.fs.starfarer.api.Global.getSector() != null &&
            ship.getFleetMember() != null) {
            FactionAPI playerFaction =
                com.fs.starfarer.api.Global.getSector().getPlayerFaction();
            if (playerFaction != null &&
                ship.getFleetMember().getFleetData() != null &&
                ship.getFleetMember().getFleetData().getFleet() != null) {
                FactionAPI shipFaction =
                    ship.getFleetMember().getFleetData().getFleet().getFaction();
                // Once the fleet is reachable, this result is final; a faction mismatch does not
                // fall through to the owner check.
                return shipFaction != null &&
                    shipFaction.getId().equals(playerFaction.getId());
            }
        }
        
        // 方法2：通过originalOwner检查（备用方式）
        // originalOwner: 0 = player, 1 = enemy
        return ship.getOriginalOwner() == 0;
    }
    
    @Override
    public boolean isApplicableToShip(ShipAPI ship) {
        if (ship == null || ship.getVariant() == null) return false;
        // The only requirement is the captain-machine hull mod on the same variant.
        return ship.getVariant().getHullMods().contains("Moci_CaptainMachine");
    }
    
    @Override
    public String getUnapplicableReason(ShipAPI ship) {
        // Checks in the same order as isApplicableToShip; a null reason means the mod can be
        // installed.
        if (ship == null) return "舰船为空";
        if (ship.getVariant() == null) return "舰船变体为空";
        if (!ship.getVariant().getHullMods().contains("Moci_CaptainMachine")) {
            return "需要安装队长机船插";
        }
        return null;
    }
    
    @Override
    public void addPostDescriptionSection(TooltipMakerAPI tooltip, ShipAPI.HullSize hullSize, ShipAPI ship, float width, boolean isForModSpec) {
        float pad = 10f;
        float opad = 5f;
        Color h = Misc.getHighlightColor();
        Color g = Misc.getPositiveHighlightColor();
        Color b = Misc.getNegativeHighlightColor();
        
        tooltip.addSectionHeading("作战小队", Alignment.MID, opad);
        
        // The highlighted phrase states that squad members do not use deployment points.
        tooltip.addPara("战斗开始时召唤专属编队支援作战。编队成员 %s 。", pad, h, "不占用部署点");
        
        // The threshold 0.1 is rendered as "10%".
        tooltip.addPara("当编队成员自身CR低于 %s 或母舰被击毁时，对应成员将开始撤退。", pad, h,
            (int)(CR_RETREAT_THRESHOLD * 100) + "%");
        
        // 动态部署点消耗说明
        Moci_DeploymentDescriptionGenerator.addDynamicDeploymentDescription(tooltip, ship, width, isForModSpec);
        
        // 显示作战小队的具体数据
        Moci_CombatSquadUI.addCombatSquadDescription(tooltip, ship, width, isForModSpec);
    }
    
    @Override
    public String getDescriptionParam(int index, ShipAPI.HullSize hullSize) {
        // Index 0 is the retreat threshold, index 1 the travel drive time and index 2 the base
        // cost increase; any other index gives null.
        if (index == 0) return "" + (int)(CR_RETREAT_THRESHOLD * 100) + "%";
        if (index == 1) return "" + (int)TRAVEL_DRIVE_DURATION + "秒";
        if (index == 2) return "+" + (int)((DEPLOYMENT_COST_MULT - 1.0f) * 100) + "%";
        return null;
    }
    
    @Override
    public int getDisplaySortOrder() {
        return 3000;
    }
    
    /**
     * 在战役中每帧更新
     * 玩家舰队中的队长尚无编队数据时，按变体配置创建编队
     */
    public void advanceInCampaign(FleetMemberAPI member, float amount) {
        // Members without fleet data or a fleet are skipped before the player-fleet check.
        if (member.getFleetData() == null) return;
        
        CampaignFleetAPI fleet = member.getFleetData().getFleet();
        if (fleet == null) return;
        
        // 只处理玩家舰队
        if (!fleet.isPlayerFleet()) return;
        
        PersonAPI captain = member.getCaptain();
        // Default captains never get a squad, matching handleCombatSquadInstallation.
        if (captain == null || captain.isDefault()) return;
        
        // 确保队长机系统启用
        if (!Moci_CombatSquadPilotConfig.isPilotSystemEnabled() ||
            !Moci_CombatSquadPilotConfig.useDynamicPilots()) {
            return;
        }
        
        // 编队数据不存在时创建
        if (!hasExistingSquad(captain)) {
            // Size comes from the variant's hull entry only, so a hull without a table entry
            // creates nothing.
            int newSquadSize = getTotalSquadSize(member.getVariant());
            if (newSquadSize > 0) {
                try {
                    // Passes no ship and always requests persistent storage, since a player fleet
                    // exists at this point.
                    Moci_PilotManager.createSquadPilots(captain, null, newSquadSize, true);
                } catch (Exception e) {
                    // 静默处理异常
                }
            }
        }
    }
    
    /**
     * 在战斗中每帧更新
     */
    @Override
    public void advanceInCombat(ShipAPI ship, float amount) {
        // Destroyed ships stop driving squad logic.
        if (!ship.isAlive()) return;
        
        CombatEngineAPI engine = Global.getCombatEngine();
        if (engine == null) return;
        
        // 确保插件已注册
        if (!engine.getCustomData().containsKey("Moci_CombatSquadCombatPlugin_Registered")) {
            engine.addPlugin(new Moci_CombatSquadCombatPlugin());
            engine.getCustomData().put("Moci_CombatSquadCombatPlugin_Registered", true);
        }
        
        // 初始化官员和检查状态由 Moci_CombatSquadPilotIntegration 处理
        try {
            com.fs.starfarer.api.combat.ShipAPI shipAPI = (com.fs.starfarer.api.combat.ShipAPI) ship;
            // All per-frame squad work for this ship goes through the integration class.
            Moci_CombatSquadPilotIntegration.integrateWithCombatSquad(shipAPI, amount);
        } catch (Exception e) {
            // 静默处理异常
        }
    }
    
    // ==================== 动态部署点计算公共方法 ====================
    
    /**
     * 获取当前的部署点倍率
     * 
     * @param ship 舰船对象
     * @return 当前部署点倍率，计算失败时返回基础倍率
     */
    public static float getCurrentDeploymentMultiplier(ShipAPI ship) {
        // A null ship gets the base multiplier instead of a calculated one.
        if (ship == null) {
            return DEPLOYMENT_COST_MULT;
        }
        
        try {
            return Moci_DynamicDeploymentCalculator.calculateDeploymentMultiplier(ship);
        } catch (Exception e) {
            return DEPLOYMENT_COST_MULT;
        }
    }
    
    /**
     * 获取部署点计算详细信息
     * 
     * @param ship 舰船对象
     * @return 计算详情，失败时返回 null
     */
    public static Moci_DynamicDeploymentCalculator.CalculationDetails getDeploymentCalculationDetails(ShipAPI ship) {
        // Callers must handle null both for a null ship and for a failed calculation.
        if (ship == null) {
            return null;
        }
        
        try {
            return Moci_DynamicDeploymentCalculator.getCalculationDetails(ship);
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * 刷新部署点消耗
     * 异常时只记录日志
     * 
     * @param ship 舰船对象
     */
    public static void refreshDeploymentCost(ShipAPI ship) {
        if (ship == null || ship.getMutableStats() == null) {
            return;
        }
        
        try {
            // 清除缓存，确保下次计算使用最新状态
            Moci_DeploymentCalculationCache.invalidateCache(ship);
            
            // 重新计算部署点倍率
            float dynamicMultiplier = Moci_DynamicDeploymentCalculator.calculateDeploymentMultiplier(ship);
            // A fixed id; this replaces the modifier from applyDynamicDeploymentCost only when the
            // hull mod id passed there is this same string.
            String id = "Moci_CombatSquad";
            
            // 重新计算部署点消耗修饰符
            // 先移除之前的修饰符，再应用新的值
            ship.getMutableStats().getDynamic().getMod("deployment_points_mod").unmodify(id);
            ship.getMutableStats().getDynamic().getMod("deployment_points_mod").modifyMult(id, dynamicMultiplier);
        } catch (Exception e) {
            Global.getLogger(Moci_CombatSquadV2.class).error("刷新部署点计算失败 [ship=" + (ship != null ? ship.getHullSpec().getHullId() : "null") + "]: " + e.getMessage(), e);
        }
    }
    
    /**
     * 清除指定指挥官的缓存
     * 
     * @param commanderId 指挥官 ID，null 或空时不做任何操作
     */
    public static void invalidateCommanderCache(String commanderId) {
        // Null or empty ids are ignored, so no cache entry is touched.
        if (commanderId != null && !commanderId.isEmpty()) {
            Moci_DeploymentCalculationCache.invalidateCacheByCommander(commanderId);
        }
    }
    
    /**
     * 获取缓存统计信息
     * 
     * @return 缓存统计信息
     */
    public static Moci_DeploymentCalculationCache.CacheStatistics getCacheStatistics() {
        // Passes straight through to the cache.
        return Moci_DeploymentCalculationCache.getStatistics();
    }
    
    /**
     * 重置 Manager 自动打开状态
     */
    public static void resetManagerAutoOpenStatus() {
        // 无操作
    }
    
    // ==================== 私有方法 ====================
    
    /**
     * 处理作战小队插件安装
     */
    private void handleCombatSquadInstallation(ShipAPI ship) {
        // 检查是否是玩家舰船
        if (!isPlayerShip(ship)) return;
        
        // 获取官员，默认队长不处理
        PersonAPI officer = ship.getCaptain();
        // Default captains are skipped, so a ship without an assigned officer never gets squad
        // data.
        if (officer == null || officer.isDefault()) return;
        
        // 检查是否已存在编队
        if (hasExistingSquad(officer)) {
            // An existing squad is never rebuilt, which keeps repeated ship creation from creating
            // pilots twice.
            return;
        }
        
        // 检查是否启用了动态官员系统
        if (Moci_CombatSquadPilotConfig.isPilotSystemEnabled() &&
            Moci_CombatSquadPilotConfig.useDynamicPilots()) {
            
            // 创建队长机编队
            createOfficerSquad(ship, officer);
        }
    }
    
    /**
     * 检查队长是否已存在编队
     */
    private boolean hasExistingSquad(PersonAPI officer) {
        if (officer == null) return false;
        
        String commanderId = officer.getId();
        
        // 存档已加载时使用持久数据
        boolean persistentStorageReady = Global.getSector() != null;
        // Reads persistent data only when a sector is loaded; otherwise the pilot manager is asked
        // with the flag false.
        boolean hasName = Moci_PilotManager.hasSquadName(commanderId, persistentStorageReady);
        int squadSize = Moci_PilotManager.getCurrentSquadSize(commanderId, persistentStorageReady);
        
        // Either a saved squad name or a positive current size counts as an existing squad.
        boolean hasExisting = hasName || squadSize > 0;
        
        return hasExisting;
    }
    
    /**
     * 为队长创建编队
     */
    private void createOfficerSquad(ShipAPI ship, PersonAPI officer) {
        
        try {
            // 获取编队总规模
            int squadSize = getTotalSquadSize(ship);
            // A size of zero, from no config or from counts summing to zero, creates no pilots.
            if (squadSize <= 0) {
                return;
            }
            
            // 创建编队数据，存档已加载时写入持久数据
            boolean persistent = Global.getSector() != null;
            // Unlike the campaign path, this passes the ship and writes persistent data only when
            // a sector is loaded.
            Moci_PilotManager.createSquadPilots(officer, ship, squadSize, persistent);
            
        } catch (Exception e) {
            // 静默处理异常
        }
    }
}
