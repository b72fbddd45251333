/*
 * Cuts missile ammo capacity and, in combat, gives back one round at a time on fixed timers for
 * each weapon size, and it strips or blocks the "missleracks" hull mod.
 * applyEffectsBeforeShipCreation applies the ammo multiplier and removes any conflicting mod.
 * advanceInCombat keeps one EmergencyMissileFactoryData per ship in the combat engine's custom
 * data and advances its three timers every frame. Whenever a timer elapses, each missile weapon of
 * the matching size that uses ammo and is not full gains one round.
 */
package data.hullmods;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipAPI.HullSize;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.ui.Alignment;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.IntervalUtil;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;
import java.util.HashSet;
import java.util.Set;

import org.magiclib.util.MagicIncompatibleHullmods;

public class Moci_EmergencyMissileFactory extends BaseHullMod {
    
    /**
     * Prefix of the custom-data key; the ship id is appended so each ship keeps its own timers.
     */
    public static String DATA_KEY = "emergency_missile_factory_data";
    
    // 导弹恢复间隔（秒）
    private static final float SMALL_RELOAD_INTERVAL = 10f;
    private static final float MEDIUM_RELOAD_INTERVAL = 15f;
    private static final float LARGE_RELOAD_INTERVAL = 20f;
    
    // 导弹弹药减少倍数
    private static final float MISSILE_AMMO_REDUCTION = 0.4f; // 40%
    
    // 不兼容的hullmod列表
    public static final Set<String> CONFLICTING_HULLMODS = new HashSet<String>();
    static {
        // Checked at ship build, where a match is removed, and by isApplicableToShip, where a
        // match blocks installation.
        CONFLICTING_HULLMODS.add("missleracks"); // 扩展发射架
    }    
    
    @Override
    public void applyEffectsBeforeShipCreation(HullSize hullSize, MutableShipStatsAPI stats, String id) {
        // Keeps 60% of missile ammo under this mod's id, so a launcher holding 10 rounds keeps 6.
        stats.getMissileAmmoBonus().modifyMult(id, 0.6f); // 导弹弹药减少40%
		
        for (String hullmMod: CONFLICTING_HULLMODS) {
            if (stats.getVariant().hasHullMod(hullmMod)) {
                // MagicLib removes the conflicting mod from the variant and warns, naming this
                // mod's spec id as the cause.
                MagicIncompatibleHullmods.removeHullmodWithWarning(
                        stats.getVariant(),
                        hullmMod,
                        spec.getId());
            }
        }
    }
    
    @Override
    public void advanceInCombat(ShipAPI ship, float amount) {
        // A destroyed ship gets no refills, and its timers stop advancing.
        if (!ship.isAlive()) return;
        
        CombatEngineAPI engine = Global.getCombatEngine();
        String key = DATA_KEY + "_" + ship.getId();
        // Looked up every frame and created on first use, so a ship's timers start the first frame
        // it is advanced.
        EmergencyMissileFactoryData data = (EmergencyMissileFactoryData) engine.getCustomData().get(key);
        if (data == null) {
            data = new EmergencyMissileFactoryData();
            engine.getCustomData().put(key, data);
        }
        
        // 更新计时器
        data.smallInterval.advance(amount);
        // All three timers run every frame whether or not any weapon is short, so a refill lands
        // on the next boundary no matter when ammo was spent.
        data.mediumInterval.advance(amount);
        data.largeInterval.advance(amount);
        
        // 小型导弹恢复
        if (data.smallInterval.intervalElapsed()) {
            for (WeaponAPI w : ship.getAllWeapons()) {
                // Only ammo-using missile weapons below their maximum get a round, so one round
                // per tick never passes the maximum; a small launcher at 4 of 6 reaches 6 after
                // two 10-second ticks, then stops.
                if (w.getType() == WeaponAPI.WeaponType.MISSILE && w.usesAmmo() && w.getAmmo() < w.getMaxAmmo()) {
                    if (isSmallWeapon(w)) {
                        w.setAmmo(w.getAmmo() + 1);
                    }
                }
            }
        }
        
        // 中型导弹恢复
        if (data.mediumInterval.intervalElapsed()) {
            for (WeaponAPI w : ship.getAllWeapons()) {
                if (w.getType() == WeaponAPI.WeaponType.MISSILE && w.usesAmmo() && w.getAmmo() < w.getMaxAmmo()) {
                    if (isMediumWeapon(w)) {
                        w.setAmmo(w.getAmmo() + 1);
                    }
                }
            }
        }
        
        // 大型导弹恢复
        if (data.largeInterval.intervalElapsed()) {
            for (WeaponAPI w : ship.getAllWeapons()) {
                if (w.getType() == WeaponAPI.WeaponType.MISSILE && w.usesAmmo() && w.getAmmo() < w.getMaxAmmo()) {
                    if (isLargeWeapon(w)) {
                        w.setAmmo(w.getAmmo() + 1);
                    }
                }
            }
        }
    }
    
    private boolean isSmallWeapon(WeaponAPI weapon) {
        return weapon.getSize() == WeaponAPI.WeaponSize.SMALL;
    }
    
    private boolean isMediumWeapon(WeaponAPI weapon) {
        return weapon.getSize() == WeaponAPI.WeaponSize.MEDIUM;
    }
    
    private boolean isLargeWeapon(WeaponAPI weapon) {
        return weapon.getSize() == WeaponAPI.WeaponSize.LARGE;
    }
    
    @Override
    public boolean shouldAddDescriptionToTooltip(HullSize hullSize, ShipAPI ship, boolean isForModSpec) {
        // Returning false leaves the tooltip to the section built in addPostDescriptionSection.
        return false;
    }
    
    @Override
    public void addPostDescriptionSection(TooltipMakerAPI tooltip, HullSize hullSize, ShipAPI ship, float width, boolean isForModSpec) {
        float pad = 3f;
        float opad = 10f;
        Color h = Misc.getHighlightColor();
        Color bad = Misc.getNegativeHighlightColor();
        
        // 描述
        tooltip.addPara("紧急导弹工厂通过牺牲弹药储备空间来换取战场上的持续补给能力。", opad);
        // The 40% and the intervals below are literal text, not read from the constants, so
        // changing a constant needs a matching text edit.
        tooltip.addPara("- 所有导弹武器备弹量减少 %s", pad, bad, "40%");
        tooltip.addPara("- 不兼容 %s", pad, h, "扩展发射架");
        tooltip.addSectionHeading("根据导弹武器尺寸，每隔一定时间为导弹武器补充弹药:", Alignment.MID, opad);
        tooltip.addPara(" - 小型导弹: 每 %s 补充 %s 枚", opad, h, "10秒", "1");
        tooltip.addPara(" - 中型导弹: 每 %s 补充 %s 枚", pad, h, "15秒", "1");
        tooltip.addPara(" - 大型导弹: 每 %s 补充 %s 枚", pad, h, "20秒", "1");
    }
    
    /**
     * Gives a reason only for "missleracks", not for every entry in CONFLICTING_HULLMODS, and
     * returns null for a null ship.
     */
    public String getUnapplicableReason(ShipAPI ship) {
        if (ship == null) return null;
        
        if (ship.getVariant().hasHullMod("missleracks")) {
            return "不能与扩展发射架同时安装";
        }
        return null;
    }    
    
    @Override
    public boolean isApplicableToShip(ShipAPI ship) {
        if (ship == null) return false;
        
        for (String hullmodId : CONFLICTING_HULLMODS) {
            if (ship.getVariant().getHullMods().contains(hullmodId)) {
                return false;
            }
        }
        return true;
    }    
    
    /**
     * Fields are package-private and read directly by advanceInCombat.
     */
    public static class EmergencyMissileFactoryData {
        /**
         * Equal min and max give a fixed period instead of a random one.
         */
        IntervalUtil smallInterval = new IntervalUtil(SMALL_RELOAD_INTERVAL, SMALL_RELOAD_INTERVAL);
        IntervalUtil mediumInterval = new IntervalUtil(MEDIUM_RELOAD_INTERVAL, MEDIUM_RELOAD_INTERVAL);
        IntervalUtil largeInterval = new IntervalUtil(LARGE_RELOAD_INTERVAL, LARGE_RELOAD_INTERVAL);
    }    
}
