/*
 * A hull mod that trades durability for tactical-system strength. Before the ship is created, it
 * raises system charges and regeneration by 20%, cuts cooldown by 20%, adds a flat 10 to weapon
 * turn rate, and multiplies shield, armor and hull damage taken by 1.2. After creation it attaches
 * a listener that watches the system each frame. On every switch from inactive to active, the
 * listener refills part of the ammo of every ammo-using weapon on the ship and its child modules.
 */
package data.hullmods;

import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipAPI.HullSize;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.combat.listeners.AdvanceableListener;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;

public class Moci_CrimsonLightning extends BaseHullMod {

    public static float SYSTEM_BONUS = 20f;
    public static float AMMO_RELOAD_PERCENT = 20f; // 补充弹药的百分比
    public static float WEAPON_TURN_RATE_BONUS = 10f; // 武器转速加成

    // 受到伤害增加倍率
    public static float DAMAGE_TAKEN_MULT = 1.2f;

    /**
     * Index 3 converts the multiplier to a percent: (1.2 − 1) × 100 rounds to 20%. Any index other
     * than 0–3 yields null.
     */
    public String getDescriptionParam(int index, HullSize hullSize) {
        if (index == 0) return "" + Math.round(SYSTEM_BONUS) + "%";
        if (index == 1) return "" + Math.round(AMMO_RELOAD_PERCENT) + "%";
        if (index == 2) return "" + Math.round(WEAPON_TURN_RATE_BONUS);
        if (index == 3) return "" + Math.round((DAMAGE_TAKEN_MULT - 1f) * 100f) + "%";
        return null;
    }

    @Override
    public void applyEffectsBeforeShipCreation(HullSize hullSize, MutableShipStatsAPI stats, String id) {
        // 系统增益与CD减免
        stats.getSystemUsesBonus().modifyPercent(id, SYSTEM_BONUS);
        stats.getSystemRegenBonus().modifyPercent(id, SYSTEM_BONUS);
        // A negative percent shortens the cooldown, whereas the two lines above lengthen uses and
        // regeneration.
        stats.getSystemCooldownBonus().modifyPercent(id, -SYSTEM_BONUS);

        // 武器转速增加
        stats.getWeaponTurnRateBonus().modifyFlat(id, WEAPON_TURN_RATE_BONUS);

        // 受到伤害提升
        stats.getShieldDamageTakenMult().modifyMult(id, DAMAGE_TAKEN_MULT);
        stats.getArmorDamageTakenMult().modifyMult(id, DAMAGE_TAKEN_MULT);
        stats.getHullDamageTakenMult().modifyMult(id, DAMAGE_TAKEN_MULT);
    }

    /**
     * The listener needs a live ShipAPI, which exists only after creation. Each call adds a new
     * listener bound to that ship.
     */
    @Override
    public void applyEffectsAfterShipCreation(ShipAPI ship, String id) {
        // 为战术系统添加装填监听器
        ship.addListener(new CrimsonLightningListener(ship));
    }
    
    /**
     * 监听器：监控战术系统开关状态。
     *
     * 行为说明：
     *   当战术系统从“关闭”切换到“开启”时，立即为所有带弹药的武器装填弹药。
     */
    public static class CrimsonLightningListener implements AdvanceableListener {

        private final ShipAPI ship;
        /**
         * Keeps the previous frame's state so the reload fires once per activation instead of
         * every frame the system stays on.
         */
        private boolean wasSystemActive = false;

        public CrimsonLightningListener(ShipAPI ship) {
            this.ship = ship;
        }

        @Override
        public void advance(float amount) {
            // While the ship is dead or has no system, the stored state is left unchanged.
            if (!ship.isAlive() || ship.getSystem() == null) return;
            boolean isSystemActive = ship.getSystem().isActive();
            if (isSystemActive && !wasSystemActive) {
                reloadMissileWeapons();
            }
            wasSystemActive = isSystemActive;
        }

        /**
         * 为所有带弹药的武器（包括内置武器）补充弹药。
         *
         * 实现说明：
         *   根据配置的补充百分比计算每种武器应补充的弹药量，至少补充一发。
         */
        private void reloadMissileWeapons() {
            // 处理主舰本体
            reloadAmmoWeaponsForShip(ship);
            
            // 处理舰船的所有模块（如果存在）
            for (ShipAPI module : ship.getChildModulesCopy()) {
                // Modules are refilled with the same rule as the main ship.
                reloadAmmoWeaponsForShip(module);
            }
        }
        
        /**
         * 为指定舰船或模块的所有带弹药武器补充弹药。
         */
        private void reloadAmmoWeaponsForShip(ShipAPI targetShip) {
            for (WeaponAPI weapon : targetShip.getAllWeapons()) {
                // 跳过装饰性武器
                if (weapon.isDecorative()) continue;
                
                if (weapon.usesAmmo()) {
                    int maxAmmo = weapon.getMaxAmmo();
                    // Example: max ammo 12 gives 2.4, truncated to 2. Max ammo 3 gives 0.6, which
                    // truncates to 0 and is raised to the minimum of 1.
                    int reloadAmount = Math.max(1, (int)(maxAmmo * AMMO_RELOAD_PERCENT / 100f));
                    int currentAmmo = weapon.getAmmo();
                    // Clamps at the weapon's maximum, so a nearly full magazine only tops up to
                    // full.
                    int newAmmo = Math.min(maxAmmo, currentAmmo + reloadAmount);
                    weapon.setAmmo(newAmmo);
                }
            }
        }

    }


    @Override
    public int getDisplaySortOrder() {
        return 200;
    }

    @Override
    public void addPostDescriptionSection(TooltipMakerAPI tooltip, HullSize hullSize, ShipAPI ship, float width, boolean isForModSpec) {
        float pad = 6f;
        float opad = 5f;

        Color h = Misc.getHighlightColor();
        Color good = Misc.getPositiveHighlightColor();
        Color bad = Misc.getNegativeHighlightColor();

        // The tooltip text casts the constants to int rather than rounding, unlike
        // getDescriptionParam.
        tooltip.addPara("战术系统最大充能和充能速度提升 %s 冷却时间减少 %s 。", opad, good, (int) SYSTEM_BONUS + "%", (int) SYSTEM_BONUS + "%");
        tooltip.addPara("武器转速增加 %s 点。", opad, good, "" + (int) WEAPON_TURN_RATE_BONUS);
        tooltip.addPara("护盾、装甲、结构受到的伤害增加 %s 。", opad, bad, (int) ((DAMAGE_TAKEN_MULT - 1f) * 100f) + "%");
        tooltip.addPara("使用战术系统时，为所有弹夹武器（包括内置武器）补充 %s 的弹药，最少补充 1 发。", opad, good, (int) AMMO_RELOAD_PERCENT + "%");
    }
}
