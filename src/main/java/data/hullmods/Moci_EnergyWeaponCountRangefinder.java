/*
 * Adds a flat base-range bonus to energy weapons that are not built in and not point defense,
 * sized by how many such weapons of the other two sizes the ship carries.
 * applyEffectsAfterShipCreation counts them once through countEnergyWeapons and attaches an
 * EnergyWeaponCountRangeModifier that holds those counts. The listener then works out the bonus
 * per weapon and uses isValidWeapon to skip the rest. Each size that contributes adds its base
 * value, minus a decay for every weapon of that size beyond the first, floored at zero. The
 * tooltip repeats the formula to show current results, and the mod is refused on capital ships and
 * alongside "Moci_ballisticweaponcountrangefinder".
 */
package data.hullmods;

import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipAPI.HullSize;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.combat.listeners.WeaponBaseRangeModifier;
import com.fs.starfarer.api.ui.Alignment;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;

public class Moci_EnergyWeaponCountRangefinder extends BaseHullMod {
    
    // 大型能量武器的加成
    public static float LARGE_TO_MEDIUM_BASE = 150f;  // 基础加成
    /**
     * Large weapons give up to 150 to medium and small weapons, falling 50 per extra large, so
     * four or more large weapons give nothing (150 - 3*50 = 0).
     */
    public static float LARGE_TO_SMALL_BASE = 150f;   // 基础加成
    public static float LARGE_DIMINISH_RATE = 50f;    // 每多一把大型武器的衰减
    
    // 中型能量武器的加成
    public static float MEDIUM_TO_LARGE_BASE = 50f;   // 基础加成
    /**
     * Medium weapons give large weapons only 50, which is gone once a second medium is fitted, but
     * give small weapons 250, which reaches zero at six mediums.
     */
    public static float MEDIUM_TO_SMALL_BASE = 250f;  // 基础加成
    public static float MEDIUM_DIMINISH_RATE = 50f;   // 每多一把中型武器的衰减
    
    // 小型能量武器的加成
    public static float SMALL_TO_MEDIUM_BASE = 50f;   // 基础加成
    /**
     * Small weapons give 50 to both other sizes, falling 10 per extra small, so the bonus reaches
     * zero at six small weapons.
     */
    public static float SMALL_TO_LARGE_BASE = 50f;    // 基础加成
    public static float SMALL_DIMINISH_RATE = 10f;    // 每多一把小型武器的衰减
    

    
    /**
     * Left empty because the counting reads the ShipAPI's weapon list, which
     * applyEffectsAfterShipCreation receives.
     */
    @Override
    public void applyEffectsBeforeShipCreation(HullSize hullSize, MutableShipStatsAPI stats, String id) {
        // 这个hullmod的主要效果在applyEffectsAfterShipCreation中实现
    }
    
    /**
     * 统计船上不同尺寸的能量武器数量
     */
    public static int[] countEnergyWeapons(ShipAPI ship) {
        // A null ship yields all zeros, which the tooltip shows as having no qualifying weapons.
        if (ship == null) return new int[]{0, 0, 0};
        
        int largeCount = 0;
        int mediumCount = 0;
        int smallCount = 0;
        
        for (WeaponAPI weapon : ship.getAllWeapons()) {
            if (!isValidWeapon(weapon)) continue;
            
            switch (weapon.getSize()) {
                case LARGE: largeCount++; break;
                case MEDIUM: mediumCount++; break;
                case SMALL: smallCount++; break;
            }
        }
        
        // The order is large, medium, small; applyEffectsAfterShipCreation and the tooltip both
        // index it that way.
        return new int[]{largeCount, mediumCount, smallCount};
    }
    
    /**
     * 检查武器是否有效
     */
    public static boolean isValidWeapon(WeaponAPI weapon) {
        // The same test governs counting and receiving the bonus, so an excluded weapon neither
        // adds to others nor gains anything itself.
        if (weapon == null || weapon.getSpec() == null) return false;
        
        // 检查是否为内置武器
        if (weapon.getSlot() != null && weapon.getSlot().isBuiltIn()) {
            return false;
        }
        
        // 仅处理能量武器
        WeaponAPI.WeaponType mountType = weapon.getSpec().getMountType();
        // Tests the spec's own type, not the slot's, so only weapons whose type is ENERGY pass.
        if (mountType != WeaponAPI.WeaponType.ENERGY) {
            return false;
        }
        
        // 排除点防武器
        if (weapon.hasAIHint(WeaponAPI.AIHints.PD)) {
            return false;
        }
        
        return true;
    }
    
    @Override
    public void applyEffectsAfterShipCreation(ShipAPI ship, String id) {
        // Counts are taken once here and fixed in the listener, so later weapon changes apply only
        // when this method runs again.
        int[] weaponCounts = countEnergyWeapons(ship);
        int largeCount = weaponCounts[0];
        int mediumCount = weaponCounts[1];
        int smallCount = weaponCounts[2];
        
        // 如果没有能量武器，无需应用监听器
        if (largeCount + mediumCount + smallCount == 0) {
            return;
        }
        
        ship.addListener(new EnergyWeaponCountRangeModifier(largeCount, mediumCount, smallCount));
    }
    
    /**
     * 武器射程修改器
     */
    public static class EnergyWeaponCountRangeModifier implements WeaponBaseRangeModifier {
        
        /**
         * Snapshot taken at ship creation; the listener never recounts.
         */
        private final int largeCount;
        private final int mediumCount;
        private final int smallCount;
        
        public EnergyWeaponCountRangeModifier(int largeCount, int mediumCount, int smallCount) {
            this.largeCount = largeCount;
            this.mediumCount = mediumCount;
            this.smallCount = smallCount;
        }
        
        @Override
        public float getWeaponBaseRangePercentMod(ShipAPI ship, WeaponAPI weapon) {
            // The percent and mult hooks stay neutral at 0 and 1, so all of the effect goes
            // through the flat hook.
            return 0;
        }
        
        @Override
        public float getWeaponBaseRangeMultMod(ShipAPI ship, WeaponAPI weapon) {
            return 1;
        }
        
        @Override
        public float getWeaponBaseRangeFlatMod(ShipAPI ship, WeaponAPI weapon) {
            // The listener covers the whole ship, so PD, built-in and non-energy weapons must be
            // filtered here to get zero.
            if (!isValidWeapon(weapon)) return 0;
            
            float bonus = 0;
            WeaponAPI.WeaponSize weaponSize = weapon.getSize();
            
            // 根据目标武器尺寸计算加成
            switch (weaponSize) {
                // A weapon never gains from its own size, only from the other two. With 2 large, 1
                // medium and 4 small: a small weapon gets (150-50)+250 = 350, a medium gets
                // (150-50)+(50-30) = 120, and a large gets 50+20 = 70.
                case LARGE:
                    // 大型武器获得中型和小型武器的加成
                    if (mediumCount > 0) {
                        // Math.max stops a contribution going negative once the decay passes the
                        // base; three mediums give 50-100, clamped to 0.
                        bonus += Math.max(0, MEDIUM_TO_LARGE_BASE - (mediumCount - 1) * MEDIUM_DIMINISH_RATE);
                    }
                    if (smallCount > 0) {
                        bonus += Math.max(0, SMALL_TO_LARGE_BASE - (smallCount - 1) * SMALL_DIMINISH_RATE);
                    }
                    break;
                    
                case MEDIUM:
                    // 中型武器获得大型和小型武器的加成
                    if (largeCount > 0) {
                        bonus += Math.max(0, LARGE_TO_MEDIUM_BASE - (largeCount - 1) * LARGE_DIMINISH_RATE);
                    }
                    if (smallCount > 0) {
                        bonus += Math.max(0, SMALL_TO_MEDIUM_BASE - (smallCount - 1) * SMALL_DIMINISH_RATE);
                    }
                    break;
                    
                case SMALL:
                    // 小型武器获得大型和中型武器的加成
                    if (largeCount > 0) {
                        bonus += Math.max(0, LARGE_TO_SMALL_BASE - (largeCount - 1) * LARGE_DIMINISH_RATE);
                    }
                    if (mediumCount > 0) {
                        bonus += Math.max(0, MEDIUM_TO_SMALL_BASE - (mediumCount - 1) * MEDIUM_DIMINISH_RATE);
                    }
                    break;
            }
            return bonus;
        }
    }
    
    @Override
    public String getDescriptionParam(int index, HullSize hullSize) {
        return null;
    }
    
    @Override
    public boolean shouldAddDescriptionToTooltip(HullSize hullSize, ShipAPI ship, boolean isForModSpec) {
        return false;
    }
    
    @Override
    public void addPostDescriptionSection(TooltipMakerAPI tooltip, HullSize hullSize, ShipAPI ship, float width, boolean isForModSpec) {
        float opad = 8f;
        Color h = Misc.getHighlightColor();
        Color bad = Misc.getNegativeHighlightColor();
        Color good = Misc.getPositiveHighlightColor();
        Color g = Misc.getGrayColor();
        
        // 获取当前武器统计
        int[] weaponCounts = countEnergyWeapons(ship);
        
        tooltip.addPara("通过协调不同尺寸能量武器的测距仪来进一步提高武器射程，不影响导弹、复合武器和点防武器。", 
                       opad, h, "不影响导弹、复合武器和点防武器");
        
        // The counts come from countEnergyWeapons, so they match what the listener would receive
        // if the ship were created now.
        tooltip.addPara("当前能量武器配置:大型 %s ,中型 %s ,小型 %s", opad, 
                       new Color[]{h, h, h},
                       "" + weaponCounts[0], "" + weaponCounts[1], "" + weaponCounts[2]);
        
        tooltip.addSectionHeading("射程协调效果", Alignment.MID, opad);
        
        // ========== 大型武器协调 ==========
        tooltip.addPara("- 大型武器为 %s 武器提供射程加成", opad, h, "中、小型");
        // These figures are literal strings, not the constants, so the two must be edited
        // together.
        tooltip.addPara("  基础加成: %s 射程，每额外大型武器降低 %s ", opad, 
                       new Color[]{h, bad}, "+150", "-50");
        
        // ========== 中型武器协调 ==========
        tooltip.addPara("- 中型武器为 %s 武器提供射程加成", opad, h, "大、小型");
        tooltip.addPara("  大型武器加成: %s 射程，每额外中型武器降低 %s ", opad, 
                       new Color[]{h, bad}, "+50", "-50");
        tooltip.addPara("  小型武器加成: %s 射程，每额外中型武器降低 %s ", opad, 
                       new Color[]{h, bad}, "+250", "-50");
        
        // ========== 小型武器协调 ==========
        tooltip.addPara("- 小型武器为 %s 武器提供射程加成", opad, h, "中、大型");
        tooltip.addPara("  基础加成:  %s 射程，每额外小型武器降低 %s ", opad, 
                       new Color[]{h, bad}, "+50", "-10");
        
        // ========== 当前效果示例 ==========
        tooltip.addSectionHeading("当前加成效果", Alignment.MID, opad);
        // 计算当前配置下的加成
        if (weaponCounts[0] + weaponCounts[1] + weaponCounts[2] > 0) {
            // Repeats the listener's per-size formula for display, so the shown and real bonuses
            // agree only while both are edited together.
            float largeBonus = 0;
            float mediumBonus = 0;
            float smallBonus = 0;
            
            // 大型武器获得的加成
            if (weaponCounts[1] > 0) { // 中型数量
                largeBonus += Math.max(0, MEDIUM_TO_LARGE_BASE - (weaponCounts[1] - 1) * MEDIUM_DIMINISH_RATE);
            }
            if (weaponCounts[2] > 0) { // 小型数量
                largeBonus += Math.max(0, SMALL_TO_LARGE_BASE - (weaponCounts[2] - 1) * SMALL_DIMINISH_RATE);
            }
            
            // 中型武器获得的加成
            if (weaponCounts[0] > 0) { // 大型数量
                mediumBonus += Math.max(0, LARGE_TO_MEDIUM_BASE - (weaponCounts[0] - 1) * LARGE_DIMINISH_RATE);
            }
            if (weaponCounts[2] > 0) { // 小型数量
                mediumBonus += Math.max(0, SMALL_TO_MEDIUM_BASE - (weaponCounts[2] - 1) * SMALL_DIMINISH_RATE);
            }
            
            // 小型武器获得的加成
            if (weaponCounts[0] > 0) { // 大型数量
                smallBonus += Math.max(0, LARGE_TO_SMALL_BASE - (weaponCounts[0] - 1) * LARGE_DIMINISH_RATE);
            }
            if (weaponCounts[1] > 0) { // 中型数量
                smallBonus += Math.max(0, MEDIUM_TO_SMALL_BASE - (weaponCounts[1] - 1) * MEDIUM_DIMINISH_RATE);
            }
            
            // A zero bonus is shown in gray and a positive one in the positive color; the int cast
            // drops any fraction.
            tooltip.addPara("大型能量武器: %s 射程", opad, largeBonus > 0 ? good : g, "+" + (int)largeBonus);
            tooltip.addPara("中型能量武器: %s 射程", opad, mediumBonus > 0 ? good : g, "+" + (int)mediumBonus);
            tooltip.addPara("小型能量武器: %s 射程", opad, smallBonus > 0 ? good : g, "+" + (int)smallBonus);
        } else {
            // Reached when all three counts are zero, including for a null ship.
            tooltip.addPara("当前船只没有符合条件的能量武器", opad, g);
        }
        
        // ========== 兼容性说明 ==========
        tooltip.addSectionHeading("与其他修正的交互", Alignment.MID, opad + 7f);
        tooltip.addPara("由于增加的是基础射程，此修正会被来自其他船体改装和技能的百分比修正进一步增强。", opad);
    }
    
    @Override
    public float getTooltipWidth() {
        return 420f;
    }
    
    @Override
    public boolean isApplicableToShip(ShipAPI ship) {
        // Delegates to getUnapplicableReason so the check and the shown reason always agree; a
        // null ship counts as applicable.
        return getUnapplicableReason(ship) == null;
    }
    
    @Override
    public String getUnapplicableReason(ShipAPI ship) {
        // Each check tests for null first, so a null ship gets no reason.
        if (ship != null && ship.getVariant().hasHullMod("Moci_ballisticweaponcountrangefinder")) {
            return "与实弹武器协调系统互斥";
        }
        if (ship != null && ship.getHullSize() == HullSize.CAPITAL_SHIP) {
            return "不能安装在主力舰上";
        }
        return null;
    }
}
