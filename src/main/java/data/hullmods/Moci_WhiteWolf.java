/*
 * Gives a ship lasting armor gains and maneuver losses, and switches a second set of combat
 * modifiers on and off with the ship's system. Before the ship is created, it adds flat and
 * percent armor and a negative percent to acceleration, deceleration, turn acceleration and turn
 * rate. After creation, it attaches a listener to the ship. On each advance call, the listener
 * compares the system's active state with the last one it saw: a rising edge adds modifiers under
 * one shared id, and a falling edge removes them by that id. The tooltip and the description
 * parameters read the same static values that the effects use.
 */
package data.hullmods;

import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipAPI.HullSize;
import com.fs.starfarer.api.combat.listeners.AdvanceableListener;
import com.fs.starfarer.api.ui.Alignment;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;

public class Moci_WhiteWolf extends BaseHullMod {

    // 基础属性加成
    public static float ARMOR_FLAT_BONUS = 300f;
    public static float ARMOR_PERCENT_BONUS = 10f;
    /**
     * Applied as a -20 percent modifier to each of the four maneuver stats.
     */
    public static float MANEUVER_PENALTY = 20f;

    // 战术系统激活后的效果
    public static float SYSTEM_DAMAGE_REDUCTION = 25f;
    /**
     * Each system penalty or reduction becomes a multiplier of 1 - value/100, so 50 halves the
     * stat and 25 leaves 0.75; a value above 100 would give a negative multiplier.
     */
    public static float SYSTEM_SPEED_PENALTY = 50f;
    public static float SYSTEM_ROF_PENALTY = 50f;
    /**
     * These three bonuses are applied as percent modifiers instead, so 50 adds half of the base
     * value.
     */
    public static float SYSTEM_RANGE_BONUS = 50f;
    public static float SYSTEM_WEAPON_DAMAGE_BONUS = 50f;
    public static float SYSTEM_PROJECTILE_SPEED_BONUS = 50f;

    /**
     * Fills the description placeholders. Index 0 is the flat armor value. Indices 1 to 8 are the
     * percent constants in declaration order, rounded and given a '%' suffix. Any other index
     * yields null.
     */
    @Override
    public String getDescriptionParam(int index, HullSize hullSize) {
        if (index == 0) return "" + (int) Math.round(ARMOR_FLAT_BONUS);
        if (index == 1) return "" + (int) Math.round(ARMOR_PERCENT_BONUS) + "%";
        if (index == 2) return "" + (int) Math.round(MANEUVER_PENALTY) + "%";
        if (index == 3) return "" + (int) Math.round(SYSTEM_DAMAGE_REDUCTION) + "%";
        if (index == 4) return "" + (int) Math.round(SYSTEM_SPEED_PENALTY) + "%";
        if (index == 5) return "" + (int) Math.round(SYSTEM_ROF_PENALTY) + "%";
        if (index == 6) return "" + (int) Math.round(SYSTEM_RANGE_BONUS) + "%";
        if (index == 7) return "" + (int) Math.round(SYSTEM_WEAPON_DAMAGE_BONUS) + "%";
        if (index == 8) return "" + (int) Math.round(SYSTEM_PROJECTILE_SPEED_BONUS) + "%";
        return null;
    }

    @Override
    public void applyEffectsBeforeShipCreation(HullSize hullSize, MutableShipStatsAPI stats, String id) {
        // 基础装甲加成（始终生效）
        stats.getArmorBonus().modifyFlat(id + "_flat", ARMOR_FLAT_BONUS);
        // Distinct suffixed ids keep the flat and percent armor sources apart.
        stats.getArmorBonus().modifyPercent(id + "_percent", ARMOR_PERCENT_BONUS);

        // 机动性惩罚（始终生效）
        stats.getAcceleration().modifyPercent(id + "_penalty", -MANEUVER_PENALTY);
        // The '_penalty' id differs from the listener's system id, so the system's multipliers
        // apply on top of these percents instead of replacing them.
        stats.getDeceleration().modifyPercent(id + "_penalty", -MANEUVER_PENALTY);
        stats.getTurnAcceleration().modifyPercent(id + "_penalty", -MANEUVER_PENALTY);
        stats.getMaxTurnRate().modifyPercent(id + "_penalty", -MANEUVER_PENALTY);
    }

    /**
     * Each ship gets its own listener bound to it, so the active-state flag is tracked per ship.
     */
    @Override
    public void applyEffectsAfterShipCreation(ShipAPI ship, String id) {
        // 添加战术系统监听器
        ship.addListener(new WhiteWolfSystemListener(ship));
    }

    @Override
    public int getDisplaySortOrder() {
        return 200;
    }

    @Override
    public void addPostDescriptionSection(TooltipMakerAPI tooltip, HullSize hullSize, ShipAPI ship, float width, boolean isForModSpec) {
        // The values below are truncated by int casts, while getDescriptionParam rounds; bonuses
        // use the positive highlight color and penalties the negative one.
        float pad = 6f;
        float opad = 5f;
        Color hl = Misc.getHighlightColor();
        Color good = Misc.getPositiveHighlightColor();
        Color bad = Misc.getNegativeHighlightColor();

        tooltip.addSectionHeading("基础效果", Alignment.MID, opad);

        // 基础效果描述
        tooltip.addPara("装甲值提高 %s 点，再额外提高 %s 。",
                pad,
                new Color[]{good, good},
                "" + (int) ARMOR_FLAT_BONUS,
                (int) ARMOR_PERCENT_BONUS + "%");

        tooltip.addPara("舰船机动性下降 %s 。",
                pad,
                bad,
                (int) MANEUVER_PENALTY + "%");

        tooltip.addSectionHeading("战术系统激活效果", Alignment.MID, opad);
        tooltip.addPara("当激活战术系统时，获得以下效果：",
                pad,
                Misc.getTextColor());

        // 战术系统效果描述
        tooltip.addPara("受伤减少 %s ",
                pad,
                good,
                (int) SYSTEM_DAMAGE_REDUCTION + "%");

        // One entry covers top speed and all maneuver stats, which the listener cuts by the same
        // value.
        tooltip.addPara("速度和机动性降低 %s ",
                pad,
                bad,
                (int) SYSTEM_SPEED_PENALTY + "%");

        tooltip.addPara("射速降低 %s ",
                pad,
                bad,
                (int) SYSTEM_ROF_PENALTY + "%");

        tooltip.addPara("武器射程提高 %s",
                pad,
                good,
                (int) SYSTEM_RANGE_BONUS + "%");

        // Only ballistic and energy damage are raised, while the range and rate-of-fire changes
        // also cover missiles.
        tooltip.addPara("实弹、能量武器伤害提高 %s",
                pad,
                good,
                (int) SYSTEM_WEAPON_DAMAGE_BONUS + "%");

        tooltip.addPara("弹速提高 %s",
                pad,
                good,
                (int) SYSTEM_PROJECTILE_SPEED_BONUS + "%");
    }

    /**
     * 自定义战术系统监听器
     */
    public static class WhiteWolfSystemListener implements AdvanceableListener {
        private final ShipAPI ship;
        /**
         * Last observed system state; starting false means the first active reading applies the
         * modifiers.
         */
        private boolean wasSystemActive = false;

        public WhiteWolfSystemListener(ShipAPI ship) {
            this.ship = ship;
        }

        @Override
        public void advance(float amount) {
            // A dead ship, or one without a system, returns before the flag is updated, so
            // modifiers already applied stay in place.
            if (!ship.isAlive() || ship.getSystem() == null) return;

            boolean isSystemActive = ship.getSystem().isActive();

            // 当战术系统状态改变时，应用或移除效果
            if (isSystemActive != wasSystemActive) {
                // Work happens only on a change: inactive to active applies once, active to active
                // does nothing, and active to inactive removes.
                if (isSystemActive) {
                    // 系统激活，应用效果
                    applySystemBuffs();
                } else {
                    // 系统停用，移除效果
                    removeSystemBuffs();
                }
            }

            // Stored after the comparison so that the next call compares against this call's
            // state.
            wasSystemActive = isSystemActive;
        }

        /**
         * Adds every system modifier under one fixed id, which removeSystemBuffs clears by the
         * same string.
         */
        private void applySystemBuffs() {
            String id = "white_wolf_system";
            MutableShipStatsAPI stats = ship.getMutableStats();

            // 受伤减少
            stats.getShieldDamageTakenMult().modifyMult(id, 1f - (SYSTEM_DAMAGE_REDUCTION / 100f));
            // With a reduction of 25, shield, armor, hull and EMP damage taken are each multiplied
            // by 0.75.
            stats.getArmorDamageTakenMult().modifyMult(id, 1f - (SYSTEM_DAMAGE_REDUCTION / 100f));
            stats.getHullDamageTakenMult().modifyMult(id, 1f - (SYSTEM_DAMAGE_REDUCTION / 100f));
            stats.getEmpDamageTakenMult().modifyMult(id, 1f - (SYSTEM_DAMAGE_REDUCTION / 100f));

            // 速度和机动性降低
            stats.getMaxSpeed().modifyMult(id, 1f - (SYSTEM_SPEED_PENALTY / 100f));
            // This multiplies with the permanent -20 percent, e.g. acceleration falls to about 0.8
            // × 0.5 = 0.4 of base while the system runs.
            stats.getAcceleration().modifyMult(id, 1f - (SYSTEM_SPEED_PENALTY / 100f));
            stats.getDeceleration().modifyMult(id, 1f - (SYSTEM_SPEED_PENALTY / 100f));
            stats.getTurnAcceleration().modifyMult(id, 1f - (SYSTEM_SPEED_PENALTY / 100f));
            stats.getMaxTurnRate().modifyMult(id, 1f - (SYSTEM_SPEED_PENALTY / 100f));

            // 射速降低
            stats.getBallisticRoFMult().modifyMult(id, 1f - (SYSTEM_ROF_PENALTY / 100f));
            // A penalty of 50 gives 0.5 on ballistic, energy and missile rate of fire.
            stats.getEnergyRoFMult().modifyMult(id, 1f - (SYSTEM_ROF_PENALTY / 100f));
            stats.getMissileRoFMult().modifyMult(id, 1f - (SYSTEM_ROF_PENALTY / 100f));

            // 射程加成
            stats.getBallisticWeaponRangeBonus().modifyPercent(id, SYSTEM_RANGE_BONUS);
            // +50 percent range for all three weapon types.
            stats.getEnergyWeaponRangeBonus().modifyPercent(id, SYSTEM_RANGE_BONUS);
            stats.getMissileWeaponRangeBonus().modifyPercent(id, SYSTEM_RANGE_BONUS);

            // 武器伤害加成
            stats.getBallisticWeaponDamageMult().modifyPercent(id, SYSTEM_WEAPON_DAMAGE_BONUS);
            stats.getEnergyWeaponDamageMult().modifyPercent(id, SYSTEM_WEAPON_DAMAGE_BONUS);

            // 弹速提升
            stats.getProjectileSpeedMult().modifyPercent(id, SYSTEM_PROJECTILE_SPEED_BONUS);
        }

        /**
         * Must list every stat that applySystemBuffs touches; any stat left out would keep its
         * modifier after the system ends.
         */
        private void removeSystemBuffs() {
            String id = "white_wolf_system";
            MutableShipStatsAPI stats = ship.getMutableStats();

            // 移除所有修改
            stats.getShieldDamageTakenMult().unmodify(id);
            stats.getArmorDamageTakenMult().unmodify(id);
            stats.getHullDamageTakenMult().unmodify(id);
            stats.getEmpDamageTakenMult().unmodify(id);

            stats.getMaxSpeed().unmodify(id);
            stats.getAcceleration().unmodify(id);
            stats.getDeceleration().unmodify(id);
            stats.getTurnAcceleration().unmodify(id);
            stats.getMaxTurnRate().unmodify(id);

            stats.getBallisticRoFMult().unmodify(id);
            stats.getEnergyRoFMult().unmodify(id);
            stats.getMissileRoFMult().unmodify(id);

            stats.getBallisticWeaponRangeBonus().unmodify(id);
            stats.getEnergyWeaponRangeBonus().unmodify(id);
            stats.getMissileWeaponRangeBonus().unmodify(id);

            stats.getBallisticWeaponDamageMult().unmodify(id);
            stats.getEnergyWeaponDamageMult().unmodify(id);

            stats.getProjectileSpeedMult().unmodify(id);
        }
    }
}
