/*
 * Gives a ship fixed stat changes when it is built and, in combat, extra bonuses that grow with
 * the number of friendly same-class ships nearby. The build-time step raises deployment cost and
 * adds base flux capacity, dissipation, command point rate and damage-taken changes. Each combat
 * frame, advanceInCombat keeps per-ship state in the engine's custom data and from time to time
 * scans nearby ships. It counts those that isSameClass accepts within EFFECT_RANGE and hands the
 * count to applyCMEffect, which sets or clears the extra modifiers. For the player's ship it also
 * keeps status entries with the count and current totals, and the tooltip lays out base, per-ship
 * and full-squad values.
 */
package data.hullmods;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.ui.Alignment;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.IntervalUtil;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Moci_CaptainMachine extends BaseHullMod {


    /**
     * Multiplies deployment points by 1.25, a 25% higher cost; the tooltip derives its "+25%" from
     * this value.
     */
    public static float DEPLOYMENT_COST_MULT = 1.25f;
    public static float BASE_FLUX_CAPACITY_BONUS = 10;
    public static float BASE_FLUX_DISSIPATION_BONUS = 5;
    public static float FLUX_DISSIPATION_BONUS_PER_SHIP = 4;
    /**
     * Only displayed in the description and tooltip; the applied dissipation bonus comes from base
     * plus per-ship values, which reach the same 25 (5 + 4 × 5) at the five-ship cap.
     */
    public static float MAX_FLUX_DISSIPATION_BONUS = 25;
    /**
     * Only displayed; the applied reduction is base plus per-ship, 5 + 4 × 5 = 25 at the cap.
     */
    public static float MAX_DEFENSE_BONUS =25;
    public static float BONUS_PER_SHIP = 5;
    /**
     * Caps how many same-class ships add bonuses; applyCMEffect and the status numbers clamp to
     * it, but the status text still shows the raw count.
     */
    public static int MAX_SUPPORTING_SHIPS = 5;
    /**
     * Added flat to the command point rate mod as a fraction; 0.05 is shown as 5%.
     */
    public static float BASE_COMMAND_POINT_RECOVERY_BONUS = 0.05f;
    public static float COMMAND_POINT_BONUS_PER_SHIP = 0.04f;
    /**
     * Only displayed; the applied value at the cap is 0.05 + 0.04 × 5 = 0.25.
     */
    public static float MAX_COMMAND_POINT_RECOVERY_BONUS = 0.25f;
    public static float BASE_DEFENSE_BONUS = 5f;
    public static float DEFENSE_BONUS_PER_SHIP = 4f;
    /**
     * Center-to-center distance, in world units, within which an ally counts as support.
     */
    public static float EFFECT_RANGE = 1500f;
    /**
     * Read only by the tooltip as the base term of the hard flux formula; no hard flux dissipation
     * is applied at build time.
     */
    public static float BASE_HARD_FLUX_DISSIPATION = 0f;
    public static float HARD_FLUX_DISSIPATION_PER_SHIP = 4f;
    /**
     * Only displayed; the applied fraction at the cap is 4 × 5 / 100 = 0.20.
     */
    public static float MAX_HARD_FLUX_DISSIPATION = 20f;

    /**
     * Identity keys for the player-ship status entries, so repeated calls each frame refer to the
     * same two entries.
     */
    public static Object STATUS_KEY = new Object();
    public static Object STATUS_KEY_EFFECTS = new Object(); // 显示效果详情
    // 特殊处理：不同型号之间也视为同级舰的映射表
    private static final Map<String, List<String>> SPECIAL_SAME_CLASS_MAP = new HashMap<>();
    static {
        // RX-78系列机体：同级舰包括 RGM-79、RGM-79P、RGM-79SP、RMS-179、RGM-86
        List<String> gundamAllies = Arrays.asList(
                "Moci_RGM_79", "Moci_RGM_79P", "Moci_RGM_79SP",
                "Moci_RMS_179",
                "Moci_RGM_86"
        );
        // Looked up only by the base hull of the ship carrying this hullmod, so links are one-way:
        // Moci_RX_78_2 counts Moci_RGM_79 as support, but a Moci_RGM_79 carrier does not count
        // Moci_RX_78_2 unless their base hull ids are equal.
        SPECIAL_SAME_CLASS_MAP.put("Moci_RX_78_2", gundamAllies);
        SPECIAL_SAME_CLASS_MAP.put("Moci_RX_78_1", gundamAllies);
        SPECIAL_SAME_CLASS_MAP.put("Moci_RX_78_3", gundamAllies);

        // RGM-79SP 与 RGM-79P：同级舰包括 RGM-79、RMS-179、RGM-86
        List<String> eliteGimAllies = Arrays.asList(
                "Moci_RGM_79",
                "Moci_RMS_179",
                "Moci_RGM_86"
        );

        // Neither list holds Moci_RGM_79SP or Moci_RGM_79P, so these two do not count each other;
        // each still matches its own type through the plain equality test.
        SPECIAL_SAME_CLASS_MAP.put("Moci_RGM_79SP", eliteGimAllies);
        SPECIAL_SAME_CLASS_MAP.put("Moci_RGM_79P", eliteGimAllies);
    }
    /**
     * Maps description placeholders 0–11 to formatted text: percentages are rounded, fraction
     * constants are scaled by 100 first, and any other index gives null. Example: index 2 gives
     * round(0.05 × 100) = "5%".
     */
    public String getDescriptionParam(int index, ShipAPI.HullSize hullSize)
    {
        if (index == 0) { return "" + Math.round(BASE_FLUX_CAPACITY_BONUS) + "%"; }
        if (index == 1) { return "" + Math.round(BASE_FLUX_DISSIPATION_BONUS) + "%"; }
        if (index == 2) { return "" + Math.round(BASE_COMMAND_POINT_RECOVERY_BONUS * 100) + "%"; }
        if (index == 3) { return "" + Math.round(BASE_DEFENSE_BONUS) + "%"; }
        if (index == 4) { return "" + Math.round(EFFECT_RANGE); }
        if (index == 5) { return "" + Math.round(MAX_FLUX_DISSIPATION_BONUS) + "%"; }
        if (index == 6) { return "" + Math.round(MAX_DEFENSE_BONUS) + "%"; }
        if (index == 7) { return "" + Math.round(MAX_COMMAND_POINT_RECOVERY_BONUS * 100) + "%"; }
        if (index == 8) { return "" + Math.round(COMMAND_POINT_BONUS_PER_SHIP * 100) + "%"; }
        if (index == 9) { return "" + MAX_SUPPORTING_SHIPS; }
        if (index == 10) { return "" + Math.round(HARD_FLUX_DISSIPATION_PER_SHIP) + "%"; }
        if (index == 11) { return "" + Math.round(MAX_HARD_FLUX_DISSIPATION) + "%"; }
        return null;
    }




    @Override
    public int getDisplaySortOrder() {
        return 300;
    }




    @Override
    public void applyEffectsBeforeShipCreation(ShipAPI.HullSize hullSize, MutableShipStatsAPI stats, String id) {
        // Base effects apply whether or not allies are present, all under the hullmod's id.
        stats.getDynamic().getMod("deployment_points_mod").modifyMult(id, DEPLOYMENT_COST_MULT);
        stats.getFluxCapacity().modifyPercent(id, BASE_FLUX_CAPACITY_BONUS);
        stats.getFluxDissipation().modifyPercent(id, BASE_FLUX_DISSIPATION_BONUS);
        stats.getDynamic().getMod("command_point_rate_flat").modifyFlat(id, BASE_COMMAND_POINT_RECOVERY_BONUS);

        // 应用基础伤害减免
        stats.getShieldDamageTakenMult().modifyMult(id + "_base", 1 - BASE_DEFENSE_BONUS / 100f);
        // Together with the shield line, these multipliers of 1 − 5/100 = 0.95 use the key id +
        // "_base", kept apart from the per-ally keys that applyCMEffect sets and clears.
        stats.getArmorDamageTakenMult().modifyMult(id + "_base", 1 - BASE_DEFENSE_BONUS / 100f);
        stats.getHullDamageTakenMult().modifyMult(id + "_base", 1 - BASE_DEFENSE_BONUS / 100f);
        stats.getEmpDamageTakenMult().modifyMult(id + "_base", 1 - BASE_DEFENSE_BONUS / 100f);
    }



    /**
     * Per-ship combat state kept in engine custom data; supportingShips holds the last count,
     * which the player status display reads between scans.
     */
    public static class CaptainMachineData {
        /**
         * Advanced at four times frame time, so the 0.9–1.1 s interval elapses about every
         * 0.225–0.275 s of combat.
         */
        IntervalUtil interval = new IntervalUtil(0.9f, 1.1f);
        int supportingShips = 0;
        float bonusMagnitude = 0f;
    }

    /**
     * Uses the spec's base hull id when it is non-empty; otherwise strips at most one suffix,
     * tried in the order "_Hull", "_leader", "_captain". Example: "Moci_RGM_79_leader" loses 7
     * characters and gives "Moci_RGM_79"; an id with none of these suffixes is returned unchanged.
     */
    private String getBaseHullId(ShipAPI ship) {
        String hullId = ship.getHullSpec().getHullId();
        String baseHullId = ship.getHullSpec().getBaseHullId();

        if (baseHullId != null && !baseHullId.isEmpty()) {
            return baseHullId;
        }

        if (hullId.endsWith("_Hull")) {
            return hullId.substring(0, hullId.length() - 5);
        }
        if (hullId.endsWith("_leader")) {
            return hullId.substring(0, hullId.length() - 7);
        }
        if (hullId.endsWith("_captain")) {
            return hullId.substring(0, hullId.length() - 8);
        }


        return hullId;
    }

    private boolean isSameClass(ShipAPI ship1, ShipAPI ship2) {
        // The ship itself is rejected so it never counts as its own support.
        if (ship1 == ship2) return false;

        String baseHull1 = getBaseHullId(ship1);
        String baseHull2 = getBaseHullId(ship2);

        // 常规匹配：基础hull相同
        if (baseHull1.equals(baseHull2)) {
            return true;
        }

        // 特殊处理：检查特殊映射表
        List<String> specialAllies = SPECIAL_SAME_CLASS_MAP.get(baseHull1);
        if (specialAllies != null && specialAllies.contains(baseHull2)) {
            return true;
        }

        return false;
    }

    /**
     * Sets or clears only the per-ally extras; base bonuses from applyEffectsBeforeShipCreation
     * stay. Keys include the ship id and are the same on every call, so each scan replaces the
     * previous extra values under those keys.
     */
    public void applyCMEffect(ShipAPI ship, int supportingShips) {
        String id = "captain_machine_bonus" + ship.getId();
        MutableShipStatsAPI stats = ship.getMutableStats();

        int actualSupporting = Math.min(supportingShips, MAX_SUPPORTING_SHIPS);

        // 计算最终值
        float totalFluxDissipationBonus = BASE_FLUX_DISSIPATION_BONUS + actualSupporting * FLUX_DISSIPATION_BONUS_PER_SHIP;
        float totalDefenseBonus = BASE_DEFENSE_BONUS + actualSupporting * DEFENSE_BONUS_PER_SHIP;
        float totalCommandPointBonus = BASE_COMMAND_POINT_RECOVERY_BONUS + actualSupporting * COMMAND_POINT_BONUS_PER_SHIP;

        //只给额外效果
        if (supportingShips > 0) {
            // 额外1.额外幅能效果
            float extraFluxDissipation = actualSupporting * FLUX_DISSIPATION_BONUS_PER_SHIP;
            // Example with 3 supporters: dissipation +12%, damage-taken multipliers 0.88, command
            // point rate +0.12, hard flux fraction +0.12; at five or more: +20%, 0.80, +0.20,
            // +0.20.
            stats.getFluxDissipation().modifyPercent(id + "_extra", extraFluxDissipation);

            //额外2.减伤效果
            float extraDefenseBonus = actualSupporting * DEFENSE_BONUS_PER_SHIP;
            stats.getShieldDamageTakenMult().modifyMult(id + "_shield", 1 - extraDefenseBonus / 100f);
            stats.getArmorDamageTakenMult().modifyMult(id + "_armor", 1 - extraDefenseBonus / 100f);
            stats.getHullDamageTakenMult().modifyMult(id + "_hull", 1 - extraDefenseBonus / 100f);
            stats.getEmpDamageTakenMult().modifyMult(id + "_emp", 1 - extraDefenseBonus / 100f);

            //额外3. 命令点生成
            float extraCommandPointRecovery = actualSupporting * COMMAND_POINT_BONUS_PER_SHIP;
            stats.getDynamic().getMod("command_point_rate_flat").modifyFlat(id + "_extra_cp", extraCommandPointRecovery);

            //额外4.硬幅耗散
            float hardFluxDissipation = actualSupporting * HARD_FLUX_DISSIPATION_PER_SHIP / 100f;
            // The percent is divided by 100 because this stat takes a fraction; each ship adds
            // 0.04.
            stats.getHardFluxDissipationFraction().modifyFlat(id + "_hard_flux", hardFluxDissipation);
        } else {

            // 如果没有同级舰，移除所有额外加成
            stats.getFluxDissipation().unmodify(id + "_extra");
            stats.getShieldDamageTakenMult().unmodify(id + "_shield");
            stats.getArmorDamageTakenMult().unmodify(id + "_armor");
            stats.getHullDamageTakenMult().unmodify(id + "_hull");
            stats.getEmpDamageTakenMult().unmodify(id + "_emp");
            stats.getDynamic().getMod("command_point_rate_flat").unmodify(id + "_extra_cp");
            stats.getHardFluxDissipationFraction().unmodify(id + "_hard_flux");
        }
    }

    @Override
    public void advanceInCombat(ShipAPI ship, float amount)  {
        super.advanceInCombat(ship, amount);

        // Dead ships and non-positive frame times skip both the scan and the status display.
        if (!ship.isAlive()) return;
        if (amount <= 0) return;

        CombatEngineAPI engine = Global.getCombatEngine();
        // The ship id in the key gives each carrier in the battle its own interval and count.
        String key = CM_DATA_KEY  + "_" + ship.getId();
        CaptainMachineData data = (CaptainMachineData) engine.getCustomData().get(key);

        // Created on the first live frame the ship is advanced.
        if (data == null) {
            data = new CaptainMachineData();
            engine.getCustomData().put(key, data);
        }

        boolean playerShip = ship == Global.getCombatEngine().getPlayerShip();
        // The player's ship rescans every frame so its status stays current; other ships rescan
        // only when the interval elapses.
        data.interval.advance(amount * 4f);

        // 更新盟友计数和效果
        if (data.interval.intervalElapsed() || playerShip) {
            // Side of the grid query box: (1500 + collision radius + 300) × 2, e.g. 3800 for a
            // radius of 100, wider than the 3000-unit range diameter; the exact range test
            // follows.
            float checkSize = EFFECT_RANGE + ship.getCollisionRadius() + 300f;
            checkSize *= 2f;

            Iterator<Object> iter = Global.getCombatEngine().getShipGrid().getCheckIterator(ship.getLocation(), checkSize, checkSize);
            int supportingShips = 0;

            while (iter.hasNext()) {
                Object next = iter.next();
                if (!(next instanceof ShipAPI)) continue;
                ShipAPI other = (ShipAPI) next;

                // Skips ships of another owner and hulks.
                if (other.getOwner() != ship.getOwner() || other.isHulk()) continue;

                // 同级舰匹配
                if (isSameClass(ship, other)) {
                    float dist = Misc.getDistance(ship.getLocation(), other.getLocation());
                    // Strict center-to-center test: a ship exactly 1500 away does not count, and
                    // the other ship's collision radius is ignored.
                    if (dist < EFFECT_RANGE) {
                        supportingShips++;
                    }
                }
            }

            // The count is not capped here; applyCMEffect clamps it.
            applyCMEffect(ship, supportingShips);
            data.supportingShips = supportingShips;
            // Fraction of the cap reached, clamped to 1; 2 supporters give 0.4.
            data.bonusMagnitude = Math.min((float)supportingShips / MAX_SUPPORTING_SHIPS, 1f);
        }


        if (playerShip) {
            if (data.supportingShips > 0) {
                String icon = Global.getSettings().getSpriteName("ui", "icon_tactical_escort_package");
                // Uses the raw count, so 7 nearby ships show "7/5" while bonuses use 5.
                String supportText = data.supportingShips + "/" + MAX_SUPPORTING_SHIPS;

                // 计算实际效果值
                int actualSupporting = Math.min(data.supportingShips, MAX_SUPPORTING_SHIPS);
                // Display values include the base terms and are truncated to int; with 2
                // supporters dissipation and defense show 13 and hard flux, which has no base
                // term, shows 8.
                int fluxBonus = (int)(BASE_FLUX_DISSIPATION_BONUS + actualSupporting * FLUX_DISSIPATION_BONUS_PER_SHIP);
                int defenseBonus = (int)(BASE_DEFENSE_BONUS + actualSupporting * DEFENSE_BONUS_PER_SHIP);
                int cpBonus = (int)((BASE_COMMAND_POINT_RECOVERY_BONUS + actualSupporting * COMMAND_POINT_BONUS_PER_SHIP) * 100);
                int hardFluxBonus = (int)(actualSupporting * HARD_FLUX_DISSIPATION_PER_SHIP);

                // 主状态：支援舰数量
                Global.getCombatEngine().maintainStatusForPlayerShip(
                        STATUS_KEY,
                        icon,
                        "队长机",
                        "支援舰船: " + supportText,
                        false
                );

                // 第二个状态：显示效果摘要（简短版本）
                String effectsText = "散幅+" + fluxBonus + "% 减伤+" + defenseBonus + "% 命令点+" + cpBonus + "% 硬幅耗散+" + hardFluxBonus + "%";
                Global.getCombatEngine().maintainStatusForPlayerShip(
                        STATUS_KEY_EFFECTS,
                        icon,
                        "协同效果",
                        effectsText,
                        false
                );
            } else {
                // Only STATUS_KEY is kept here, and its last argument true marks it as a debuff,
                // unlike the two entries above.
                String icon = Global.getSettings().getSpriteName("ui", "icon_tactical_escort_package");
                Global.getCombatEngine().maintainStatusForPlayerShip(
                        STATUS_KEY,
                        icon,
                        "队长机",
                        "无同级舰支援",
                        true
                );
            }}
    }

    /**
     * Prefix for the per-ship custom-data keys built in advanceInCombat.
     */
    public static String CM_DATA_KEY = "moci_captain_machine_data_key";



    @Override
    public void addPostDescriptionSection(TooltipMakerAPI tooltip, ShipAPI.HullSize hullSize, ShipAPI ship, float width, boolean isForModSpec) {
        float pad = 10f;
        float opad = 5f;
        Color h = Misc.getHighlightColor();
        Color g = Misc.getPositiveHighlightColor();
        Color b = Misc.getNegativeHighlightColor();

        tooltip.addSectionHeading("基础效果", Alignment.MID, opad);
        tooltip.addPara("舰船部署点消耗增加 %s 。", pad, b, "+" + (int)((DEPLOYMENT_COST_MULT - 1) * 100) + "%");
        // The single second value comes from BASE_FLUX_DISSIPATION_BONUS and stands for
        // dissipation, command point rate and damage reduction alike; the base command point and
        // defense constants are not read here.
        tooltip.addPara("幅能容量提高 %s ，散幅能力、命令点回复速度、伤害减免各提高 %s 。",
                pad, g, (int)BASE_FLUX_CAPACITY_BONUS + "%", (int)BASE_FLUX_DISSIPATION_BONUS + "%");

        tooltip.addSectionHeading("协同效果", Alignment.MID, opad);
        tooltip.addPara("%s 范围内每有一艘同级舰船，散幅、命令点回复、伤害减免、硬幅能耗散各获得额外加成。最多叠加 %s 艘。",
                pad, new Color[] {h, h}, (int)EFFECT_RANGE + "", MAX_SUPPORTING_SHIPS + "");

        tooltip.addPara("每艘同级舰加成: 散幅 %s ，伤害减免 %s ，命令点回复 %s ，硬幅能耗散 %s 。",
                opad, g, (int)FLUX_DISSIPATION_BONUS_PER_SHIP + "%",
                (int)DEFENSE_BONUS_PER_SHIP + "%", (int)(COMMAND_POINT_BONUS_PER_SHIP * 100) + "%",
                (int)HARD_FLUX_DISSIPATION_PER_SHIP + "%");

        tooltip.addSectionHeading("满编队效果", Alignment.MID, opad);
        // Each total is a MAX_* constant, not computed; with current values it agrees with the
        // bracket, e.g. 5% + 4% × 5 = 25%, but changing a base or per-ship value leaves the shown
        // total unchanged.
        tooltip.addPara("- 散幅能力总计: %s ( %s + %s × %s )", pad, g,
                (int)MAX_FLUX_DISSIPATION_BONUS + "%", (int)BASE_FLUX_DISSIPATION_BONUS + "%",
                (int)FLUX_DISSIPATION_BONUS_PER_SHIP + "%", MAX_SUPPORTING_SHIPS + "");
        tooltip.addPara("- 伤害减免总计: %s ( %s + %s × %s )", opad, g,
                (int)MAX_DEFENSE_BONUS + "%", (int)BASE_DEFENSE_BONUS + "%",
                (int)DEFENSE_BONUS_PER_SHIP + "%", MAX_SUPPORTING_SHIPS + "");
        tooltip.addPara("- 命令点回复总计: %s ( %s + %s × %s )", opad, g,
                (int)(MAX_COMMAND_POINT_RECOVERY_BONUS * 100) + "%",
                (int)(BASE_COMMAND_POINT_RECOVERY_BONUS * 100) + "%",
                (int)(COMMAND_POINT_BONUS_PER_SHIP * 100) + "%", MAX_SUPPORTING_SHIPS + "");
        // The hard flux base term is BASE_HARD_FLUX_DISSIPATION, giving 0% + 4% × 5 = 20%.
        tooltip.addPara("- 硬幅能耗散总计: %s ( %s + %s × %s )", opad, g,
                (int)MAX_HARD_FLUX_DISSIPATION + "%", (int)BASE_HARD_FLUX_DISSIPATION + "%",
                (int)HARD_FLUX_DISSIPATION_PER_SHIP + "%", MAX_SUPPORTING_SHIPS + "");

    }
}
