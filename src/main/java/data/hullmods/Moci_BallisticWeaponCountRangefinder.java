/*
 * Adds flat base range to a ship's ballistic weapons, based on how many weapons of the other sizes
 * it carries. After the ship is created, countBallisticWeapons counts the weapons that pass
 * isValidWeapon, by size. A listener stores these counts. For each qualifying weapon, the listener
 * adds up one amount from each of the other two sizes that is present. Each amount starts at a
 * base, drops by a fixed step for each weapon beyond the first of the giving size, and never goes
 * below zero. The tooltip works out the same sums from the ship's current counts. The hullmod
 * cannot be fitted to capital ships or alongside the mod with id
 * Moci_energyweaponcountrangefinder.
 */
package data.hullmods;

import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.combat.listeners.WeaponBaseRangeModifier;
import com.fs.starfarer.api.ui.Alignment;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;

public class Moci_BallisticWeaponCountRangefinder extends BaseHullMod {

    /**
     * Range that large weapons give to medium weapons.
     */
    public static float LARGE_TO_MEDIUM_BASE = 150f;

    /**
     * Range that large weapons give to small weapons.
     */
    public static float LARGE_TO_SMALL_BASE = 150f;
    /**
     * Step taken off each large-weapon amount for every large weapon beyond the first.
     */
    public static float LARGE_DIMINISH_RATE = 50f;

    /**
     * Range that medium weapons give to large weapons.
     */
    public static float MEDIUM_TO_LARGE_BASE = 50f;

    /**
     * Range that medium weapons give to small weapons.
     */
    public static float MEDIUM_TO_SMALL_BASE = 250f;
    /**
     * Step taken off each medium-weapon amount for every medium weapon beyond the first.
     */
    public static float MEDIUM_DIMINISH_RATE = 50f;

    /**
     * Range that small weapons give to medium weapons.
     */
    public static float SMALL_TO_MEDIUM_BASE = 50f;

    /**
     * Range that small weapons give to large weapons.
     */
    public static float SMALL_TO_LARGE_BASE = 50f;
    /**
     * Step taken off each small-weapon amount for every small weapon beyond the first.
     */
    public static float SMALL_DIMINISH_RATE = 10f;

    /**
     * Left empty: the whole effect comes from the listener added after the ship is created.
     */
    @Override
    public void applyEffectsBeforeShipCreation(ShipAPI.HullSize hullSize, MutableShipStatsAPI stats, String id) {
    }

    /**
     * Returns the counts in the order large, medium, small. A null ship gives all zeros.
     */
    public static int[] countBallisticWeapons(ShipAPI ship) {
        if (ship == null) return new int[]{0, 0, 0};

        int largeCount = 0;
        int mediumCount = 0;
        int smallCount = 0;

        for (WeaponAPI weapon : ship.getAllWeapons()) {
            if (!isValidWeapon(weapon)) continue;

            // The switch has no default, so a weapon of any other size is not counted.
            switch (weapon.getSize()) {
                case LARGE:
                    largeCount++;
                    break;
                case MEDIUM:
                    mediumCount++;
                    break;
                case SMALL:
                    smallCount++;
                    break;
            }
        }

        return new int[]{largeCount, mediumCount, smallCount};
    }
    /**
     * A weapon is rejected if it or its spec is null, if it sits in a built-in slot, if its spec's
     * mount type is not ballistic, or if it has the PD AI hint.
     */
    public static boolean isValidWeapon(WeaponAPI weapon) {
        if (weapon == null || weapon.getSpec() == null) return false;

        if (weapon.getSlot() != null && weapon.getSlot().isBuiltIn()) return false;

        WeaponAPI.WeaponType mountType = weapon.getSpec().getMountType();
        if (mountType != WeaponAPI.WeaponType.BALLISTIC) return false;

        if (weapon.hasAIHint(WeaponAPI.AIHints.PD)) return false;

        return true;
    }

    @Override
    public void applyEffectsAfterShipCreation(ShipAPI ship, String id) {
        int[] weaponCounts = countBallisticWeapons(ship);
        // When no weapon qualifies, no listener is added.
        if (weaponCounts[0] + weaponCounts[1] + weaponCounts[2] == 0) return;

        // The counts are taken once, here. Later changes to the weapons do not change them.
        ship.addListener(new BallisticWeaponCountRangeModifier(weaponCounts[0], weaponCounts[1], weaponCounts[2]));
    }

    public static class BallisticWeaponCountRangeModifier implements WeaponBaseRangeModifier {
        private final int largeCount;
        private final int mediumCount;
        private final int smallCount;

        public BallisticWeaponCountRangeModifier(int largeCount, int mediumCount, int smallCount) {
            this.largeCount = largeCount;
            this.mediumCount = mediumCount;
            this.smallCount = smallCount;
        }

        /**
         * The percent and multiplier hooks are neutral, so all of the effect comes from the flat
         * hook.
         */
        @Override
        public float getWeaponBaseRangePercentMod(ShipAPI ship, WeaponAPI weapon) {
            return 0f;
        }

        @Override
        public float getWeaponBaseRangeMultMod(ShipAPI ship, WeaponAPI weapon) {
            return 1f;
        }

        @Override
        public float getWeaponBaseRangeFlatMod(ShipAPI ship, WeaponAPI weapon) {
            // Runs the same filter as the counting, so PD, built-in and non-ballistic weapons get
            // zero.
            if (!isValidWeapon(weapon)) return 0f;

            float bonus = 0f;
            WeaponAPI.WeaponSize weaponSize = weapon.getSize();

            switch (weaponSize) {
                case LARGE:
                    if (mediumCount > 0) {
                        // Example: with 2 medium weapons a large weapon gets 50 - 1*50 = 0 from
                        // them. With 3 small weapons it gets 50 - 2*10 = 30 from them.
                        bonus += Math.max(0f, MEDIUM_TO_LARGE_BASE - (mediumCount - 1) * MEDIUM_DIMINISH_RATE);
                    }
                    if (smallCount > 0) {
                        bonus += Math.max(0f, SMALL_TO_LARGE_BASE - (smallCount - 1) * SMALL_DIMINISH_RATE);
                    }
                    break;

                case MEDIUM:
                    if (largeCount > 0) {
                        // Example: 1 large weapon gives 150, 2 give 100, and 4 would give 150 -
                        // 150 = 0.
                        bonus += Math.max(0f, LARGE_TO_MEDIUM_BASE - (largeCount - 1) * LARGE_DIMINISH_RATE);
                    }
                    if (smallCount > 0) {
                        bonus += Math.max(0f, SMALL_TO_MEDIUM_BASE - (smallCount - 1) * SMALL_DIMINISH_RATE);
                    }
                    break;

                case SMALL:
                    if (largeCount > 0) {
                        bonus += Math.max(0f, LARGE_TO_SMALL_BASE - (largeCount - 1) * LARGE_DIMINISH_RATE);
                    }
                    if (mediumCount > 0) {
                        // Example: 2 medium weapons give each small weapon 250 - 50 = 200.
                        bonus += Math.max(0f, MEDIUM_TO_SMALL_BASE - (mediumCount - 1) * MEDIUM_DIMINISH_RATE);
                    }
                    break;
            }

            return bonus;
        }
    }

    @Override
    public String getDescriptionParam(int index, ShipAPI.HullSize hullSize) {
        return null;
    }
    @Override
    public boolean shouldAddDescriptionToTooltip(ShipAPI.HullSize hullSize, ShipAPI ship, boolean isForModSpec) {
        return false;
    }

    @Override
    public void addPostDescriptionSection(TooltipMakerAPI tooltip, ShipAPI.HullSize hullSize, ShipAPI ship, float width, boolean isForModSpec) {
        float opad = 8f;
        Color h = Misc.getHighlightColor();
        Color bad = Misc.getNegativeHighlightColor();
        Color good = Misc.getPositiveHighlightColor();
        Color g = Misc.getGrayColor();

        // The counts come from the ship passed to the tooltip. A null ship gives zeros, and the
        // tooltip then shows the "no qualifying weapons" line.
        int[] weaponCounts = countBallisticWeapons(ship);

        tooltip.addPara("通过协调不同尺寸实弹武器的测距仪来进一步提高武器射程，不影响导弹、复合武器和点防武器。",
                opad, h, "不影响导弹、复合武器和点防武器");

        tooltip.addPara("当前实弹武器配置:大型 %s ,中型 %s ,小型 %s",
                opad, new Color[]{h, h, h}, new String[]{
                        "" + weaponCounts[0], "" + weaponCounts[1], "" + weaponCounts[2]
                });

        tooltip.addSectionHeading("射程协调效果", Alignment.MID, opad);

        tooltip.addPara("- 大型武器为 %s 武器提供射程加成", opad, h, new String[]{"中、小型"});
        // The numbers in these description lines are literal strings and do not follow the static
        // fields.
        tooltip.addPara("  基础加成: %s 射程，每额外大型武器降低 %s ",
                opad,
                new Color[]{h, bad},
                new String[]{"+150", "-50"});

        tooltip.addPara("- 中型武器为 %s 武器提供射程加成", opad, h, new String[]{"大、小型"});
        tooltip.addPara("  大型武器加成: %s 射程，每额外中型武器降低 %s ",
                opad,
                new Color[]{h, bad},
                new String[]{"+50", "-50"});
        tooltip.addPara("  小型武器加成: %s 射程，每额外中型武器降低 %s ",
                opad,
                new Color[]{h, bad},
                new String[]{"+250", "-50"});

        tooltip.addPara("- 小型武器为 %s 武器提供射程加成", opad, h, new String[]{"中、大型"});
        tooltip.addPara("  基础加成: %s 射程，每额外小型武器降低 %s ",
                opad,
                new Color[]{h, bad},
                new String[]{"+50", "-10"});

        tooltip.addSectionHeading("当前加成效果", Alignment.MID, opad);

        if (weaponCounts[0] + weaponCounts[1] + weaponCounts[2] > 0) {
            float largeBonus = 0f;
            float mediumBonus = 0f;
            float smallBonus = 0f;

            // These sums repeat the formulas in getWeaponBaseRangeFlatMod, with index 0 for large,
            // 1 for medium and 2 for small.
            if (weaponCounts[1] > 0) { // 中型武器
                largeBonus += Math.max(0f, MEDIUM_TO_LARGE_BASE - (weaponCounts[1] - 1) * MEDIUM_DIMINISH_RATE);
            }
            if (weaponCounts[2] > 0) { // 小型武器
                largeBonus += Math.max(0f, SMALL_TO_LARGE_BASE - (weaponCounts[2] - 1) * SMALL_DIMINISH_RATE);
            }

            if (weaponCounts[0] > 0) { // 大型武器
                mediumBonus += Math.max(0f, LARGE_TO_MEDIUM_BASE - (weaponCounts[0] - 1) * LARGE_DIMINISH_RATE);
            }
            if (weaponCounts[2] > 0) { // 小型武器
                mediumBonus += Math.max(0f, SMALL_TO_MEDIUM_BASE - (weaponCounts[2] - 1) * SMALL_DIMINISH_RATE);
            }

            if (weaponCounts[0] > 0) { // 大型武器
                smallBonus += Math.max(0f, LARGE_TO_SMALL_BASE - (weaponCounts[0] - 1) * LARGE_DIMINISH_RATE);
            }
            if (weaponCounts[1] > 0) { // 中型武器
                smallBonus += Math.max(0f, MEDIUM_TO_SMALL_BASE - (weaponCounts[1] - 1) * MEDIUM_DIMINISH_RATE);
            }

            // A size whose bonus is zero is drawn in gray. The int cast drops any fraction.
            tooltip.addPara("大型实弹武器: %s 射程", opad, largeBonus > 0 ? good : g, "+" + (int)largeBonus);
            tooltip.addPara("中型实弹武器: %s 射程", opad, mediumBonus > 0 ? good : g, "+" + (int)mediumBonus);
            tooltip.addPara("小型实弹武器: %s 射程", opad, smallBonus > 0 ? good : g, "+" + (int)smallBonus);

        } else {
            tooltip.addPara("当前船只没有符合条件的实弹武器", opad, g);
        }
        tooltip.addSectionHeading("与其他修正的交互", Alignment.MID, opad + 7f);

        tooltip.addPara("由于增加的是基础射程，此修正会被来自其他船体改装和技能的百分比修正进一步增强。",
                opad);
    }
    @Override
    public float getTooltipWidth() {
        return 420f;
    }

    @Override
    public boolean isApplicableToShip(ShipAPI ship) {
        // The ship is applicable exactly when getUnapplicableReason returns no reason.
        return getUnapplicableReason(ship) == null;
    }

    @Override
    public String getUnapplicableReason(ShipAPI ship) {
        // A null ship skips both checks and is treated as applicable.
        if (ship != null && ship.getVariant().hasHullMod("Moci_energyweaponcountrangefinder")) {
            return "与能量武器协调系统互斥";
        }
        if (ship != null && ship.getHullSize() == ShipAPI.HullSize.CAPITAL_SHIP) {
            return "不能安装在主力舰上";
        }
        return null;
    }
}
