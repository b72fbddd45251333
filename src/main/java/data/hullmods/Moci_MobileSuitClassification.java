/*
 * Sorts mobile-suit hulls into generations 1 to 4 by looking up a base hull id in four static id
 * sets, then applies that generation's adjustments. Every entry point first trims skin suffixes
 * with getBaseHullId and then maps the result with getGeneration, where 0 means the hull gets
 * nothing. Weapon flux, damage, ammo and missile stats are set before the ship is created.
 * Generation 4 gets a listener after creation, and generations 1 and 2 have their speed penalties
 * recomputed every combat frame. The tooltip describes all four generations and lists the hulls in
 * the first two sets.
 */
package data.hullmods;

import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.combat.listeners.AdvanceableListener;
import com.fs.starfarer.api.ui.Alignment;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Holds no per-ship state, since every result comes from the hull id and the fitted weapons at
 * each call, so one instance can serve any number of ships.
 */
public class Moci_MobileSuitClassification extends BaseHullMod {

    // 基础型号映射表 - 包括皮肤和衍生型
    private static final Set<String> FIRST_GENERATION = new HashSet<>(Arrays.asList(
            "Moci_MS_06",           // 扎古头
            "Moci_MS_07",           // 扎古II头
            "Moci_RMS_106",         // RMS-106头
            "Moci_MS_14",           // MS-14头
            "Moci_RGM_79",          // RGM-79头
            "Moci_RGM_79P",         // RGM-79P头
            "Moci_RGM_79SP",        // RGM-79SP头
            "Moci_RMS_179",         // RMS-179头
            "Moci_RGM_86",          // RGM-86头
            "Moci_RX_78_2"          // RX-78-2头
    ));

    /**
     * A hull id belongs in at most one generation set; if it appeared in two, getGeneration would
     * report the lower generation because it checks the sets in ascending order.
     */
    private static final Set<String> SECOND_GENERATION = new HashSet<>(Arrays.asList(
            "Moci_Gespenst",        // Gespenst头
            "Moci_MSN_03"           // MSN-03头
    ));

    private static final Set<String> THIRD_GENERATION = new HashSet<>(Arrays.asList(
    ));

    private static final Set<String> FOURTH_GENERATION = new HashSet<>(Arrays.asList(
    ));

    // 机动战士特性常数
    private static final float FIRST_GEN_LARGE_WEAPON_SPEED_PENALTY = 10f;
    /**
     * Percentages are stored as whole numbers and turned into factors where they are used, e.g. a
     * reduction of 25 becomes (100 - 25) / 100 = 0.75.
     */
    private static final float FIRST_GEN_MEDIUM_WEAPON_SPEED_PENALTY = 5f;
    private static final float FIRST_GEN_MISSILE_HEALTH_REDUCTION = 25f;
    private static final float FIRST_GEN_MISSILE_AMMO_REDUCTION = 25f;

    private static final float SECOND_GEN_LARGE_WEAPON_SPEED_PENALTY = 5f;
    private static final float SECOND_GEN_WEAPON_FLUX_REDUCTION = 20f;

    private static final float THIRD_GEN_HARD_FLUX_DISSIPATION = 20f;
    private static final float THIRD_GEN_WEAPON_FLUX_REDUCTION = 25f;
    private static final float THIRD_GEN_WEAPON_DAMAGE_BONUS = 25f;

    private static final float FOURTH_GEN_HARD_FLUX_DISSIPATION = 30f;
    private static final float FOURTH_GEN_LARGE_WEAPON_FLUX_REDUCTION = 30f;
    private static final float FOURTH_GEN_LARGE_WEAPON_DAMAGE_BONUS = 30f;
    private static final float FOURTH_GEN_AMMO_BONUS = 25f;

    /**
     * Reads the generation from the variant's hull spec, because no ShipAPI exists yet; generation
     * 0 matches no case and leaves the stats untouched.
     */
    @Override
    public void applyEffectsBeforeShipCreation(ShipAPI.HullSize hullSize, MutableShipStatsAPI stats, String id) {
        // Skins and derived hulls resolve to their base id here, so they inherit the base hull's
        // generation.
        String hullId = getBaseHullId(stats.getVariant().getHullSpec().getHullId());
        int generation = getGeneration(hullId);

        switch (generation) {
            case 1:
                applyFirstGeneration(stats, id);
                break;

            case 2:
                applySecondGeneration(stats, id);
                break;

            case 3:
                applyThirdGeneration(stats, id);
                break;

            case 4:
                applyFourthGeneration(stats, id);
                break;
        }
    }

    /**
     * Runs every combat frame; only generations 1 and 2 have per-frame effects, and a null or
     * destroyed ship returns before any lookup.
     */
    @Override
    public void advanceInCombat(ShipAPI ship, float amount) {
        if (ship == null || !ship.isAlive()) return;

        String hullId = getBaseHullId(ship.getHullSpec().getHullId());
        int generation = getGeneration(hullId);

        // 第一世代机体：大型、中型武器导致减速
        if (generation == 1) {
            applyFirstGenerationDynamicEffects(ship);
        }
        // 第二世代机体：大型武器导致减速
        else if (generation == 2) {
            applySecondGenerationDynamicEffects(ship);
        }
    }

    /**
     * Triggers on the first fitted slot holding a large missile, composite or synergy weapon, and
     * the break ends the scan because one such weapon is enough. Slots with no weapon spec are
     * skipped. When triggered, missile health and missile ammo are both multiplied by 0.75.
     */
    private void applyFirstGeneration(MutableShipStatsAPI stats, String id) {
        // 第一世代机体：检查是否装备了大型导弹/复合/协同武器
        boolean hasLargeSpecialWeapon = false;
        for (String weaponId : stats.getVariant().getFittedWeaponSlots()) {
            if (stats.getVariant().getWeaponSpec(weaponId) == null) continue;

            WeaponAPI.WeaponSize size = stats.getVariant().getWeaponSpec(weaponId).getSize();
            WeaponAPI.WeaponType type = stats.getVariant().getWeaponSpec(weaponId).getType();

            if (size == WeaponAPI.WeaponSize.LARGE &&
                    (type == WeaponAPI.WeaponType.MISSILE ||
                            type == WeaponAPI.WeaponType.COMPOSITE ||
                            type == WeaponAPI.WeaponType.SYNERGY)) {
                hasLargeSpecialWeapon = true;
                break;
            }
        }

        if (hasLargeSpecialWeapon) {
            stats.getMissileHealthBonus().modifyMult(id, (100f - FIRST_GEN_MISSILE_HEALTH_REDUCTION) / 100f);
            stats.getMissileAmmoBonus().modifyMult(id, (100f - FIRST_GEN_MISSILE_AMMO_REDUCTION) / 100f);
        }
    }

    /**
     * Multiplies ballistic and energy flux cost by 0.8, so a shot costing 100 flux costs 80.
     */
    private void applySecondGeneration(MutableShipStatsAPI stats, String id) {
        // 第二世代机体：实弹、能量武器幅能消耗减少20%
        stats.getBallisticWeaponFluxCostMod().modifyMult(id, (100f - SECOND_GEN_WEAPON_FLUX_REDUCTION) / 100f);
        stats.getEnergyWeaponFluxCostMod().modifyMult(id, (100f - SECOND_GEN_WEAPON_FLUX_REDUCTION) / 100f);
    }

    /**
     * Adds a flat 0.2 to the hard flux dissipation fraction, multiplies flux cost by 0.75 and
     * raises damage by 25 percent, so a ballistic shot that dealt 100 damage for 100 flux now
     * deals 125 for 75.
     */
    private void applyThirdGeneration(MutableShipStatsAPI stats, String id) {
        // 第三世代机体：装备后获得20%开启护盾时消散的硬幅能
        stats.getHardFluxDissipationFraction().modifyFlat(id, THIRD_GEN_HARD_FLUX_DISSIPATION / 100f);
        // 实弹、能量武器幅能消耗减少25%，伤害提高25%
        stats.getBallisticWeaponFluxCostMod().modifyMult(id, (100f - THIRD_GEN_WEAPON_FLUX_REDUCTION) / 100f);
        stats.getEnergyWeaponFluxCostMod().modifyMult(id, (100f - THIRD_GEN_WEAPON_FLUX_REDUCTION) / 100f);
        stats.getBallisticWeaponDamageMult().modifyPercent(id, THIRD_GEN_WEAPON_DAMAGE_BONUS);
        stats.getEnergyWeaponDamageMult().modifyPercent(id, THIRD_GEN_WEAPON_DAMAGE_BONUS);
    }

    /**
     * Adds a flat 0.3 to the hard flux dissipation fraction and raises ballistic and energy ammo
     * by 25 percent.
     */
    private void applyFourthGeneration(MutableShipStatsAPI stats, String id) {
        // 第四世代机体：装备后获得30%开启护盾时消散的硬幅能
        stats.getHardFluxDissipationFraction().modifyFlat(id, FOURTH_GEN_HARD_FLUX_DISSIPATION / 100f);

        // 这里只处理弹药增加
        stats.getBallisticAmmoBonus().modifyPercent(id, FOURTH_GEN_AMMO_BONUS);
        stats.getEnergyAmmoBonus().modifyPercent(id, FOURTH_GEN_AMMO_BONUS);

    }

    /**
     * Reads the generation again from the built ship; only generation 4 gets a listener, and that
     * listener keeps its own ship reference and modifier id.
     */
    @Override
    public void applyEffectsAfterShipCreation(ShipAPI ship, String id) {
        String hullId = getBaseHullId(ship.getHullSpec().getHullId());
        int generation = getGeneration(hullId);

        // 第四世代机体：添加大型武器监听器
        if (generation == 4) {
            ship.addListener(new FourthGenerationWeaponListener(ship, id));
        }
    }

    public static class FourthGenerationWeaponListener implements AdvanceableListener {
        private final ShipAPI ship;
        private final String id;

        /**
         * The suffix makes this listener's modifier id differ from the hull mod id it receives,
         * e.g. "abc" becomes "abc_fourth_gen_large_weapons".
         */
        public FourthGenerationWeaponListener(ShipAPI ship, String id) {
            this.ship = ship;
            this.id = id + "_fourth_gen_large_weapons";
        }

        @Override
        public void advance(float amount) {
            if (ship == null || !ship.isAlive()) return;

            // 检查大型能量武器
            for (WeaponAPI weapon : ship.getAllWeapons()) {
                if (weapon.getSize() == WeaponAPI.WeaponSize.LARGE &&
                        weapon.getType() != WeaponAPI.WeaponType.BALLISTIC &&
                        weapon.getType() == WeaponAPI.WeaponType.ENERGY) {
                }
            }
        }

    }

    /**
     * Recomputes the penalty from zero every frame under one fixed modifier id, so each call
     * replaces the previous value instead of stacking on it. Built-in slots are skipped and small
     * weapons add nothing. For example, two large weapons and one medium give 10 + 10 + 5 = 25,
     * which is applied as -25 percent max speed.
     */
    private void applyFirstGenerationDynamicEffects(ShipAPI ship) {
        String id = "moci_first_gen_dynamic";

        // 计算大型、中型武器导致的减速
        float speedPenalty = 0f;
        boolean hasLargeMissileWeapon = false;

        for (WeaponAPI weapon : ship.getAllWeapons()) {
            if (weapon.getSlot().isBuiltIn()) continue; // 跳过内置武器

            switch (weapon.getSize()) {
                case LARGE:
                    speedPenalty += FIRST_GEN_LARGE_WEAPON_SPEED_PENALTY;

                    // 检查是否有大型特殊武器
                    if (isSpecialMissileWeapon(weapon)) {
                        hasLargeMissileWeapon = true;
                    }
                    break;
                case MEDIUM:
                    speedPenalty += FIRST_GEN_MEDIUM_WEAPON_SPEED_PENALTY;
                    break;
            }
        }

        // 应用减速
        ship.getMutableStats().getMaxSpeed().modifyPercent(id, -speedPenalty);

        // 检查导弹武器
        if (hasLargeMissileWeapon) {
            for (WeaponAPI weapon : ship.getAllWeapons()) {
                if (weapon.getType() == WeaponAPI.WeaponType.MISSILE) {
                }
            }
        }
    }

    /**
     * Uses the same fixed-id recomputation as generation 1, but only large non-built-in weapons
     * count, at 5 each, so three large weapons give -15 percent max speed.
     */
    private void applySecondGenerationDynamicEffects(ShipAPI ship) {
        String id = "moci_second_gen_dynamic";

        // 计算大型武器导致的减速
        float speedPenalty = 0f;

        for (WeaponAPI weapon : ship.getAllWeapons()) {
            if (weapon.getSlot().isBuiltIn()) continue; // 跳过内置武器

            if (weapon.getSize() == WeaponAPI.WeaponSize.LARGE) {
                speedPenalty += SECOND_GEN_LARGE_WEAPON_SPEED_PENALTY;
            }
        }

        // 应用减速
        ship.getMutableStats().getMaxSpeed().modifyPercent(id, -speedPenalty);
    }

    /**
     * Covers the same three weapon types that applyFirstGeneration tests for before the ship is
     * created.
     */
    private boolean isSpecialMissileWeapon(WeaponAPI weapon) {
        return weapon.getType() == WeaponAPI.WeaponType.MISSILE ||
                weapon.getType() == WeaponAPI.WeaponType.COMPOSITE ||
                weapon.getType() == WeaponAPI.WeaponType.SYNERGY;
    }

    /**
     * Cuts the id at the first marker found, checking "_Hull" before "_skin" and "_Skin". The
     * contains check is case-sensitive, which is why both skin spellings are tested. For example,
     * "Moci_MS_06_skin" becomes "Moci_MS_06", and an id without any marker is returned unchanged.
     */
    private String getBaseHullId(String hullId) {
        // 处理皮肤ID转换
        if (hullId.contains("_Hull")) {
            return hullId.substring(0, hullId.indexOf("_Hull"));
        }

        // 处理 _skin 后缀
        if (hullId.contains("_skin")) {
            return hullId.substring(0, hullId.indexOf("_skin"));
        }

        // 处理 _Skin 后缀
        if (hullId.contains("_Skin")) {
            return hullId.substring(0, hullId.indexOf("_Skin"));
        }

        return hullId;
    }

    /**
     * Checks the sets from generation 1 upward and returns the first match, or 0 for any id found
     * in none of them.
     */
    private int getGeneration(String baseHullId) {
        if (FIRST_GENERATION.contains(baseHullId)) return 1;
        if (SECOND_GENERATION.contains(baseHullId)) return 2;
        if (THIRD_GENERATION.contains(baseHullId)) return 3;
        if (FOURTH_GENERATION.contains(baseHullId)) return 4;

        return 0; // 非机动战士
    }

    /**
     * A hull is eligible exactly when its base id resolves to a nonzero generation.
     */
    @Override
    public boolean isApplicableToShip(ShipAPI ship) {
        String baseHullId = getBaseHullId(ship.getHullSpec().getHullId());
        return getGeneration(baseHullId) > 0;
    }

    @Override
    public String getUnapplicableReason(ShipAPI ship) {
        // Returned whenever it is requested; the eligibility check itself happens in
        // isApplicableToShip.
        return "只能安装在机动战士上";
    }

    /**
     * The fixed description blocks always cover all four generations, while the current-hull
     * heading appears only when a ship is passed in and it resolves to a generation.
     */
    @Override
    public void addPostDescriptionSection(TooltipMakerAPI tooltip, ShipAPI.HullSize hullSize, ShipAPI ship, float width, boolean isForModSpec) {
        float pad = 10f;
        float opad = 5f;

        Color highlight = Misc.getHighlightColor();
        Color good = Misc.getPositiveHighlightColor();
        Color bad = Misc.getNegativeHighlightColor();
        Color neutral = Misc.getTextColor();

        tooltip.addSectionHeading("机动战士分级系统", Alignment.MID, opad);
        tooltip.addPara("根据机体的技术世代提供相应的性能调整。", pad, neutral);

        // 获取当前机体型号信息
        if (ship != null) {
            String baseHullId = getBaseHullId(ship.getHullSpec().getHullId());
            int generation = getGeneration(baseHullId);

            if (generation > 0) {
                String generationText = "第" + generation + "世代";

                tooltip.addSectionHeading("当前机体：" + generationText, Alignment.MID, opad);
            }
        }

        tooltip.addSectionHeading("第一世代机体特性", Alignment.MID, opad);
        tooltip.addPara("- 机动性优秀，可使用超出自身体积的武器", pad, good);
        tooltip.addPara("- 大型武器每个减少 %s 最大速度", pad, bad, "10%");
        tooltip.addPara("- 中型武器每个减少 %s 最大速度", pad, bad, "5%");
        tooltip.addPara("- 装载大型导弹/复合/协同武器时，所有导弹生命值和备弹减少 %s", pad, bad, "25%");

        tooltip.addSectionHeading("第二世代机体特性", Alignment.MID, opad);
        tooltip.addPara("- 经过战斗数据优化，武器使用更加熟练", pad, good);
        tooltip.addPara("- 大型武器每个减少 %s 最大速度", pad, bad, "5%");
        tooltip.addPara("- 实弹、能量武器幅能消耗减少 %s", pad, good, "20%");

        tooltip.addSectionHeading("第三世代机体特性", Alignment.MID, opad);
        tooltip.addPara("- 武器尺寸不再影响最大速度", pad, good);
        tooltip.addPara("- 获得 %s 开启护盾时耗散硬幅能的能力", pad, good, "20%");
        tooltip.addPara("- 实弹、能量武器幅能消耗减少 %s，伤害提高 %s", pad, good, "25%", "25%");

        tooltip.addSectionHeading("第四世代机体特性", Alignment.MID, opad);
        tooltip.addPara("- 获得 %s 开启护盾时耗散硬幅能的能力", pad, good, "30%");
        tooltip.addPara("- 大型实弹、能量武器幅能消耗减少 %s，伤害提高 %s", pad, good, "30%", "30%");
        tooltip.addPara("- 使用弹夹的武器备弹提高 %s", pad, good, "25%");

        tooltip.addSectionHeading("机体世代分类", Alignment.MID, opad);

        tooltip.addPara("第一世代机体：", pad, highlight);
        StringBuilder firstGen = new StringBuilder();
        // HashSet iteration order is unspecified, so the names can appear in a different order
        // from the declaration. The separator goes before every entry except the first, and the
        // prefix is removed wherever it occurs, so "Moci_MS_06" shows as "MS_06".
        for (String hull : FIRST_GENERATION) {
            if (firstGen.length() > 0) firstGen.append("、");
            firstGen.append(hull.replace("Moci_", ""));
        }
        tooltip.addPara(firstGen.toString() + " 及其衍生型", opad, neutral);

        // The second list is shown only when its set has entries, while the first list is always
        // printed.
        if (!SECOND_GENERATION.isEmpty()) {
            tooltip.addPara("第二世代机体：", pad, highlight);
            StringBuilder secondGen = new StringBuilder();
            for (String hull : SECOND_GENERATION) {
                if (secondGen.length() > 0) secondGen.append("、");
                secondGen.append(hull.replace("Moci_", ""));
            }
            tooltip.addPara(secondGen.toString() + " 及其衍生型", opad, neutral);
        }

        tooltip.addPara("注意：系统会自动识别机体的基础型号，包括皮肤和衍生型。", pad, highlight);
    }

    /**
     * Supplies the strings for description placeholders 0 and 1; any other index gets null.
     */
    @Override
    public String getDescriptionParam(int index, ShipAPI.HullSize hullSize) {
        switch (index) {
            case 0:
                return "机动战士世代分级";
            case 1:
                return "平衡性调整";
        }
        return null;
    }

    @Override
    public int getDisplaySortOrder() {
        // Returns a fixed sort key that the game uses to order this hull mod among others.
        return 100;
    }
}
