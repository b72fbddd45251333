/*
 * Builds a commander "influence" score between 0 and 1 from a person's level, skills and tags, and
 * turns it into stat modifiers on a wingman ship. applyCommanderEffects computes the influence
 * once, then calls the general, weapon, defensive and per-skill apply methods. Each of those
 * registers modifiers under keys made from the caller's commanderKey plus a fixed suffix.
 * removeCommanderEffects rebuilds the same keys to take them off, so the two methods must be
 * called with the same key. The rating and detail methods only read the score and never touch ship
 * stats.
 */
package data.hullmods;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;

import java.util.HashMap;
import java.util.Map;

/**
 * 僚机指挥官效果类
 * 实现指挥官对僚机的属性影响计算和应用
 *
 * - 指挥官等级直接影响僚机的基础属性
 * - 特定技能会产生额外的战术加成
 * - 效果影响范围包括机动性、武器性能、防御能力等
 */
public class Moci_CommanderEffects {

    // 基础指挥官影响参数
    private static final float BASE_LEVEL_BONUS = 0.02f; // 每级提供2%的基础加成
    /**
     * Reached at level 15 (15 × 0.02 = 0.30), so levels above 15 add nothing more.
     */
    private static final float MAX_LEVEL_BONUS = 0.30f; // 最大30%加成

    // 技能影响配置（每技能等级提供的影响力）
    private static final Map<String, Float> SKILL_BONUSES = new HashMap<>();

    static {
        // 战斗技能类
        SKILL_BONUSES.put("helmsmanship", 0.15f); // 操舰
        // Each value is multiplied by the commander's level in that skill, and the products are
        // summed in calculateCommanderInfluence.
        SKILL_BONUSES.put("combat_endurance", 0.12f); // 战斗耐力
        SKILL_BONUSES.put("target_analysis", 0.16f); // 目标分析

        // 技术技能类
        SKILL_BONUSES.put("ballistic_mastery", 0.12f); // 弹道掌握
        SKILL_BONUSES.put("energy_weapon_mastery", 0.12f); // 能量武器掌握
        SKILL_BONUSES.put("missile_specialization", 0.10f); // 导弹专精

        // 指挥技能类
        SKILL_BONUSES.put("coordinated_maneuvers", 0.18f); // 协调机动
        SKILL_BONUSES.put("tactical_drills", 0.15f); // 战术演练
        // This id and the two elite ids feed only the influence score; applySpecificSkillBonuses
        // has no branch for them.
        SKILL_BONUSES.put("carrier_group", 0.10f); // 航母编队

        // 精英技能类
        SKILL_BONUSES.put("best_of_the_best", 0.25f); // 集团精英
        SKILL_BONUSES.put("officer_management", 0.20f); // 军官管理
    }

    /**
     * 应用指挥官效果到僚机
     *
     * @param wingman        僚机舰船
     * @param commander      指挥官人员
     * @param commanderKey   指挥官标识符
     */
    public static void applyCommanderEffects(ShipAPI wingman, PersonAPI commander, String commanderKey) {
        // A null ship or commander leaves the stats untouched. A null key is not checked and is
        // concatenated as text into the modifier ids.
        if (wingman == null || commander == null) {
            return;
        }

        MutableShipStatsAPI stats = wingman.getMutableStats();

        // 计算指挥官总体影响力
        float commanderInfluence = calculateCommanderInfluence(commander);

        // 应用基础加成
        if (commanderInfluence > 0) {
            // All four calls share commanderKey as the id prefix, which is what
            // removeCommanderEffects relies on to find the modifiers again.
            applyBasicCombatBonuses(stats, commanderInfluence, commanderKey);
            applyWeaponBonuses(stats, commanderInfluence, commanderKey);
            applyDefensiveBonuses(stats, commanderInfluence, commanderKey);
            // The skill-specific bonuses are also gated by a positive influence, so a zero score
            // adds no modifiers of any kind.
            applySpecificSkillBonuses(stats, commander, commanderKey);
        }

        // This runs even when no bonus was applied; commander is known to be non-null here.
        Global.getLogger(Moci_CommanderEffects.class)
                .debug("应用指挥官效果: " + commander.getNameString() + " -> " + wingman.getName() +
                        " (加成: " + (commanderInfluence * 100) + "%)");
    }

    /**
     * 计算指挥官总体影响力
     */
    public static float calculateCommanderInfluence(PersonAPI commander) {
        if (commander == null) {
            return 0.0f;
        }

        float influence = 0.0f;

        // 1. 基于等级的基础加成
        int level = commander.getStats().getLevel();
        // Example: level 10 gives 0.20, while level 20 gives 0.40, which is capped to 0.30.
        influence += Math.min(level * BASE_LEVEL_BONUS, MAX_LEVEL_BONUS);

        // 2. 技能额外加成
        float skillBonus = 0.0f;
        // Iteration order of the HashMap does not matter here because the contributions are only
        // summed.
        for (Map.Entry<String, Float> entry : SKILL_BONUSES.entrySet()) {
            String skillId = entry.getKey();
            float bonus = entry.getValue();

            // 检查指挥官是否拥有该技能
            if (commander.getStats().hasSkill(skillId)) {
                float skillLevel = commander.getStats().getSkillLevel(skillId);
                // Example: helmsmanship at level 2 (0.30) plus target_analysis at level 1 (0.16)
                // totals 0.46, which the cap below cuts to 0.40.
                skillBonus += bonus * skillLevel; // 技能等级影响加成强度
            }
        }

        // 技能加成上限
        influence += Math.min(skillBonus, 0.40f); // 最多额外40%

        // 3. 特殊标签加成
        float tagBonus = 0.0f;
        if (commander.hasTag("player")) {
            tagBonus += 0.15f; // 玩家指挥官增益
        }
        if (commander.hasTag("elite")) {
            tagBonus += 0.10f; // 精英指挥官增益
        }
        if (commander.hasTag("legendary")) {
            tagBonus += 0.20f; // 传奇指挥官增益
        }

        // Example: "player" plus "legendary" gives 0.35, capped to 0.30. The tags are independent,
        // so all three together still yield 0.30.
        influence += Math.min(tagBonus, 0.30f); // 标签加成上限30%

        // Each part is capped separately (0.30 + 0.40 + 0.30), so the sum can reach exactly 1.0
        // but cannot exceed it.
        return Math.min(influence, 1.0f); // 总体上限100%
    }

    /**
     * 应用基础战斗属性加成
     */
    private static void applyBasicCombatBonuses(MutableShipStatsAPI stats, float influence, String key) {
        // 机动性能加成
        stats.getMaxSpeed().modifyPercent(key + "_commander_speed", influence * 20f);
        // Percent values scale linearly with influence. For example, influence 0.5 gives +10%
        // speed, +12.5% acceleration and deceleration, and +15% turn rate and turn acceleration.
        stats.getAcceleration().modifyPercent(key + "_commander_accel", influence * 25f);
        stats.getDeceleration().modifyPercent(key + "_commander_decel", influence * 25f);
        stats.getMaxTurnRate().modifyPercent(key + "_commander_turn", influence * 30f);
        stats.getTurnAcceleration().modifyPercent(key + "_commander_turn_accel", influence * 30f);
    }

    /**
     * 应用武器系统加成
     */
    private static void applyWeaponBonuses(MutableShipStatsAPI stats, float influence, String key) {
        // 武器性能加成
        stats.getWeaponTurnRateBonus().modifyPercent(key + "_commander_weapon_turn", influence * 40f);
        // At the maximum influence of 1.0, ballistic and energy range each gain 15%, and weapon
        // turn rate gains 40%.
        stats.getBallisticWeaponRangeBonus().modifyPercent(key + "_commander_ballistic_range", influence * 15f);
        stats.getEnergyWeaponRangeBonus().modifyPercent(key + "_commander_energy_range", influence * 15f);

        // 自动开火精度加成
        stats.getAutofireAimAccuracy().modifyPercent(key + "_commander_accuracy", influence * 25f);
    }

    /**
     * 应用防御系统加成
     */
    private static void applyDefensiveBonuses(MutableShipStatsAPI stats, float influence, String key) {
        // 耐久性加成（通过减少受到的伤害实现）
        stats.getHullDamageTakenMult().modifyMult(key + "_commander_hull_dmg", 1.0f - influence * 0.15f);
        // Since influence is at most 1, these multipliers stay between 0.75 and 1.0. For example,
        // influence 0.4 gives hull damage ×0.94, crew loss ×0.92, and repair time ×0.90.
        stats.getCrewLossMult().modifyMult(key + "_commander_crew_loss", 1.0f - influence * 0.20f);

        // 护盾效能加成（通过减少护盾开启消耗实现）
        stats.getShieldUpkeepMult().modifyMult(key + "_commander_shield", 1.0f - influence * 0.10f);

        // 装甲加成（通过减少装甲受到的伤害实现）
        stats.getArmorDamageTakenMult().modifyMult(key + "_commander_armor", 1.0f - influence * 0.10f);

        // 通过减少战斗中的修复时间来间接提升耐久度
        stats.getCombatEngineRepairTimeMult().modifyMult(key + "_commander_repair", 1.0f - influence * 0.25f);
    }

    /**
     * 应用特定技能的额外加成
     */
    private static void applySpecificSkillBonuses(MutableShipStatsAPI stats, PersonAPI commander, String key) {
        // 操舰技能
        if (commander.getStats().hasSkill("helmsmanship")) {
            // These keys use suffixes different from the general ones, so they stack on the same
            // stats as separate modifiers. Max speed, for example, can carry both
            // "_commander_speed" and "_helmsmanship".
            float level = commander.getStats().getSkillLevel("helmsmanship");
            stats.getMaxSpeed().modifyPercent(key + "_helmsmanship", level * 8f);
            // Reusing one id on two different stats is fine, because each stat keeps its own set
            // of modifiers.
            stats.getMaxTurnRate().modifyPercent(key + "_helmsmanship", level * 12f);
        }

        // 战斗耐力
        if (commander.getStats().hasSkill("combat_endurance")) {
            float level = commander.getStats().getSkillLevel("combat_endurance");
            stats.getFluxCapacity().modifyPercent(key + "_endurance", level * 10f);
            stats.getFluxDissipation().modifyPercent(key + "_endurance", level * 12f);
        }

        // 目标分析
        if (commander.getStats().hasSkill("target_analysis")) {
            float level = commander.getStats().getSkillLevel("target_analysis");
            stats.getAutofireAimAccuracy().modifyPercent(key + "_target_analysis", level * 15f);
            stats.getWeaponTurnRateBonus().modifyPercent(key + "_target_analysis", level * 20f);
        }

        // 弹道掌握
        if (commander.getStats().hasSkill("ballistic_mastery")) {
            float level = commander.getStats().getSkillLevel("ballistic_mastery");
            // Damage is multiplied while range is added as a percent. For example, level 2 gives
            // ×1.16 ballistic damage and +20% ballistic range.
            stats.getBallisticWeaponDamageMult().modifyMult(key + "_ballistic", 1.0f + level * 0.08f);
            stats.getBallisticWeaponRangeBonus().modifyPercent(key + "_ballistic", level * 10f);
        }

        // 能量武器掌握
        if (commander.getStats().hasSkill("energy_weapon_mastery")) {
            float level = commander.getStats().getSkillLevel("energy_weapon_mastery");
            stats.getEnergyWeaponDamageMult().modifyMult(key + "_energy", 1.0f + level * 0.08f);
            stats.getEnergyWeaponRangeBonus().modifyPercent(key + "_energy", level * 10f);
        }

        // 导弹专精
        if (commander.getStats().hasSkill("missile_specialization")) {
            float level = commander.getStats().getSkillLevel("missile_specialization");
            stats.getMissileWeaponDamageMult().modifyMult(key + "_missile", 1.0f + level * 0.10f);
            // Example: level 2 gives ×1.20 missile damage and ×1.10 missile rate of fire.
            stats.getMissileRoFMult().modifyMult(key + "_missile_rof", 1.0f + level * 0.05f);
        }

        // 协调机动
        if (commander.getStats().hasSkill("coordinated_maneuvers")) {
            float level = commander.getStats().getSkillLevel("coordinated_maneuvers");
            stats.getAcceleration().modifyPercent(key + "_coordinated", level * 15f);
            stats.getDeceleration().modifyPercent(key + "_coordinated", level * 15f);
        }

        // 战术演练
        if (commander.getStats().hasSkill("tactical_drills")) {
            float level = commander.getStats().getSkillLevel("tactical_drills");
            stats.getWeaponTurnRateBonus().modifyPercent(key + "_tactical", level * 25f);
            // Beam turn rate receives the same percentage as general weapon turn rate.
            stats.getBeamWeaponTurnRateBonus().modifyPercent(key + "_tactical", level * 25f);
        }
    }

    /**
     * 获取指挥官评级描述
     */
    public static String getCommanderRating(PersonAPI commander) {
        if (commander == null) {
            return "未知指挥官";
        }

        float influence = calculateCommanderInfluence(commander);

        // Fixed 0.2-wide tiers. For example, influence 0.46 falls in the 0.4–0.6 tier, and
        // anything below 0.2 lands in the lowest one.
        if (influence >= 0.8f) {
            return "传奇指挥官";
        } else if (influence >= 0.6f) {
            return "精英指挥官";
        } else if (influence >= 0.4f) {
            return "资深指挥官";
        } else if (influence >= 0.2f) {
            return "经验指挥官";
        } else {
            return "普通指挥官";
        }
    }

    /**
     * 获取指挥官影响详细信息
     */
    public static String getCommanderInfluenceDetails(PersonAPI commander) {
        if (commander == null) {
            return "无指挥官信息";
        }

        StringBuilder details = new StringBuilder();
        // Computed independently of applyCommanderEffects, so the text reflects the commander's
        // current stats, not whatever was applied to a ship.
        float totalInfluence = calculateCommanderInfluence(commander);

        details.append("指挥官: ").append(commander.getNameString()).append("\n");
        details.append("总影响力: ").append(String.format("%.1f%%", totalInfluence * 100)).append("\n");
        details.append("评级: ").append(getCommanderRating(commander)).append("\n\n");

        // 等级影响
        int level = commander.getStats().getLevel();
        // Repeats the level formula from calculateCommanderInfluence; the two must be kept in
        // step.
        float levelInfluence = Math.min(level * BASE_LEVEL_BONUS, MAX_LEVEL_BONUS);
        details.append("等级影响 (").append(level).append("级): ")
                .append(String.format("%.1f%%", levelInfluence * 100)).append("\n");

        // 技能影响
        details.append("技能加成:\n");
        // HashMap order decides the order of the skill lines. Each line shows the skill's uncapped
        // contribution, and tag bonuses are not itemized, so the lines need not add up to the
        // total.
        for (Map.Entry<String, Float> entry : SKILL_BONUSES.entrySet()) {
            String skillId = entry.getKey();
            if (commander.getStats().hasSkill(skillId)) {
                float skillLevel = commander.getStats().getSkillLevel(skillId);
                float bonus = entry.getValue() * skillLevel;
                String skillName = Global.getSettings().getSkillSpec(skillId).getName();
                // The cast to int truncates the skill level for display only; the percentage shown
                // uses the full float.
                details.append("  - ").append(skillName).append(" (").append((int)skillLevel)
                        .append("级): ").append(String.format("%.1f%%", bonus * 100)).append("\n");
            }
        }

        return details.toString();
    }

    /**
     * 移除指挥官效果（用于指挥官更换时）
     */
    public static void removeCommanderEffects(ShipAPI wingman, String commanderKey) {
        if (wingman == null) {
            return;
        }

        MutableShipStatsAPI stats = wingman.getMutableStats();

        // 移除所有以指定key开头的加成 - 使用所有可能的后缀
        String[] possibleSuffixes = {
            "_commander_speed", "_commander_accel", "_commander_decel", "_commander_turn", "_commander_turn_accel",
            "_commander_weapon_turn", "_commander_ballistic_range", "_commander_energy_range", "_commander_accuracy",
            "_commander_hull_dmg", "_commander_crew_loss", "_commander_shield", "_commander_armor", "_commander_repair",
            "_helmsmanship", "_endurance", "_target_analysis", "_ballistic", "_energy", "_missile", "_missile_rof",
            "_coordinated", "_tactical"
        };

        // Every suffix is tried on every stat that any apply method touches. So a suffix added to
        // an apply method must also be added to the list above, or its modifier stays on the ship.
        for (String suffix : possibleSuffixes) {
            String fullKey = commanderKey + suffix;

            // 移除各种类型的修改
            stats.getMaxSpeed().unmodifyPercent(fullKey);
            stats.getAcceleration().unmodifyPercent(fullKey);
            stats.getDeceleration().unmodifyPercent(fullKey);
            stats.getMaxTurnRate().unmodifyPercent(fullKey);
            stats.getTurnAcceleration().unmodifyPercent(fullKey);
            stats.getWeaponTurnRateBonus().unmodifyPercent(fullKey);
            stats.getBallisticWeaponRangeBonus().unmodifyPercent(fullKey);
            stats.getEnergyWeaponRangeBonus().unmodifyPercent(fullKey);
            stats.getAutofireAimAccuracy().unmodifyPercent(fullKey);
            stats.getHullDamageTakenMult().unmodifyMult(fullKey);
            stats.getCrewLossMult().unmodifyMult(fullKey);
            stats.getShieldUpkeepMult().unmodifyMult(fullKey);
            stats.getArmorDamageTakenMult().unmodifyMult(fullKey);
            stats.getCombatEngineRepairTimeMult().unmodifyMult(fullKey);
            stats.getFluxCapacity().unmodifyPercent(fullKey);
            stats.getFluxDissipation().unmodifyPercent(fullKey);
            stats.getBallisticWeaponDamageMult().unmodifyMult(fullKey);
            stats.getEnergyWeaponDamageMult().unmodifyMult(fullKey);
            stats.getMissileWeaponDamageMult().unmodifyMult(fullKey);
            stats.getMissileRoFMult().unmodifyMult(fullKey);
            // Beam turn rate is unmodified here because tactical_drills places a modifier on it.
            stats.getBeamWeaponTurnRateBonus().unmodifyPercent(fullKey);
        }

        Global.getLogger(Moci_CommanderEffects.class)
                .debug("移除指挥官效果: " + wingman.getName());
    }
}
