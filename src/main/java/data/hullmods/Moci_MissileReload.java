/*
 * Refills limited missile ammo on the fitted ship when an enemy ship it recently hit is destroyed.
 * In return, overload time and weapon and engine repair times are longer. Ship creation attaches
 * one MissileKillTracker, which records each non-fighter ship hit by this ship's projectiles or
 * beams and restarts a KILL_TIMEOUT timer on every hit. Each frame the tracker counts the timers
 * down. A tracked target found dead triggers a refill sized by that target's hull size from
 * AMMO_REPLENISH. The tooltip builds its figures from the same constants, and the hullmod cannot
 * be installed on capital ships.
 */
package data.hullmods;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.BeamAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamageAPI;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.combat.listeners.AdvanceableListener;
import com.fs.starfarer.api.combat.listeners.DamageDealtModifier;
import com.fs.starfarer.api.ui.Alignment;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.lwjgl.util.vector.Vector2f;

public class Moci_MissileReload extends BaseHullMod {

    /**
     * Seconds a target stays tracked after this ship's latest hit on it; a kill after that gives
     * nothing.
     */
    public static float KILL_TIMEOUT = 20f;

    /**
     * Multiplier on overload duration and on combat weapon and engine repair times.
     */
    public static float REPAIR_TIME_MULT = 1.3f;

    /**
     * Fraction of each missile weapon's max ammo restored, keyed by the destroyed target's hull
     * size; a hull size absent from the map gives no refill.
     */
    public static Map<ShipAPI.HullSize, Float> AMMO_REPLENISH = new HashMap<>();
    static {
        AMMO_REPLENISH.put(ShipAPI.HullSize.FRIGATE, 0.1f);
        AMMO_REPLENISH.put(ShipAPI.HullSize.DESTROYER, 0.2f);
        AMMO_REPLENISH.put(ShipAPI.HullSize.CRUISER, 0.4f);
        AMMO_REPLENISH.put(ShipAPI.HullSize.CAPITAL_SHIP, 0.6f);
    }

    @Override
    public void applyEffectsBeforeShipCreation(ShipAPI.HullSize hullSize, MutableShipStatsAPI stats, String id) {
        stats.getOverloadTimeMod().modifyMult(id, REPAIR_TIME_MULT);
        stats.getCombatWeaponRepairTimeMult().modifyMult(id, REPAIR_TIME_MULT);
        stats.getCombatEngineRepairTimeMult().modifyMult(id, REPAIR_TIME_MULT);
    }

    @Override
    public void applyEffectsAfterShipCreation(ShipAPI ship, String id) {
        // Allows only one tracker per ship, so repeated creation calls don't double the refills.
        if (!ship.hasListenerOfClass(MissileKillTracker.class)) {
            ship.addListener(new MissileKillTracker(ship));
        }
    }

    // Listener to track kills and handle timers
    public static class MissileKillTracker implements AdvanceableListener, DamageDealtModifier {
        private final ShipAPI ship;
        /**
         * Keyed by ship id, so repeated hits on one ship update a single entry.
         */
        private final Map<String, TargetData> trackedTargets = new HashMap<>();

        private static class TargetData {
            ShipAPI target;
            float timer;
            boolean consumed; // 标记是否已补充弹药
        }

        public MissileKillTracker(ShipAPI ship) {
            this.ship = ship;
        }

        @Override
        public void advance(float amount) {
            if (ship == null || !ship.isAlive()) return;

            // 更新所有目标的计时器
            Iterator<Map.Entry<String, TargetData>> iter = trackedTargets.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, TargetData> entry = iter.next();
                TargetData data = entry.getValue();

                // 更新计时器
                data.timer -= amount;

                // Death is checked before expiry, so a target that dies on the same frame its
                // timer runs out still counts.
                boolean targetDead = !data.target.isAlive();
                boolean timerExpired = data.timer <= 0;
                boolean notConsumed = !data.consumed;

                //击杀检定
                if (targetDead && notConsumed) {

                    // A dead target with no hull size is dropped without any refill.
                    if (data.target.getHullSize() != null) {
                        applyReplenish(data.target.getHullSize());
                        data.consumed = true; // 标记为已消耗，防止重复触发
                    }
                    iter.remove();
                }
                //超时检定
                else if (timerExpired || data.consumed) {
                    // Once an entry is dropped, a later kill of that target counts only if this
                    // ship hits it again.
                    iter.remove();
                }
            }
        }

        @Override
        public String modifyDamageDealt(Object param, CombatEntityAPI target, DamageAPI damage, Vector2f point, boolean shieldHit) {
            // 仅追踪有效目标
            if (!(target instanceof ShipAPI)) return null;
            ShipAPI shipTarget = (ShipAPI) target;
            // Fighters, drones and hulks are never tracked, so they never trigger a refill.
            if (shipTarget.isFighter() || shipTarget.isDrone() || shipTarget.isHulk()) return null;

            // 检查是否是本舰造成的伤害
            ShipAPI sourceShip = null;
            // Only projectiles and beams name a source; any other damage parameter leaves
            // sourceShip null and is not tracked.
            if (param instanceof DamagingProjectileAPI) {
                sourceShip = ((DamagingProjectileAPI)param).getSource();
            } else if (param instanceof BeamAPI) {
                sourceShip = ((BeamAPI)param).getSource();
            }

            if (sourceShip != null && sourceShip.equals(ship)) {
                String key = shipTarget.getId();

                // 如果目标已存在，重置计时器；否则添加新目标
                if (trackedTargets.containsKey(key)) {
                    TargetData data = trackedTargets.get(key);
                    // Each new hit restarts the full window, so a target stays tracked as long as
                    // this ship hits it again within 20 seconds of each previous hit.
                    data.timer = KILL_TIMEOUT; // 重置计时器
                } else {
                    TargetData data = new TargetData();
                    data.target = shipTarget;
                    data.timer = KILL_TIMEOUT;
                    data.consumed = false;
                    trackedTargets.put(key, data);
                }
            }
            // Null leaves the damage unchanged; the listener only observes hits.
            return null;
        }

        private void applyReplenish(ShipAPI.HullSize hullSize) {

            Float ratio = AMMO_REPLENISH.get(hullSize);
            if (ratio == null) return;

            for (WeaponAPI weapon : ship.getAllWeapons()) {

                if (weapon.getType() != WeaponAPI.WeaponType.MISSILE) continue;
                // Weapons without a positive max ammo are skipped.
                if (weapon.getMaxAmmo() <= 0) continue;

                // 跳过内置武器
                if (weapon.getSlot().isBuiltIn()) continue;

                int maxAmmo = weapon.getMaxAmmo();
                int currentAmmo = weapon.getAmmo();
                // The cast truncates toward zero. A weapon with max 20 after a destroyer kill
                // (0.2) gets 4. One with max 4 after a frigate kill (0.1) gets 0 and is left
                // unchanged.
                int toAdd = (int) (maxAmmo * ratio);
                // Capped at max: with max 20, current 18 and toAdd 4 the weapon goes to 20, but
                // the floating text still shows +4.
                int newAmmo = Math.min(currentAmmo + toAdd, maxAmmo);

                if (newAmmo > currentAmmo) {
                    weapon.setAmmo(newAmmo);
                    // Visual feedback
                    spawnText(weapon.getLocation(), "+" + toAdd);
                }
            }
        }

        private void spawnText(Vector2f loc, String text) {
            Global.getCombatEngine().addFloatingText(
                    loc, text, 20f, Color.GREEN, ship, 1f, 1.5f
            );
        }
    }

    @Override
    public void addPostDescriptionSection(TooltipMakerAPI tooltip, ShipAPI.HullSize hullSize, ShipAPI ship, float width, boolean isForModSpec) {

        float pad = 10f;
        float opad = 5f;
        Color highlight = Misc.getHighlightColor();
        Color bad = Misc.getNegativeHighlightColor();

        // === 注意事项 ===
        tooltip.addSectionHeading("注意", new Color(255,150,150,255), new Color(200,0,0,150), Alignment.MID, opad);
        tooltip.addPara("非直击武器可能无法正常触发回弹，如 %s 鱼雷。", pad, highlight, "DEM/MEM");

        // === 击杀回弹说明 ===
        tooltip.addSectionHeading("击杀回弹机制", Alignment.MID, opad);
        // The window is shown as whole seconds taken from KILL_TIMEOUT.
        tooltip.addPara("对敌舰造成伤害后，若目标在%s内被击毁，将根据目标舰船等级补充导弹武器弹药", opad, highlight, "" + (int)KILL_TIMEOUT + "秒");

        tooltip.addSectionHeading("击杀目标", Alignment.MID, opad);

        float[] columnWidths = {width * 0.4f, width * 0.6f};

        tooltip.beginTable(Misc.getBasePlayerColor(), Misc.getDarkPlayerColor(), Misc.getBrightPlayerColor(),
                20f, "舰船大小", columnWidths[0],
                "补充比例", columnWidths[1]);

        // The percentages are read from AMMO_REPLENISH, so each of these four hull sizes must stay
        // in the map.
        tooltip.addRow(highlight, "护卫舰", ""+(int)(AMMO_REPLENISH.get(ShipAPI.HullSize.FRIGATE) * 100)+"%");
        tooltip.addRow(highlight, "驱逐舰", ""+(int)(AMMO_REPLENISH.get(ShipAPI.HullSize.DESTROYER) * 100)+"%");
        tooltip.addRow(highlight, "巡洋舰", ""+(int)(AMMO_REPLENISH.get(ShipAPI.HullSize.CRUISER) * 100)+"%");
        tooltip.addRow(highlight, "主力舰", ""+(int)(AMMO_REPLENISH.get(ShipAPI.HullSize.CAPITAL_SHIP) * 100)+"%");
        tooltip.addTable("", 0, pad);

        tooltip.addPara(" 仅对非内置的有限弹药导弹武器生效", pad);
        tooltip.addPara(" 过载和引擎、武器修复时间增加 %s ", pad, bad, " " + (int)((REPAIR_TIME_MULT-1)*100) + "%");
    }

    @Override
    public String getUnapplicableReason(ShipAPI ship) {
        return "仅限非主力舰";
    }

    @Override
    public boolean isApplicableToShip(ShipAPI ship) {
        // Only the installing ship's own size is checked; capital-sized targets still give their
        // 0.6 refill.
        return ship.getHullSpec().getHullSize() != ShipAPI.HullSize.CAPITAL_SHIP;
    }
}
