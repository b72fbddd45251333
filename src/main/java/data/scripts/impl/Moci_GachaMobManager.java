/*
 * Creates and runs a hostile faction's star system whose fleets grow stronger as the player
 * defeats them. Initialization either only re-registers the battle listener, when the system is
 * already flagged or found by name, or builds the system and attaches a VortexFleetManager that
 * periodically spawns fleets tagged with MemKey in memory. When the player wins a battle involving
 * a tagged fleet, the listener bumps a defeat counter in sector persistent data.
 * getCurrentFleetStrengthRange reads that counter to size new fleets and to decide whether they
 * patrol or sit dormant. Each spawned fleet carries a despawner that removes it after its lifetime
 * once the player is far away.
 */
package data.scripts.impl;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.BaseCampaignEventListener;
import com.fs.starfarer.api.campaign.BattleAPI;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.FleetAssignment;
import com.fs.starfarer.api.campaign.PlanetAPI;
import com.fs.starfarer.api.campaign.RepLevel;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.listeners.ListenerManagerAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.fleet.FleetMemberType;
import com.fs.starfarer.api.impl.campaign.fleets.FleetFactoryV3;
import com.fs.starfarer.api.impl.campaign.fleets.FleetParamsV3;
import com.fs.starfarer.api.impl.campaign.intel.bases.PirateBaseManager;
import com.fs.starfarer.api.impl.campaign.procgen.NebulaEditor;
import com.fs.starfarer.api.impl.campaign.procgen.StarSystemGenerator;
import com.fs.starfarer.api.impl.campaign.terrain.HyperspaceTerrainPlugin;
import com.fs.starfarer.api.impl.campaign.terrain.StarCoronaTerrainPlugin;
import com.fs.starfarer.api.util.IntervalUtil;
import com.fs.starfarer.api.util.Misc;
import com.fs.starfarer.api.util.WeightedRandomPicker;

import org.lwjgl.util.vector.Vector2f;

public class Moci_GachaMobManager
{

    // 定义该舰队 memory 的 key
    public static final String MemKey = "$Moci_GachaMobFleet";
    private static final String SYSTEM_NAME = "Vortex";


    /**
     * Scans every star system by display name; it is the fallback when the persistent flag is
     * absent.
     */
    private static boolean isVortexSystemExists()
    {
        for (StarSystemAPI system : Global.getSector().getStarSystems()) {
            if ("Vortex".equals(system.getName())) {
                return true;
            }
        }
        return false;
    }


    /**
     * The flag lives in sector persistent data, so it survives save and load; only the key's
     * presence is checked, not its value.
     */
    private static boolean isSystemGenerationMarked()
    {
        return Global.getSector().getPersistentData().containsKey("Moci_VortexSystemGenerated");
    }


    private static void markSystemGenerated()
    {
        Global.getSector().getPersistentData().put("Moci_VortexSystemGenerated", true);
    }

    // 宝石掉落阈值组别（按舰队规模）
    private static final float LOW_DROP_GROUP = 12.0f;    // 小于12
    /**
     * Drop tiers compare against the summed hull-size numbers of a fleet's members, not against
     * fleet points.
     */
    private static final float MID_DROP_GROUP = 24.0f;    // 12-24
    private static final float HIGH_DROP_GROUP = 36.0f;
    private static final String MOB_FACTION_ID = "Moci_VortexClan";

    // === 简化自适应难度设置 ===
    private static final String VORTEX_TOTAL_LOST_KEY = "Moci_VortexTotalLost";  // 永久记录总击败数

    // 舰队实力成长公式：minFleetPts = BASE_MIN_FLEET_PTS + (BASE_MIN_FLEET_PTS * progressFactor) 
    //                 maxFleetPts = BASE_MAX_FLEET_PTS + ((FINAL_MAX_FLEET_PTS - BASE_MAX_FLEET_PTS) * progressFactor)
    private static final float BASE_MIN_FLEET_PTS = 60f;     // 初始最小实力
    /**
     * Fleet points grow linearly with defeats: at 0 defeats the range is 60-120, at 25 it is
     * 90-300, and from 50 on it stays at 120-480.
     */
    private static final float BASE_MAX_FLEET_PTS = 120f;    // 初始最大实力  
    private static final float FINAL_MIN_FLEET_PTS = 120f;   // 最终最小实力
    private static final float FINAL_MAX_FLEET_PTS = 480f;   // 最终最大实力

    /**
     * Defeats beyond this count no longer raise strength, because the progress factor is capped at
     * 1.
     */
    private static final int MAX_DEFEATS_FOR_GROWTH = 50;    // 达到最大成长需要击败的舰队数

    private static final int BONUS_PER_LOSS = 4;

    /**
     * Fleets at or below the midpoint of the current strength range patrol; stronger ones stay
     * dormant in orbit.
     */
    private static final float PATROL_THRESHOLD_RATIO = 0.5f;   // 前50%难度舰队巡逻，后50%驻扎

    // === 动态舰队数量限制 ===
    private static final int MAX_ACTIVE_FLEETS = 12;        // 同时最多出现12支舰队

    /**
     * There are three paths. If the flag is set, only the listener is re-registered. If a system
     * with the name exists, the flag is set, faction hostility is reapplied and the listener is
     * registered. Otherwise the whole system is generated. Any exception ends the call without a
     * report, and whatever steps already ran stay in effect.
     */
    public static void initializeGachaMobSystem()
    {

        try {
            if (isSystemGenerationMarked()) {
                registerBattleListener();
                return;
            }
            if (isVortexSystemExists()) {
                markSystemGenerated();
                adjRel();
                registerBattleListener();
                return;
            }

            genGachaMobSystem();

        } catch (Exception e) {
            // 静默处理异常
        }
    }

    /**
     * The check is by class, so repeated initialization never attaches a second listener of this
     * type.
     */
    private static void registerBattleListener()
    {
        ListenerManagerAPI listeners = Global.getSector().getListenerManager();

        if (!listeners.hasListenerOfClass(VortexBattleListener.class)) {
            listeners.addListener(new VortexBattleListener(), true);
        }
    }

    /**
     * 生成 Vortex 星系
     */
    @Deprecated
    public static void genGachaMobSystem()
    {
        // Builds the system at fixed hyperspace coordinates, with planets at random orbit angles
        // and an abandoned station whose storage holds a mothballed ship plus supplies, fuel and
        // machinery. A gate is placed 800 units left of that station, and a derelict station is
        // added. The flag is written last, so if anything fails earlier it stays unset and the
        // next initialization falls back to the name check.
        String name = SYSTEM_NAME;

        StarSystemAPI system = Global.getSector().createStarSystem(name);

        system.setProcgen(true);
        system.getLocation().set(-7651, 18321f);
        system.setBackgroundTextureFilename("graphics/backgrounds/background6.jpg");
        // 恒星设置
        PlanetAPI star = system.initStar(name, "nebula_center_old", 100, 100f);

        system.setType(StarSystemGenerator.StarSystemType.NEBULA);

        system.addPlanet("Crimtex", star, "Crimtex", "frozen", StarSystemGenerator.random.nextInt(360), 34, 3313, 198);

        PlanetAPI Punistex = system.addPlanet("Punistex", star, "Punistex", "ice_giant", StarSystemGenerator.random.nextInt(360), 215, 5450, 325);
        PlanetAPI Hoptex = system.addPlanet("Hoptex", star, "Hoptex", "cryovolcanic", StarSystemGenerator.random.nextInt(360), 120, 7230, 365);
        system.addPlanet("Despatex", star, "Despatex", "rocky_ice", StarSystemGenerator.random.nextInt(360), 55, 9100, 680);

        system.addPlanet("Punistex_1", Punistex, "Punistex_1", "rocky_ice", StarSystemGenerator.random.nextInt(360), 25, 300, 60);
        system.addPlanet("Hoptex_1", Hoptex, "Hoptex_1", "rocky_ice", StarSystemGenerator.random.nextInt(360), 22, 512, 31);

        // 添加沙仑的玫瑰
        SectorEntityToken entity = system.addCustomEntity("moci_gacha_entity", "沙仑的玫瑰", "moci_gacha_entity", "neutral");
        entity.getLocation().set(1500, 1000);
        // setAbandonedStationMarket attaches a market with a storage submarket, which the next
        // lines stock.
        Misc.setAbandonedStationMarket("moci_gacha_entity", entity);
        entity.getMarket().getSubmarket("storage").getCargo().addMothballedShip(FleetMemberType.SHIP, "Moci_RX_78_2_Gundam", null);
        entity.getMarket().getSubmarket("storage").getCargo().addCommodity("supplies", 500);
        entity.getMarket().getSubmarket("storage").getCargo().addCommodity("fuel", 500);
        entity.getMarket().getSubmarket("storage").getCargo().addCommodity("heavy_machinery", 50);

        // 添加失落的星门
        Vector2f gateLocation = new Vector2f(entity.getLocation());
        gateLocation.x -= 800;
        SectorEntityToken inactiveGate = system.addCustomEntity("vortex_inactive_gate",
                "失落的星门", "inactive_gate", "neutral");
        inactiveGate.getLocation().set(gateLocation);

        // 添加废弃的孢子母舰
        Vector2f stationLocation = new Vector2f();
        stationLocation.x = 6500;
        stationLocation.y = -4500;

        SectorEntityToken derelictStation =
                system.addCustomEntity("vortex_derelict_station", "废弃的孢子母舰",
                        "station_research_remnant", "neutral");
        derelictStation.getLocation().set(stationLocation);

        system.autogenerateHyperspaceJumpPoints(true, true, true);
        system.getCenter().addTag("ambient_ls");
        // These tags and the memory flag mark the system as already taken, so story placement and
        // pirate-base selection that read them skip it.
        system.addTag("system_already_used_for_story");
        system.getCenter().getMemoryWithoutUpdate().set(PirateBaseManager.RECENTLY_USED_FOR_BASE, true);

        HyperspaceTerrainPlugin terrain = (HyperspaceTerrainPlugin) Misc.getHyperspaceTerrain().getPlugin();
        NebulaEditor editor = new NebulaEditor(terrain);
        Vector2f location = system.getLocation();
        // Clears hyperspace nebula in a full circle of radius 1000 around the system's hyperspace
        // location.
        editor.clearArc(location.x, location.y, 0, 1000, 0, 360f, 0.25f);

        // The star and its corona are removed and a non-star center is created. Orbits around the
        // old star or the center are dropped before the star reference is set back.
        system.removeEntity(star);
        StarCoronaTerrainPlugin coronaPlugin = Misc.getCoronaFor(star);
        if (coronaPlugin != null) system.removeEntity(coronaPlugin.getEntity());
        system.setStar(null);
        system.initNonStarCenter();
        for (SectorEntityToken sectorEntity : system.getAllEntities()) {
            if (sectorEntity.getOrbitFocus() == star || sectorEntity.getOrbitFocus() == system.getCenter()) {
                sectorEntity.setOrbit(null);
            }
        }
        system.setStar(star);

        // 为新创建的星系添加舰队管理脚本
        system.addScript(new VortexFleetManager(system));

        adjRel();

        registerBattleListener();

        markSystemGenerated();
    }


    /**
     * Makes the mob faction vengeful toward every other non-neutral faction and sets the player
     * relation to -1, the lowest value. Does nothing if the faction id is not loaded.
     */
    private static void adjRel()
    {
        FactionAPI mobFaction = Global.getSector().getFaction(MOB_FACTION_ID);
        if (mobFaction == null) return;


        for (FactionAPI faction : Global.getSector().getAllFactions()) {
            if (faction.isNeutralFaction() || faction == mobFaction || faction.getId().equals("neutral")) {
                continue;
            }

            mobFaction.setRelationship(faction.getId(), RepLevel.VENGEFUL);
        }

        mobFaction.getRelToPlayer().setRel(-1.0f);
    }

    public static class VortexBattleListener extends BaseCampaignEventListener
    {

        public VortexBattleListener()
        {
            super(true); // permaRegister
        }

        /**
         * Counts at most one defeat per won battle because of the break, however many tagged
         * fleets fought. A tagged fleet on either side qualifies, and a battle the player did not
         * win records nothing.
         */
        @Override
        public void reportBattleOccurred(CampaignFleetAPI primaryWinner, BattleAPI battle)
        {
            // 只处理玩家参与的战斗
            if (!battle.isPlayerInvolved()) return;

            // 判断玩家是否是胜利方
            boolean playerWon = battle.getPlayerSide() != null &&
                    battle.getPlayerSide().contains(primaryWinner);

            if (!playerWon) {
                return;
            }

            // 检查双方是否有 Vortex 舰队被击败
            for (CampaignFleetAPI fleet : battle.getBothSides()) {
                if (fleet.getMemoryWithoutUpdate().getBoolean(MemKey)) {
                    recordDefeatedFleet();
                    break;
                }
            }
        }
    }

    /**
     * Stays attached to the system for good (isDone is always false) and checks roughly every
     * 25-35 in-game days whether to spawn more fleets.
     */
    public static class VortexFleetManager implements EveryFrameScript
    {
        private final StarSystemAPI system;
        private IntervalUtil spawnInterval = new IntervalUtil(25f, 35f); // 25-35天检查一次

        /**
         * Starting the interval at 90% of its duration brings the first spawn check within a few
         * days; for example, a 30-day interval starts at 27 elapsed.
         */
        public VortexFleetManager(StarSystemAPI system)
        {
            this.system = system;
            // 设置为接近下次触发的时间
            spawnInterval.setElapsed(spawnInterval.getIntervalDuration() * 0.9f);
        }

        @Override
        public boolean isDone()
        {
            return false;
        }

        @Override
        public boolean runWhilePaused()
        {
            return false;
        }

        @Override
        public void advance(float amount)
        {
            float days = Global.getSector().getClock().convertToDays(amount);

            // 如果玩家在当前星系，停止生成新舰队
            if (Global.getSector().getPlayerFleet().getStarSystem() == system) {
                return;
            }

            // Returning before advance freezes the interval while the player is in the system, so
            // no spawn check runs while they are present.
            spawnInterval.advance(days);

            if (spawnInterval.intervalElapsed()) {
                trySpawnFleets();
            }
        }

        private void trySpawnFleets()
        {
            // Nothing spawns once 12 tagged fleets are in the system; fleets that are destroyed or
            // despawned free their slots.
            int activeFleets = countActiveVortexFleets();
            if (activeFleets >= MAX_ACTIVE_FLEETS) {
                return;
            }

            // 可用的生成位置 - 从目标点、稳定点和行星中按权重随机选择
            WeightedRandomPicker<SectorEntityToken> locationPicker = new WeightedRandomPicker<>();

            // Objectives weigh 3, stable locations 2 and planets 1. pick() leaves entries in the
            // picker, so several fleets can share one location.
            for (SectorEntityToken entity : system.getCustomEntitiesWithTag("objective")) {
                locationPicker.add(entity, 3f);
            }

            for (SectorEntityToken entity : system.getCustomEntitiesWithTag("stable_location")) {
                locationPicker.add(entity, 2f);
            }

            for (SectorEntityToken entity : system.getPlanets()) {
                locationPicker.add(entity, 1f);
            }

            if (locationPicker.isEmpty()) return;

            // Example: with 9 active fleets there are 3 slots, so a roll of 5-10 still spawns at
            // most 3.
            int availableSlots = MAX_ACTIVE_FLEETS - activeFleets;
            int targetSpawnCount = 5 + Misc.random.nextInt(6); // 5-10支舰队
            int actualSpawnCount = Math.min(targetSpawnCount, availableSlots);


            for (int i = 0; i < actualSpawnCount; i++) {
                SectorEntityToken spawnLocation = locationPicker.pick();
                if (spawnLocation != null) {
                    spawnVortexFleet(spawnLocation);
                }
            }
        }

        private void spawnVortexFleet(SectorEntityToken spawnLocation)
        {
            // Points are drawn uniformly between the current bounds and truncated by the cast; for
            // example, range 60-120 with a roll of 0.5 gives 90.
            float[] strengthRange = Moci_GachaMobManager.getCurrentFleetStrengthRange();
            float minFleetPts = strengthRange[0];
            float maxFleetPts = strengthRange[1];

            int fleetPoints = (int) Misc.interpolate(minFleetPts, maxFleetPts, Misc.random.nextFloat());

            String fleetType = "patrolLarge";

            // Below 50 gives a small patrol, 50-99 a medium one, and anything higher a large one.
            // At zero defeats the range is 60-120, so it never yields small.
            if (fleetPoints < 100) {
                fleetType = "patrolMedium";
            }

            if (fleetPoints < 50) {
                fleetType = "patrolSmall";
            }

            // All non-combat point counts are zero, so fleetPoints alone sets the fleet's size.
            FleetParamsV3 params = new FleetParamsV3(
                    null,
                    system.getHyperspaceAnchor().getLocation(),
                    MOB_FACTION_ID,
                    1f,
                    fleetType,
                    fleetPoints, 0f, 0f,
                    0f, 0f, 0f, 0f
            );

            CampaignFleetAPI fleet = FleetFactoryV3.createFleet(params);

            if (fleet == null || fleet.isEmpty()) return;

            Vector2f spawnPos = Misc.getPointAtRadius(new Vector2f(spawnLocation.getLocation()), 200f + Misc.random.nextFloat() * 300f);
            // spawnFleet takes an offset from the entity, so the random point 200-500 units away
            // is converted back to a relative x and y.
            system.spawnFleet(spawnLocation, spawnPos.x - spawnLocation.getLocation().x, spawnPos.y - spawnLocation.getLocation().y, fleet);

            // The MemKey flag is what countActiveVortexFleets and the battle listener look for.
            fleet.getMemoryWithoutUpdate().set(MemKey, true);
            fleet.getMemoryWithoutUpdate().set("$MociVortexFleetPoints", (float) fleetPoints);
            fleet.getMemoryWithoutUpdate().set("$cfai_makeHostile", true);

            // The threshold is computed from the range at spawn time, the same range the points
            // were drawn from.
            boolean shouldPatrol = Moci_GachaMobManager.shouldFleetPatrol(fleetPoints);

            if (shouldPatrol) {
                // 实力较弱的舰队巡逻位置
                float patrolDays = 40f + Misc.random.nextFloat() * 20f; // 40-60天巡逻期
                fleet.addAssignment(FleetAssignment.PATROL_SYSTEM, spawnLocation,
                        patrolDays, "巡逻星系");
                fleet.getMemoryWithoutUpdate().set("$MociVortexBehavior", "patrol");
            } else {
                // Dormant fleets orbit 150-350 units beyond the location's radius with a 30-40 day
                // period. Their AI is cleared, so they do not move on their own.
                fleet.setCircularOrbit(spawnLocation, Misc.random.nextFloat() * 360f,
                        spawnLocation.getRadius() + 150f + Misc.random.nextFloat() * 200f,
                        30f + Misc.random.nextFloat() * 10f);
                fleet.setAI(null);
                fleet.setNullAIActionText("休眠中");
                fleet.getMemoryWithoutUpdate().set("$MociVortexBehavior", "dormant");
            }

            addFleetDrops(fleet, fleetPoints);
            fleet.addScript(new VortexFleetDespawner(fleet, 60));

        }

        private void addFleetDrops(CampaignFleetAPI fleet, int fleetPoints)
        {
            // Sums each member's hull-size number. In the calls below the cast binds before the
            // multiplication, so a fractional total is truncated first.
            float fleetSize = 0;
            for (FleetMemberAPI member : fleet.getFleetData().getMembersListCopy()) {
                fleetSize += Misc.getSizeNum(member.getHullSpec().getHullSize());
            }

            // Example: a total of 10 adds the first pearl with 200 and crew with 500; 20 adds the
            // second pearl with 200; 30 or more adds the third pearl with 150.
            if (fleetSize < LOW_DROP_GROUP) {
                fleet.addDropRandom("Moci_pearl1", (int) fleetSize * 20);
                fleet.addDropRandom("crew", (int) fleetSize * 50);
            } else if (fleetSize < MID_DROP_GROUP) {
                fleet.addDropRandom("Moci_pearl2", (int) fleetSize * 10);
            } else {
                fleet.addDropRandom("Moci_pearl3", (int) fleetSize * 5);
            }


        }

        /**
         * Counts only fleets currently in this system, so tagged fleets that have left it no
         * longer occupy slots.
         */
        private int countActiveVortexFleets()
        {
            int count = 0;
            for (CampaignFleetAPI fleet : system.getFleets()) {
                if (fleet.getMemoryWithoutUpdate().getBoolean(MemKey)) {
                    count++;
                }
            }
            return count;
        }
    }

    // === 简化自适应难度系统 ===

    public static void recordDefeatedFleet()
    {
        // A missing or non-Integer stored value is treated as 0, so the first recorded defeat
        // stores 1.
        String totalLostKey = VORTEX_TOTAL_LOST_KEY;
        int totalLost = 0;
        if (Global.getSector().getPersistentData().containsKey(totalLostKey)) {
            Object storedData = Global.getSector().getPersistentData().get(totalLostKey);
            if (storedData instanceof Integer) {
                totalLost = (Integer) storedData;
            } else {
                totalLost = 0;
            }
        }

        totalLost++;

        Global.getSector().getPersistentData().put(totalLostKey, totalLost);
        float progressFactor = Math.min((float) totalLost / MAX_DEFEATS_FOR_GROWTH, 1.0f);
        float[] newStrengthRange = getCurrentFleetStrengthRange();

    }

    /**
     * Same counter lookup as in recordDefeatedFleet, but read-only; it returns 0 when the key is
     * absent.
     */
    private static int getTotalDefeatedFleets()
    {
        String totalLostKey = VORTEX_TOTAL_LOST_KEY;
        int totalLost = 0;
        if (Global.getSector().getPersistentData().containsKey(totalLostKey)) {
            Object storedData = Global.getSector().getPersistentData().get(totalLostKey);
            if (storedData instanceof Integer) {
                totalLost = (Integer) storedData;
            }
        }
        return totalLost;
    }

    public static float[] getCurrentFleetStrengthRange()
    {
        int totalDefeated = getTotalDefeatedFleets();
        // Float division happens before capping; for example, 10 defeats give 10/50 = 0.2.
        float progressFactor = Math.min((float) totalDefeated / MAX_DEFEATS_FOR_GROWTH, 1.0f);

        // The minimum doubles from 60 to 120 across the range while the maximum climbs from 120
        // toward 480; for example, a factor of 0.2 gives 72-192.
        float MIN_FLEET_PTS = BASE_MIN_FLEET_PTS + (BASE_MIN_FLEET_PTS * progressFactor);
        float MAX_FLEET_PTS = BASE_MAX_FLEET_PTS +
                ((FINAL_MAX_FLEET_PTS - BASE_MAX_FLEET_PTS) * progressFactor);
        return new float[]{MIN_FLEET_PTS, MAX_FLEET_PTS};
    }

    public static boolean shouldFleetPatrol(float fleetPoints)
    {
        float[] range = getCurrentFleetStrengthRange();
        float minPoints = range[0];
        float maxPoints = range[1];
        // Example: with range 72-192 the threshold is 72 + 120*0.5 = 132, and a fleet of exactly
        // 132 points still patrols.
        float thresholdPoints = minPoints + (maxPoints - minPoints) * PATROL_THRESHOLD_RATIO;

        return fleetPoints <= thresholdPoints;
    }

    /**
     * Builds a one-line status string from the same counter and formulas, showing the growth over
     * the base values and the patrol threshold.
     */
    public static String getAdaptiveDifficultyDebugInfo()
    {
        float[] range = getCurrentFleetStrengthRange();
        int totalDefeated = getTotalDefeatedFleets();
        float progressFactor = Math.min((float) totalDefeated / MAX_DEFEATS_FOR_GROWTH, 1.0f);
        float progressPercent = progressFactor * 100f;

        float minGrowth = range[0] - BASE_MIN_FLEET_PTS;
        float maxGrowth = range[1] - BASE_MAX_FLEET_PTS;

        float thresholdPoints = range[0] + (range[1] - range[0]) * PATROL_THRESHOLD_RATIO;

        return String.format("Vortex适应性难度: %.1f%% (击败: %d/%d支舰队) | 舰队强度: %.0f-%.0f (+%.0f/+%.0f) | 巡逻阈值: %.0f点",
                progressPercent, totalDefeated, MAX_DEFEATS_FOR_GROWTH,
                range[0], range[1], minGrowth, maxGrowth, thresholdPoints);
    }


    /**
     * Per-fleet script that removes its fleet once the lifetime has passed, but only while the
     * player fleet is more than 5 light-years away. Until then it keeps checking every frame.
     */
    public static class VortexFleetDespawner implements EveryFrameScript
    {
        private final CampaignFleetAPI fleet;
        private boolean done = false;
        private final long timestamp;
        private final int lifeDays;

        public VortexFleetDespawner(CampaignFleetAPI fleet, int lifeDays)
        {
            this.fleet = fleet;
            this.lifeDays = lifeDays;
            // The timestamp is taken at construction, so the lifetime counts from when the script
            // is created.
            this.timestamp = Global.getSector().getClock().getTimestamp();
        }

        @Override
        public boolean isDone()
        {
            return done;
        }

        @Override
        public boolean runWhilePaused()
        {
            return false;
        }

        @Override
        public void advance(float amount)
        {
            if (done) return;

            float days = Global.getSector().getClock().getElapsedDaysSince(timestamp);

            if (days > lifeDays && Misc.getDistanceLY(fleet, Global.getSector().getPlayerFleet()) > 5f) {
                // done is set before despawning, so later frames skip the work and isDone lets the
                // engine drop the script.
                done = true;
                fleet.despawn();
            }
        }
    }

}
