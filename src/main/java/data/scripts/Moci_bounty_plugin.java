/*
 * Hooks this mod into the game's load, new-game and save-load events. On application load it sets
 * up lighting data, subsystems, the deployment-point config and three textures. In battle it
 * supplies custom autofire AI for two weapon ids. On each save load it records whether the
 * extension pack is enabled and loads the gacha pool data. It then starts or restores the gacha
 * units, installs a once-per-second fleet script for the maintenance gantry, creates the
 * CombatSquad intel if it is absent and registers a battle listener. New games also set up Vortex
 * Clan faction relations.
 */
package data.scripts;

import com.fs.starfarer.api.BaseModPlugin;
import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.PluginPick;
import com.fs.starfarer.api.campaign.CampaignEventListener;
import com.fs.starfarer.api.campaign.CampaignPlugin;
import com.fs.starfarer.api.combat.AutofireAIPlugin;
import com.fs.starfarer.api.combat.ShipVariantAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.loading.VariantSource;
import com.fs.starfarer.api.util.IntervalUtil;
import com.fs.starfarer.api.util.Misc;

import data.campaign.intel.Moci_CombatSquadManagerIntel;
import data.hullmods.Moci_DynamicDeploymentConfig;
import data.scripts.impl.Moci_GachaManager;
import data.scripts.impl.Moci_GachaMobManager;
import data.scripts.weapons.ai.Moci_Aestivalis_Weapon1AI;
import data.scripts.weapons.ai.Moci_Weapon1AI;
import data.scripts.world.MociVortexClanGen;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.dark.shaders.light.LightData;
import org.dark.shaders.util.ShaderLib;
import org.dark.shaders.util.TextureData;
import org.json.JSONException;
import org.magiclib.subsystems.MagicSubsystemsManager;

/**
 * Both onNewGame and onGameLoad call registerCombatSquadBattleListener, which first removes any
 * existing listener of that class, so repeated calls leave one registered instance, held in
 * battleListener.
 */
public class Moci_bounty_plugin extends BaseModPlugin {
    
    private static final Logger log = Global.getLogger(Moci_bounty_plugin.class);
    /**
     * Mod id checked in onGameLoad through the mod manager.
     */
    private static final String MOD_ID_TO_CHECK = "lazyXmoci bountypack";
    /**
     * Sector memory flag set to true when the extension mod is not enabled and to false when it
     * is, rewritten on every load.
     */
    private static final String MEMORY_KEY = "$Moci_BountyExtension_unable";
    
    // 动态部署点系统控制开关
    // 设置为false将使用固定的1.5倍DP惩罚
    public static final boolean ENABLE_DYNAMIC_DEPLOYMENT = false;
    
    // CombatSquad经验系统：战斗监听器
    private Moci_CombatSquadBattleListener battleListener;

    // ReinWeissRitter 尾部贴图路径
    private static final String TAIL_S_SPRITE_PATH = "graphics/ships/Mobile_Suit/Moci_ReinWeissRitter/tail/ReinWeissRitter_tail_s.png";
    private static final String TAIL_M_SPRITE_PATH = "graphics/ships/Mobile_Suit/Moci_ReinWeissRitter/tail/ReinWeissRitter_tail_m.png";
    private static final String TAIL_L_SPRITE_PATH = "graphics/ships/Mobile_Suit/Moci_ReinWeissRitter/tail/ReinWeissRitter_tail_l.png";
    
    // 检查动态部署系统是否启用
    public static boolean isDynamicDeploymentEnabled() {
        // Returns a final constant, so the result is fixed at compile time.
        return ENABLE_DYNAMIC_DEPLOYMENT;
    }
    
    // 维修龙门效果管理器 - 定期检查并为舰船添加永久效果标记
    private static class MaintenanceGantryManager implements EveryFrameScript {
        /**
         * With equal minimum and maximum of 1 second, the interval elapses once for each second of
         * accumulated advance time.
         */
        private IntervalUtil updateInterval = new IntervalUtil(1f, 1f);
        /**
         * Starts at 0, so a fleet with no active gantry ships never triggers the marking pass
         * until the count first becomes nonzero.
         */
        private int lastMaintenanceGantryCount = 0;
        
        @Override
        public boolean isDone() {
            // Never reports done, so the sector keeps calling advance for as long as the script is
            // registered.
            return false; // 持续运行
        }
        
        @Override
        public boolean runWhilePaused() {
            // Time keeps accumulating while paused, so fleet changes made in a paused screen are
            // picked up.
            return true; // 暂停时也继续运行
        }
        
        @Override
        public void advance(float amount) {
            updateInterval.advance(amount);
            if (updateInterval.intervalElapsed()) {
                updateFleetEffects();
            }
        }

        /**
         * Counts unmothballed ships with the gantry hull mod and compares that count to the
         * previous one. Only when it differs does it add the fleet-effect perma mod to each member
         * that lacks it, then force one sync.
         */
        private void updateFleetEffects() {
            // Returns early when there is no sector or player fleet, for example outside a
            // campaign.
            if (!(Global.getSector() != null && Global.getSector().getPlayerFleet() != null)) {
                return;
            }
            if (Global.getSector().getPlayerFleet().getFleetData() == null) return;

            // 统计未封存且装有维修龙门的舰船数量
            int maintenanceGantryCount = 0;
            for (FleetMemberAPI fleetMember : Global.getSector().getPlayerFleet().getFleetData().getMembersListCopy()) {
                // Mothballed ships are left out, so mothballing a gantry ship changes the count
                // just as removing it does.
                if (fleetMember.getVariant().hasHullMod("Moci_open_maintenance_gantry") && !fleetMember.isMothballed()) {
                    maintenanceGantryCount++;
                }
            }

            // 仅当数量变化时才为所有船只添加永久标记
            if (maintenanceGantryCount == lastMaintenanceGantryCount) {
                // For example, a count of 2 followed by 2 returns here, while 2 followed by 1
                // falls through to the marking pass.
                return; // 无变化，跳过遍历与克隆
            }
            // Stored before the pass, so the same count does not trigger another pass on the next
            // tick.
            lastMaintenanceGantryCount = maintenanceGantryCount;

            boolean needSync = false; // 标记是否需要同步舰队状态
            // Marks every member lacking the effect mod, not only gantry carriers; the count only
            // decides when this pass runs.
            for (FleetMemberAPI fleetMember : Global.getSector().getPlayerFleet().getFleetData().getMembersListCopy()) {
                if (fleetMember.getVariant() == null) continue;

                if (!fleetMember.getVariant().hasHullMod("Moci_open_maintenance_gantry_fleet_effect")) {
                    // 克隆变体并添加永久hullmod标记
                    ShipVariantAPI v = fleetMember.getVariant().clone();
                    // The clone gets a REFIT source and a fresh id before being set on the member.
                    // The perma mod added next goes to that copy, not to the variant it was cloned
                    // from.
                    v.setSource(VariantSource.REFIT);
                    v.setHullVariantId(Misc.genUID());
                    fleetMember.setVariant(v, false, false);
                    v.addPermaMod("Moci_open_maintenance_gantry_fleet_effect");
                    needSync = true;
                }

            }

            // 只有在实际修改了变体时才调用forceSync()
            if (needSync) {
                // One sync after the loop instead of one per modified member.
                Global.getSector().getPlayerFleet().forceSync();
            }
        }
    }

    /**
     * ShaderLib.init runs first, then the light and texture CSVs are read for this mod.
     */
    public static void initShaderLib() {
        ShaderLib.init();
        LightData.readLightDataCSV("data/lights/Moci_light_data.csv");
        TextureData.readTextureDataCSV("data/lights/Moci_texture_data.csv");
    }

    @Override
    public PluginPick<AutofireAIPlugin> pickWeaponAutofireAI(WeaponAPI weapon) {
        // Both listed ids get their AI at HIGHEST priority.
        switch (weapon.getId()) {
            case "Moci_Weapon1":
                return new PluginPick<AutofireAIPlugin>(new Moci_Weapon1AI(weapon), CampaignPlugin.PickPriority.HIGHEST);
            case "Moci_Aestivalis_Weapon1":
                return new PluginPick<AutofireAIPlugin>(new Moci_Aestivalis_Weapon1AI(weapon), CampaignPlugin.PickPriority.HIGHEST);
        }
        // Any other weapon gets null, which leaves the choice of autofire AI to other plugins or
        // the game.
        return null;
    }

    @Override
    public void onApplicationLoad() throws Exception {
        
        // Shader setup runs before everything else at startup.
        initShaderLib();//shader架构

        // Magic Subsystems 初始化，失败时忽略
        try {
            MagicSubsystemsManager.initialize();
        } catch (Exception e)
        {

        }

        // 初始化动态部署点系统 - 在游戏启动时就确保系统正确加载
        initializeDynamicDeploymentSystem();

        // Load ReinWeissRitter tail textures
        Global.getSettings().loadTexture("graphics/ships/Mobile_Suit/Moci_ReinWeissRitter/tail/ReinWeissRitter_tail_s.png");
        Global.getSettings().loadTexture("graphics/ships/Mobile_Suit/Moci_ReinWeissRitter/tail/ReinWeissRitter_tail_m.png");
        Global.getSettings().loadTexture("graphics/ships/Mobile_Suit/Moci_ReinWeissRitter/tail/ReinWeissRitter_tail_l.png");
    }

    /**
     * 初始化动态部署点系统
     * 确保系统在游戏启动和读档时都正确配置
     */
    private void initializeDynamicDeploymentSystem() {
        // Pushes the compile-time switch into the hullmod config. Exceptions are logged rather
        // than thrown, so application load and save load continue.
        try {
            // 始终使用当前常量作为动态部署开关
            Moci_DynamicDeploymentConfig.setDynamicDeployment(ENABLE_DYNAMIC_DEPLOYMENT);

            log.info("动态部署点系统已禁用 - 将始终使用固定1.5倍部署点惩罚");
        } catch (Exception e) {
            log.error("初始化动态部署点系统失败: " + e.getMessage(), e);
        }
    }

    /**
     * Runs the extension check, gacha data, gacha units, gantry script, intel and battle listener,
     * in that order, on every load of a new or saved game.
     */
    public void onGameLoad(boolean newGame) {

        //扩展包相关
        // 检查扩展模组是否存在
        boolean isExtensionModEnabled = Global.getSettings().getModManager().isModEnabled(MOD_ID_TO_CHECK);
        // 写入内存：扩展包未启用时为true
        Global.getSector().getMemoryWithoutUpdate().set(MEMORY_KEY, !isExtensionModEnabled);

        // 读取抽卡池数据
        try{
            // Unlike the other steps, a failure here is rethrown as a RuntimeException, which
            // stops the rest of this method.
            Moci_GachaManager.loadGachaData(Moci_GachaManager.getInstance());
        }catch(JSONException | IOException e){
            Global.getLogger(this.getClass()).error("读取Moci抽卡数据失败");
            throw new RuntimeException(e);
        }

        // 初始化动态部署点系统 - 确保读档后也能正确加载配置
        initializeDynamicDeploymentSystem();

        // New games generate the gacha unit system; existing saves initialize it from the current
        // sector state.
        if(newGame){
            // 新游戏的情况下，生成抽卡系统与机体数据
            Moci_GachaMobManager.genGachaMobSystem();
        }else{
            // 初始化抽卡系统与机体数据
            Moci_GachaMobManager.initializeGachaMobSystem();
        }

        // 维修龙门效果管理：为新载入的游戏确保效果正确应用
        // 先检查是否已经有管理器在运行
        boolean hasMaintenanceScript = false;
        // Scans the sector scripts for a manager so that loading the same sector again does not
        // add a second copy.
        for (EveryFrameScript script : Global.getSector().getScripts()) {
            if (script instanceof MaintenanceGantryManager) {
                hasMaintenanceScript = true;
                break;
            }
        }

        // 如果没有管理器，添加一个
        if (!hasMaintenanceScript) {
            // Only a newly added manager gets the immediate pass below. Its count starts at 0, so
            // without the pass, ships would not be marked until the gantry count changes from 0.
            Global.getSector().addScript(new MaintenanceGantryManager());
            Global.getLogger(this.getClass()).info("维修龙门架管理器已添加到游戏脚本中");

            // 确保现有的舰船都有正确的维修龙门效果
            if (Global.getSector().getPlayerFleet() != null && Global.getSector().getPlayerFleet().getFleetData() != null) {
                boolean needSync = false;
                for (FleetMemberAPI fleetMember : Global.getSector().getPlayerFleet().getFleetData().getMembersListCopy()) {
                    if (fleetMember.getVariant() == null) continue;

                    // 如果船只没有永久效果标记，添加它
                    if (!fleetMember.getVariant().hasHullMod("Moci_open_maintenance_gantry_fleet_effect")) {
                        ShipVariantAPI v = fleetMember.getVariant().clone();
                        v.setSource(VariantSource.REFIT);
                        v.setHullVariantId(Misc.genUID());
                        fleetMember.setVariant(v, false, false);
                        v.addPermaMod("Moci_open_maintenance_gantry_fleet_effect");
                        needSync = true;
                    }
                }
                if (needSync) {
                    Global.getSector().getPlayerFleet().forceSync();
                    Global.getLogger(this.getClass()).info("维修龙门架舰队效果已应用到所有舰船");
                }
            }
        }

        // 运行CombatSquad机师管理Intel的创建
        Global.getLogger(this.getClass()).info("=== CombatSquad Intel管理系统初始化开始 ===");
        
        try {
            // 检查Intel是否已存在
            Global.getLogger(this.getClass()).info("检查是否已存在CombatSquad Intel...");
            // Looks the intel up by class, so at most one is created per sector through this path.
            boolean hasIntel = Global.getSector().getIntelManager().hasIntelOfClass(Moci_CombatSquadManagerIntel.class);
            Global.getLogger(this.getClass()).info("Intel存在检查结果: " + hasIntel);
            
            if (!hasIntel) {
                Global.getLogger(this.getClass()).info("正在创建新的CombatSquad Intel...");
                // Nothing here adds the intel to the manager. The check after construction only
                // logs whether the constructor registered it.
                Moci_CombatSquadManagerIntel intel = new Moci_CombatSquadManagerIntel();
                Global.getLogger(this.getClass()).info("CombatSquad Intel实例创建成功: " + intel.getClass().getName());
                
                boolean hasAfterCreation = Global.getSector().getIntelManager().hasIntelOfClass(Moci_CombatSquadManagerIntel.class);
                Global.getLogger(this.getClass()).info("Intel添加验证: " + hasAfterCreation);
                
                // 记录当前Intel总数
                Global.getLogger(this.getClass()).info("当前Intel总数: " + Global.getSector().getIntelManager().getIntel().size());
                Global.getLogger(this.getClass()).info("CombatSquad机师管理Intel创建完成");
            } else {
                Global.getLogger(this.getClass()).info("CombatSquad机师管理Intel已存在，跳过创建");
            }
        } catch (Exception e) {
            // Errors are logged and swallowed, so the battle listener is still registered
            // afterward.
            Global.getLogger(this.getClass()).error("CombatSquad Intel管理初始化失败: " + e.getMessage(), e);
        }
        
        Global.getLogger(this.getClass()).info("=== CombatSquad Intel管理系统初始化完成 ===");
        
        // CombatSquad经验系统：注册战斗监听器
        registerCombatSquadBattleListener();
    }

    /**
     * Sets up Vortex Clan faction relations; a failure is logged and does not prevent the listener
     * registration.
     */
    public void onNewGame() {
        // 初始化涡族派系关系
        try {
            MociVortexClanGen.initFactionRelationships(Global.getSector());
            log.info("初始化涡族关系成功");
        } catch (Exception e) {
            log.error("初始化涡族关系失败: " + e.getMessage(), e);
        }
        
        // CombatSquad经验系统：注册战斗监听器
        registerCombatSquadBattleListener();
    }
    
    /**
     * CombatSquad经验系统：注册战斗监听器
     * 移除已有的旧监听器后注册新的全局战斗监听器
     */
    private void registerCombatSquadBattleListener() {
        try {
            Global.getLogger(this.getClass()).info("=== CombatSquad机师经验系统初始化开始 ===");
            
            // 移除旧监听器（如果存在）
            for (CampaignEventListener l : new ArrayList<CampaignEventListener>(Global.getSector().getAllListeners())) {
                if (l instanceof Moci_CombatSquadBattleListener) {
                    Global.getSector().removeListener(l);
                    Global.getLogger(this.getClass()).info("【CombatSquad经验】移除旧战斗监听器");
                }
            }
            
            // 创建并注册新的战斗监听器
            battleListener = new Moci_CombatSquadBattleListener();
            // The new listener is kept in the field and added to the sector's listeners.
            Global.getSector().addListener(battleListener);
            
            Global.getLogger(this.getClass()).info("CombatSquad战斗监听器已注册");
        } catch (Exception e) {
            Global.getLogger(this.getClass()).error("【CombatSquad经验】注册监听器失败: " + e.getMessage(), e);
        }
        Global.getLogger(this.getClass()).info("=== CombatSquad机师经验系统初始化完成 ===");
    }
}
