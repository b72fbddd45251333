/*
 * Lets a ship climb an eight-step chain of hull ids by collecting points from food. Each ship
 * built with the mod gets a listener that checks a custom-data marker every 0.2 seconds and adds 3
 * points per marker. Once the points reach the current level's requirement, the ship enters a 5
 * second phase of halved damage taken and hull regeneration. When that phase ends, a fresh ship of
 * the next hull id is spawned in place, the old ship is removed and leftover points pass to the
 * new ship's listener. Separately, advanceInCombat runs a timed hull heal driven by other
 * custom-data keys.
 */
package data.hullmods;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatFleetManagerAPI;
import com.fs.starfarer.api.combat.FighterLaunchBayAPI;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipVariantAPI;
import com.fs.starfarer.api.combat.listeners.AdvanceableListener;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.fleet.FleetMemberType;
import com.fs.starfarer.api.loading.VariantSource;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.IntervalUtil;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/**
 * 漩涡氏族共通船插
 * --通过接收食物获得进化点数，点数足够后进入持续5秒的进化状态，
 * --期间受到伤害减少并回复结构值，进化结束后替换为下一等级的船体
 */
public class Moci_VortexClanEvolution extends BaseHullMod {

    // 进化顺序列表 - 对应几个进度使用不同的外观和属性
    private static final List<String> EVOLUTION_LIST = new ArrayList<>();

    static {
        // Level 0-7: 8个进化等级
        EVOLUTION_LIST.add("vortex_embryo"); // 胚胎
        // A hull's position in this list is its evolution level, so the list order defines the
        // whole chain.
        EVOLUTION_LIST.add("vortex_larva"); // 幼虫
        EVOLUTION_LIST.add("vortex_juvenile"); // 幼体
        EVOLUTION_LIST.add("vortex_adult"); // 成虫
        EVOLUTION_LIST.add("vortex_mature"); // 成熟虫
        EVOLUTION_LIST.add("vortex_elder"); // 老虫
        EVOLUTION_LIST.add("vortex_ancient"); // 古树虫
        EVOLUTION_LIST.add("vortex_apex"); // 顶级虫
    }

    // 每级进化所需点数
    private static final int[] EVOLUTION_REQUIREMENTS = {
            3, // Level 0->1: 需要3点

            8, // Level 1->2: 需要8点

            15, // Level 2->3: 需要15点

            25, // Level 3->4: 需要25点

            40, // Level 4->5: 需要40点

            60, // Level 5->6: 需要60点

            100, // Level 6->7: 需要100点

            150 // Level 7: 已是最终等级，不会用到

    };

    // 食物点数配置
    private static final int FOOD_POINTS = 3; // 每个食物提供的进化点数

    // 进化参数
    private static final float EVOLUTION_DURATION = 5f; // 进化时间5秒
    /**
     * Given as a percentage and turned into a multiplier of 1 - 50/100 = 0.5 on all three
     * damage-taken stats.
     */
    private static final float EVOLUTION_DAMAGE_REDUCTION = 50f; // 进化时伤害减免50%

    // 进化效果配置
    private static final float EVOLUTION_HULL_REGEN_RATE = 5f; // 每秒回复5%最大结构值

    /**
     * Each ship object built with this mod gets its own listener, so points live per ship and are
     * carried over only by the transfer in evolveShip.
     */
    @Override
    public void applyEffectsAfterShipCreation(ShipAPI ship, String id) {
        // 添加进化控制器脚本
        ship.addListener(new VortexEvolutionListener(ship));
    }

    /**
     * 获取进化索引
     */
    public static int getEvolutionIndex(String hullId) {
        // Returns -1 for any hull id not in the list, and callers treat a negative level as "not
        // part of the chain"; for example "vortex_adult" gives 3.
        return EVOLUTION_LIST.indexOf(hullId);
    }

    /**
     * 获取当前进化等级
     */
    public static int getEvolutionLevel(ShipAPI ship) {
        if (ship.getHullSpec() == null) { return -1; }

        // The D-parent id is tried first so a damaged variant of a listed hull still maps to its
        // base level; the hull's own id is the fallback when there is no parent.
        String hullId = ship.getHullSpec().getDParentHullId();
        if (hullId == null) {
            hullId = ship.getHullSpec().getHullId();
        }

        return getEvolutionIndex(hullId);
    }

    /**
     * 漩涡进化控制器
     */
    public static class VortexEvolutionListener implements AdvanceableListener {
        private final ShipAPI ship;
        /**
         * With a fixed 0.2 second interval, the feeding marker is read at most five times per
         * second.
         */
        private final IntervalUtil feedingCheckInterval = new IntervalUtil(0.2f, 0.2f);

        /**
         * Points left over after an evolution stay here and are later copied to the replacement
         * ship's listener.
         */
        private int evolutionPoints = 0;
        private boolean isEvolving = false;
        private float evolutionTimer = 0f;

        public VortexEvolutionListener(ShipAPI ship) {
            this.ship = ship;
        }

        @Override
        public void advance(float amount) {
            // A dead ship stops every step here, including an evolution already in progress.
            if (!ship.isAlive()) { return; }

            // The interval keeps ticking during evolution, but its elapsed signal is only read
            // when not evolving.
            feedingCheckInterval.advance(amount);

            // 进化状态管理
            if (isEvolving) {
                // Returning here means no feeding marker is read while evolving; a marker set in
                // that window waits for the first check after evolution ends.
                processEvolution(amount);
                return;
            }

            // 检查食物获取
            if (feedingCheckInterval.intervalElapsed()) {
                checkForFeeding();
            }
        }

        /**
         * 检查是否获得食物
         */
        private void checkForFeeding() {
            // 检查食物获得状态
            if (ship.getCustomData().containsKey("Moci_FeedingReceived")) {
                // The stored value is the ship that supplied the food, and only a non-null value
                // earns points.
                ShipAPI foodShip = (ShipAPI) ship.getCustomData().get("Moci_FeedingReceived");
                // The marker is cleared before points are granted, so one marker counts once.
                ship.setCustomData("Moci_FeedingReceived", null);

                if (foodShip != null) {
                    receiveFoodPoints();
                }
            }
        }

        /**
         * 接受食物点数
         */
        private void receiveFoodPoints() {
            // Every marker gives the same 3 points, whatever ship provided it.
            evolutionPoints += FOOD_POINTS;

            // 显示绿色浮动文字 +3
            Global.getCombatEngine().addFloatingText(
                    ship.getLocation(),
                    "获得进化点数: +" + FOOD_POINTS,
                    20f,
                    Color.GREEN,
                    ship,
                    2f,
                    3f);

            // 判断是否足够程度进化
            checkEvolution();
        }

        /**
         * 检查是否可以进化
         */
        private void checkEvolution() {
            int currentLevel = getEvolutionLevel(ship);
            // Unlisted hulls (-1) and the last level (7) stop here, so the final entry of the
            // requirement table is never read.
            if ((currentLevel < 0) || (currentLevel >= (EVOLUTION_LIST.size() - 1))) {
                return; // 最大程度
            }

            int nextLevel = currentLevel + 1;
            // Example: at level 0 one food gives 3 of the 3 needed and evolution starts with 0
            // left; at level 1 three foods give 9 of 8, leaving 1.
            int requiredPoints = EVOLUTION_REQUIREMENTS[currentLevel];

            if (evolutionPoints >= requiredPoints) {
                // 进化
                evolutionPoints -= requiredPoints;
                // Only one level is gained per check even if the points would cover several; the
                // surplus waits for the next food.
                startEvolution(nextLevel);
            }
        }

        /**
         * 开始进化
         */
        private void startEvolution(int newLevel) {
            // Setting this flag routes every later frame to processEvolution and blocks feeding
            // checks until completion.
            isEvolving = true;
            evolutionTimer = 0f;

            // 应用进化效果
            applyEvolutionBuffs();

            Global.getCombatEngine().addFloatingText(
                    ship.getLocation(),
                    "开始进化到等级 " + newLevel + "...",
                    25f,
                    Color.CYAN,
                    ship,
                    3f,
                    5f);

            // 添加动画效果
            addEvolutionEffects();
        }

        /**
         * 处理进化
         */
        private void processEvolution(float amount) {
            // The heal is scaled by frame time: with 2000 max hull, 5% is 100 per second, about
            // 1.6 in a 0.016 second frame, up to 25% over the full 5 seconds.
            evolutionTimer += amount;

            // 修复进化效果 - 每秒回复5%最大结构值
            if (ship.getHitpoints() < ship.getMaxHitpoints()) {
                float healAmount = ship.getMaxHitpoints() * (EVOLUTION_HULL_REGEN_RATE / 100f) * amount;
                ship.setHitpoints(Math.min(ship.getMaxHitpoints(), ship.getHitpoints() + healAmount));
            }

            // Completion happens on the first frame where the summed time reaches 5 seconds.
            if (evolutionTimer >= EVOLUTION_DURATION) {
                completeEvolution();
            }
        }

        /**
         * 完成进化
         */
        private void completeEvolution() {
            // The level is read again from the hull, which has not changed since the phase
            // started, so it matches the level chosen then.
            int currentLevel = getEvolutionLevel(ship);
            int nextLevel = currentLevel + 1;

            // If the next index is out of range, no new ship is made, but the buffs are still
            // cleared below.
            if (nextLevel < EVOLUTION_LIST.size()) {
                String newHullId = EVOLUTION_LIST.get(nextLevel);
                evolveShip(newHullId, nextLevel);
            }

            // 清除进化效果
            removeEvolutionBuffs();

            // This resets the listener of the ship that has just been removed; the new ship's
            // listener starts with its own fresh state.
            isEvolving = false;
            evolutionTimer = 0f;
        }

        /**
         * 应用进化buff
         */
        private void applyEvolutionBuffs() {
            // The same id string must be used in removeEvolutionBuffs, or unmodify will not find
            // these modifiers.
            String id = "vortex_evolution_buff";
            MutableShipStatsAPI stats = ship.getMutableStats();

            // 受到伤害 - 50%减免
            stats.getShieldDamageTakenMult().modifyMult(id, (1f - (EVOLUTION_DAMAGE_REDUCTION / 100f)));
            stats.getArmorDamageTakenMult().modifyMult(id, (1f - (EVOLUTION_DAMAGE_REDUCTION / 100f)));
            stats.getHullDamageTakenMult().modifyMult(id, (1f - (EVOLUTION_DAMAGE_REDUCTION / 100f)));
        }

        /**
         * 移除进化buff
         */
        private void removeEvolutionBuffs() {
            String id = "vortex_evolution_buff";
            MutableShipStatsAPI stats = ship.getMutableStats();

            // 移除伤害减免
            stats.getShieldDamageTakenMult().unmodify(id);
            stats.getArmorDamageTakenMult().unmodify(id);
            stats.getHullDamageTakenMult().unmodify(id);
        }

        /**
         * 添加进化动画效果
         */
        private void addEvolutionEffects() {
            // 持续的抖动效果代表正在进化
            Color underJitterColor = new Color(50, 255, 200, 100);
            // Both jitter calls use this listener as the source and are made once, at the start of
            // evolution.
            ship.setJitterUnder(this, underJitterColor, 1f, 15, 0f, 20f);

            Color jitterColor = new Color(100, 255, 255, 200);
            ship.setJitter(this, jitterColor, 1f, 25, 0f, 30f);
        }

        /**
         * 进化成新的船只 - 完全重建船只对象
         */
        private void evolveShip(String newHullId, int newLevel) {
            CombatEngineAPI engine = Global.getCombatEngine();
            // The original owner's fleet manager is used, so the replacement joins the same side.
            CombatFleetManagerAPI fleetManager = engine.getFleetManager(ship.getOriginalOwner());

            // 舰载机不会转移到新船，仅记录警告
            for (FighterLaunchBayAPI bay : ship.getLaunchBaysCopy()) {
                // Fighters are not moved to the new ship; an active wing only produces a log
                // warning.
                if (bay.getWing() != null && !bay.getWing().getWingMembers().isEmpty()) {
                    Global.getLogger(this.getClass())
                            .warn("Ship evolution with active fighters - may cause wing reference issues");
                }
            }

            // 抑制生成消息
            boolean wasSuppressed = fleetManager.isSuppressDeploymentMessages();
            // Deployment messages are muted for the spawn and the earlier setting is restored
            // right after.
            fleetManager.setSuppressDeploymentMessages(true);

            // 创建新船只成员
            FleetMemberAPI newMember = Global.getFactory()
                    .createFleetMember(FleetMemberType.SHIP, newHullId);

            // 复制重要属性
            newMember.getRepairTracker().setCR(Math.max(ship.getCurrentCR(), ship.getCRAtDeployment()));
            // Captain and name carry over, and combat readiness is set to the higher of the
            // current value and the value at deployment.
            newMember.setCaptain(ship.getCaptain());
            newMember.setShipName(ship.getName());

            // 添加本船插和食物生成船插
            newMember.getVariant().addPermaMod("Moci_VortexClanEvolution");
            // Adding this mod as a permanent mod gives the spawned ship its own evolution
            // listener, which the point transfer below looks for.
            newMember.getVariant().addPermaMod("Moci_VortexFoodSpawner");

            // 生成新船
            ShipAPI newShip = fleetManager.spawnFleetMember(
                    newMember,
                    ship.getLocation(),
                    ship.getFacing(),
                    0f);

            // 恢复生成消息设置
            fleetManager.setSuppressDeploymentMessages(wasSuppressed);

            // 原船完全移除 - 从战场和fleet中移除
            if (ship.getSystem() != null) {
                // The ship system and phase cloak are switched off before the old ship is taken
                // out of the engine.
                ship.getSystem().deactivate();
            }
            if (ship.getPhaseCloak() != null) {
                ship.getPhaseCloak().deactivate();
            }

            // 完全移除原船
            engine.removeEntity(ship);

            // 同时从已部署列表中移除原船
            fleetManager.removeDeployed(ship, false);

            // 将原舰队成员的变体更新为进化后的变体
            FleetMemberAPI oldMember = ship.getFleetMember();
            // The persistent fleet member is given a copy of the evolved variant marked as refit,
            // so it now carries the new hull and both mods.
            if (oldMember != null) {
                ShipVariantAPI newVariant = newMember.getVariant().clone();
                newVariant.setSource(VariantSource.REFIT);
                oldMember.setVariant(newVariant, true, true);
            }

            // 转移进化点数
            for (Object listener : newShip.getListeners(AdvanceableListener.class)) {
                // Only the first matching listener receives the leftover points.
                if (listener instanceof VortexEvolutionListener) {
                    ((VortexEvolutionListener) listener).evolutionPoints = this.evolutionPoints;
                    break;
                }
            }

            // 添加进化完成效果
            Global.getCombatEngine().addFloatingText(
                    newShip.getLocation(),
                    "进化完成！等级 " + newLevel,
                    30f,
                    Color.YELLOW,
                    newShip,
                    3f,
                    5f);
        }
    }

    @Override
    public void addPostDescriptionSection(TooltipMakerAPI tooltip, ShipAPI.HullSize hullSize, ShipAPI ship, float width,
            boolean isForModSpec) {
        // Tooltip lines rely on the engine's highlight colours for the substituted values.
        float pad = 10f;
        Color highlight = Misc.getHighlightColor();
        Color good = Misc.getPositiveHighlightColor();

        tooltip.addPara("漩涡氏族进化系统：通过食物喂养获得进化点数。", pad, Misc.getTextColor());

        // The ship is null when the tooltip is shown for the mod itself; level lines appear only
        // for listed hulls, and the requirement line is left out at level 7.
        if (ship != null) {
            int level = getEvolutionLevel(ship);
            if (level >= 0) {
                tooltip.addPara("当前等级：%s", pad, highlight, "Level " + level);

                if (level < EVOLUTION_LIST.size() - 1) {
                    int required = EVOLUTION_REQUIREMENTS[level];
                    tooltip.addPara("下一级进化需要：%s 点", pad, good, "" + required);
                }
            }
        }

        tooltip.addPara("进化机制：", pad, Misc.getTextColor());
        tooltip.addPara("• 死亡时会根据fleet pts分裂出食物单位", pad, Misc.getTextColor());
        tooltip.addPara("• 食物单位会自动寻找友方舰船进行喂养", pad, Misc.getTextColor());
        tooltip.addPara("• 每个食物单位提供 %s 点进化点数", pad, good, String.valueOf(FOOD_POINTS));
        // The duration and percentages here are fixed text; changing the constants above does not
        // update them.
        tooltip.addPara("进化增益（持续 %s 秒）：", pad, good, "5");
        tooltip.addPara("• 受到伤害减少 %s", pad, good, "50%");
        tooltip.addPara("• 每秒回复 %s 结构值", pad, good, "5%");
        tooltip.addPara("• 进化过程中有特殊视觉效果", pad, Misc.getTextColor());
    }

    /**
     * The evolution listener is advanced separately, so this hook only handles the timed feeding
     * heal.
     */
    @Override
    public void advanceInCombat(ShipAPI ship, float amount) {
        // 船只死亡时不再处理
        if (!ship.isAlive())
            return;

        // 进化listener由引擎每帧推进

        // 处理持续修复效果
        processHealingEffect(ship, amount);
    }

    /**
     * 处理修复效果
     */
    private void processHealingEffect(ShipAPI ship, float amount) {
        // 检查修复效果
        java.lang.Object healTimerObj = ship.getCustomData().get("Moci_FeedingHeal_Timer");
        // The heal runs only when the timer is a Float above zero and the rate is also a Float.
        if (healTimerObj instanceof Float) {
            float healTimer = (Float) healTimerObj;

            if (healTimer > 0) {
                // 应用每秒回复
                java.lang.Object healRateObj = ship.getCustomData().get("Moci_FeedingHeal_Rate");
                if (healRateObj instanceof Float) {
                    // The rate is in hull points per second, not a percentage; a rate of 40 at a
                    // 0.02 second frame restores 0.8, capped at maximum hull.
                    float healRate = (Float) healRateObj;

                    // 按帧回复生命值
                    float healThisFrame = healRate * amount;

                    // 直接恢复船体血量
                    float currentHull = ship.getHitpoints();
                    float maxHull = ship.getMaxHitpoints();
                    float newHull = Math.min(maxHull, currentHull + healThisFrame);

                    // 恢复船体结构
                    ship.setHitpoints(newHull);

                    // 更新计时器
                    healTimer -= amount;
                    // The reduced timer is written back each frame, so the heal lasts as many
                    // seconds as the stored timer held.
                    ship.setCustomData("Moci_FeedingHeal_Timer", healTimer);

                    // 添加修复视觉效果
                    if (Global.getCombatEngine().getPlayerShip() == ship ||
                            (Global.getCombatEngine().getPlayerShip() != null &&
                            Misc.getDistance(Global.getCombatEngine().getPlayerShip().getLocation(),
                                    ship.getLocation()) < 1000f)) {
                        // Particles are drawn only for the player's ship or ships within 1000
                        // units of it.
                        Global.getCombatEngine().addSmoothParticle(
                                ship.getLocation(),
                                ship.getVelocity(),
                                30f + (float) Math.random() * 20f,
                                1f,
                                0.5f + (float) Math.random() * 0.5f,
                                Color.CYAN);
                    }

                    // 恢复任务完成时移除自定义数据
                    if (healTimer <= 0) {
                        // All three heal keys are removed together once the timer reaches zero,
                        // which also stops this block from running again.
                        ship.removeCustomData("Moci_FeedingHeal_Timer");
                        ship.removeCustomData("Moci_FeedingHeal_Rate");
                        ship.removeCustomData("Moci_FeedingHeal_Amount");

                        // 显示修复完成消息
                        Global.getCombatEngine().addFloatingText(
                                ship.getLocation(),
                                "结构回复完成",
                                15f,
                                Color.GREEN,
                                ship,
                                1f,
                                2f);
                    }
                }
            }
        }
    }
}
