/*
 * Tracks experience for squad pilots and turns it into levels, level bonuses and elite-skill
 * allowances. addExperience, or processSquadExperienceEvent for a whole squad, scales an event's
 * base value and caps the total at MAX_EXPERIENCE. It stores the result in sector or combat data
 * and leaves the level alone. manualLevelUpPilot later checks the cumulative total against
 * LEVEL_THRESHOLDS and raises the pilot one level per call, keeping the experience. Pilot lookups
 * and experience reads go through Moci_PilotManager.
 */
package data.hullmods;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.characters.MutableCharacterStatsAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.util.Misc;

import java.util.HashMap;
import java.util.Map;

/**
 * 飞行员经验值训练系统
 */
public class Moci_PilotTraining {

    // 经验值配置
    private static final Map<Integer, Float> LEVEL_THRESHOLDS = new HashMap<>();
    private static final int MAX_LEVEL = 7; // 最大等级
    /**
     * Set well above the 8000 needed for level 7, so the total can keep growing until the pilot's
     * actual level reaches MAX_LEVEL.
     */
    private static final float MAX_EXPERIENCE = 30000f; // 最大经验值

    // 经验值获得方式
    public enum ExperienceEvent {
        ENEMY_KILLED(50f),          // 击杀敌人
        DAMAGE_DEALT(0.05f),        // 每点伤害
        SURVIVAL_TIME(0.3f),        // 每秒生存
        MISSION_COMPLETE(25f),      // 完成任务
        ASSIST_ALLY(8f),            // 协助友军
        OVERLOAD_ENEMY(5f),         // 让敌人过载
        ELITE_KILL(200f),           // 击杀精英敌人
        LOW_HEALTH_SURVIVAL(10f),   // 低血量生存
        FORMATION_BONUS(2f),        // 编队作战奖励
        BATTLE_VICTORY(550f);       // 战斗胜利

        private final float baseExperience;

        ExperienceEvent(float baseExp) {
            this.baseExperience = baseExp;
        }

        public float getBaseExperience() {
            return baseExperience;
        }
    }

    // === 静态构造函数 ===
    static {
        // 设置等级阈值
        LEVEL_THRESHOLDS.put(1, 100f);
        LEVEL_THRESHOLDS.put(2, 300f);
        LEVEL_THRESHOLDS.put(3, 600f);
        LEVEL_THRESHOLDS.put(4, 1200f);
        LEVEL_THRESHOLDS.put(5, 2500f);
        LEVEL_THRESHOLDS.put(6, 4500f);
        LEVEL_THRESHOLDS.put(7, 8000f);
    }

    /**
     * 为飞行员添加经验值
     */
    public static void addExperience(String commanderUUID, int pilotIndex,
                                   ExperienceEvent event, float multiplier, boolean isPersistent) {
        // Does nothing for an unknown pilot, a pilot already at MAX_LEVEL, or a total already at
        // the cap.
        PersonAPI pilot = Moci_PilotManager.getPilot(commanderUUID, pilotIndex, isPersistent);
        if (pilot == null) return;

        // 检查当前等级
        int currentLevel = pilot.getStats().getLevel();
        if (currentLevel >= MAX_LEVEL) return; // 已经满级

        float currentExp = Moci_PilotManager.getExperience(commanderUUID, pilotIndex, isPersistent);

        if (currentExp >= MAX_EXPERIENCE) return; // 已经满经验

        float expGain = event.getBaseExperience() * multiplier;
        // Example: ENEMY_KILLED with multiplier 1.5 adds 75, but from 29980 the sum 30055 is
        // clamped to 30000.
        float newExp = Math.min(currentExp + expGain, MAX_EXPERIENCE);

        // 保存新经验值（但不自动升级）
        saveExperience(commanderUUID, pilotIndex, newExp, isPersistent);
    }

    /**
     * 计算对应经验值的等级
     */
    private static int calculateLevel(float experience) {
        // Scans downward and returns the first level whose threshold is met, which is the highest
        // one reached; 1200 gives 4, and anything below 100 gives 0.
        for (int level = MAX_LEVEL; level >= 1; level--) {
            Float threshold = LEVEL_THRESHOLDS.get(level);
            if (threshold != null && experience >= threshold) {
                return level;
            }
        }
        return 0;
    }

    /**
     * 手动进行飞行员升级（经验为累计值）
     */
    public static boolean manualLevelUpPilot(String commanderUUID, int pilotIndex, boolean isPersistent) {
        PersonAPI pilot = Moci_PilotManager.getPilot(commanderUUID, pilotIndex, isPersistent);
        if (pilot == null) {
            return false;
        }

        int currentLevel = pilot.getStats().getLevel();
        if (currentLevel >= MAX_LEVEL) {
            return false; // 已经满级
        }

        float currentExp = Moci_PilotManager.getExperience(commanderUUID, pilotIndex, isPersistent);
        // Nothing is deducted: a level-2 pilot with 650 passes the 600 check for level 3, and the
        // next call then needs 1200.
        Float requiredExp = LEVEL_THRESHOLDS.get(currentLevel + 1);

        if (requiredExp == null || currentExp < requiredExp) {
            return false; // 经验值不足
        }

        // 获取最大等级与精英技能槽
        MutableCharacterStatsAPI playerStats = Global.getSector().getPlayerFleet().getFleetData().getCommander().getStats();
        int maxLevel = (int) playerStats.getDynamic().getMod("officer_max_level_mod").computeEffective(0)
                + (int) Misc.MAX_OFFICER_LEVEL;
        int maxElite = calculatePilotMaxEliteSkills(pilot);

            int numEliteSkills = Misc.getNumEliteSkills(pilot);
            // 将飞行员提升到下一级
            int newLevel = currentLevel + 1;
            pilot.getStats().setLevel(newLevel);

        // 经验为累计值，升级后保留

        return true;
    }

    /**
     * 获取飞行员等级奖励
     */
    public static float getPilotLevelBonus(PersonAPI pilot) {
        if (pilot == null) return 0f;

        // Any level outside 0–7, including a negative one, takes the default 0.9.
        int level = pilot.getStats().getLevel();

        // 根据等级给予相应奖励
        switch (level) {
            case 0: return 0f;         // 0级：无奖励
            case 1: return 0.05f;      // 1级：5%奖励
            case 2: return 0.12f;      // 2级：12%奖励
            case 3: return 0.22f;      // 3级：22%奖励
            case 4: return 0.35f;      // 4级：35%奖励
            case 5: return 0.5f;       // 5级：50%奖励
            case 6: return 0.68f;      // 6级：68%奖励
            case 7: return 0.9f;       // 7级：90%奖励
            default: return 0.9f;      // 7级以上：最大90%奖励
        }
    }

    /**
     * 保存经验值到存储系统
     */
    private static void saveExperience(String commanderUUID, int pilotIndex, float experience, boolean isPersistent) {
        try {
            Map<String, Object> storage = getStorage(isPersistent);
            // Pilot index and commander UUID together make the key, so each slot of each commander
            // has its own entry; a failure while storing is swallowed and the value is lost.
            String key = "moci_combatSquad_exp_" + pilotIndex + "_" + commanderUUID;
            storage.put(key, experience);
        } catch (Exception e) {
            // 静默失败
        }
    }

    /**
     * 获取存储Map
     */
    private static Map<String, Object> getStorage(boolean isPersistent) {
        // With a persistent request and no sector, the combat engine's data is used instead; with
        // neither, or on an exception, a fresh map is returned and anything put in it is
        // discarded.
        try {
            if (isPersistent && Global.getSector() != null) {
                return Global.getSector().getPersistentData();
            } else {
                if (Global.getCombatEngine() != null) {
                    return Global.getCombatEngine().getCustomData();
                } else {
                    return new HashMap<>();
                }
            }
        } catch (Exception e) {
            return new HashMap<>();
        }
    }

    /**
     * 获取飞行员当前等级进度（用于UI显示）
     */
    public static String getLevelProgressInfo(float experience) {
        // The level comes from the experience passed in, not from the pilot, and progress is that
        // total over the next cumulative threshold: 450 gives level 2 at 450 / 600 = 75.0%.
        int currentLevel = calculateLevel(experience);
        if (currentLevel >= MAX_LEVEL) {
            return "等级 " + currentLevel + " (满级)";
        }

        float nextLevelExp = LEVEL_THRESHOLDS.get(currentLevel + 1);
        float progress = (experience / nextLevelExp) * 100f;

        return String.format("等级 %d (%.1f%%)", currentLevel, progress);
    }

    /**
     * 批量处理编队经验值
     */
    public static void processSquadExperienceEvent(String commanderUUID, ExperienceEvent event,
                                                 float multiplier, boolean isPersistent) {
        // One pilot's failure is caught inside the loop so later indices still get experience; a
        // failure reading the squad size skips them all.
        try {
            int squadSize = Moci_PilotManager.getCurrentSquadSize(commanderUUID, isPersistent);

            if (squadSize <= 0) return;

            // 给所有飞行员添加经验值
            for (int i = 0; i < squadSize; i++) {
                try {
                    addExperience(commanderUUID, i, event, multiplier, isPersistent);
                } catch (Exception e) {
                    // 静默失败，继续处理下一个飞行员
                }
            }
        } catch (Exception e) {
            // 静默失败
        }
    }

    /**
     * 计算飞行员的最大精英技能数量
     */
    public static int calculatePilotMaxEliteSkills(PersonAPI pilot) {
        if (pilot == null) {
            return 0;
        }

        // 获取飞行员当前等级
        int level = pilot.getStats().getLevel();

        // 获取玩家舰队指挥官的属性
        MutableCharacterStatsAPI playerStats = Global.getSector().getPlayerFleet().getFleetData().getCommander()
                .getStats();

        // 基础精英技能数量（游戏默认）
        int baseElite = Global.getSettings().getInt("officerMaxEliteSkills")
                + (int) playerStats.getDynamic().getMod("officer_max_elite_skills_mod").computeEffective(0f);

        // 根据等级增加精英技能
        int levelBonus = 0;
        // Each check overwrites the one before, so the bonus steps to 1, 2 and 3 rather than
        // adding up: with a base of 2, a level-5 pilot may hold 4 elite skills.
        if (level >= 1) levelBonus = 1;  // 1级时+1
        if (level >= 4) levelBonus = 2;  // 4级时+2
        if (level >= 7) levelBonus = 3;  // 7级时+3

        int maxElite = baseElite + levelBonus;

        return maxElite;
    }

    /**
     * 将飞行员的技能直接提升为精英
     */
    public static boolean elitePilotSkill(String commanderUUID, int pilotIndex, String skillId, boolean isPersistent) {
        PersonAPI pilot = Moci_PilotManager.getPilot(commanderUUID, pilotIndex, isPersistent);
        if (pilot == null) {
            return false;
        }

        if (!pilot.getStats().hasSkill(skillId)) {
            return false;
        }

        // 已经是精英技能，不再重复授予
        if (pilot.getStats().getSkillLevel(skillId) >= 2f) {
            return false;
        }

        int maxElite = calculatePilotMaxEliteSkills(pilot);
        int currentEliteSkills = Misc.getNumEliteSkills(pilot);

        if (currentEliteSkills >= maxElite) {
            return false;
        }

        pilot.getStats().setSkillLevel(skillId, 2f);

        return true;
    }
}
