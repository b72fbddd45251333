/*
 * Implements a last-stand system. A hull-damage listener on the ship catches any hit at least as
 * large as the remaining hitpoints and, if the system can fire, sets hull to 1 and triggers it.
 * While charging in, the system makes the ship immune to hull, armor and EMP damage and restores a
 * share of maximum hull and of every armor cell at short random intervals. The listener is
 * registered on the first apply, and the immunity modifiers are removed both when the system
 * enters OUT and in unapply.
 */
package data.shipsystems.scripts;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.ArmorGridAPI;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipSystemAPI;
import com.fs.starfarer.api.combat.listeners.HullDamageAboutToBeTakenListener;
import com.fs.starfarer.api.impl.combat.BaseShipSystemScript;
import com.fs.starfarer.api.plugins.ShipSystemStatsScript;
import com.fs.starfarer.api.util.IntervalUtil;

import java.awt.Color;

import org.lwjgl.util.vector.Vector2f;

public class Moci_Great_Determination extends BaseShipSystemScript {
    // 静态常量
    private static final float HULL_THRESHOLD = 0.2f;
    private static final Color JITTER_COLOR = new Color(0, 255, 100, 255);
    private static final float DEFAULT_DURATION = 5f;

    // 实例变量
    private boolean wasUsed = false;
    /**
     * Ticks every 0.1 to 0.2 s; each tick repairs its own length divided by 5 s as a fraction of
     * maximum, so 5 s of charge-in adds about 100% in total.
     */
    private IntervalUtil repairInterval = new IntervalUtil(0.1f, 0.2f);
    private Object JITTER_KEY = new Object();
    /**
     * Guards the registration for this instance; addSystemListener separately refuses a second
     * listener of the same class on the ship.
     */
    private boolean listenerAdded = false;

    // 静态内部类实现监听器
    public static class DeterminationListener implements HullDamageAboutToBeTakenListener {
        private final ShipAPI ship;

        public DeterminationListener(ShipAPI ship) {
            this.ship = ship;
        }

        @Override
        public boolean notifyAboutToTakeHullDamage(Object param, ShipAPI ship, Vector2f point, float damageamount) {
            // Acts only when the hit would bring hull to zero or below and the system passes
            // isSystemUsable; hull is set to 1 before useSystem, and true is returned only in that
            // case.
            if (damageamount >= ship.getHitpoints()) {
                ShipSystemAPI system = getSystem(ship);
                if (isSystemUsable(system)) {
                    ship.setHitpoints(1f);
                    ship.useSystem();
                    return true;
                }
            }
            return false;
        }
    }

    // 辅助方法：检查系统是否可用
    private static boolean isSystemUsable(ShipSystemAPI system) {
        // Requires the system to be inactive, with charges left and no cooldown remaining; a null
        // system counts as unusable.
        if (system == null) return false;
        return !system.isActive() &&
                system.getAmmo() > 0 &&
                system.getCooldownRemaining() <= 0 &&
                !system.isOutOfAmmo();
    }

    @Override
    public void apply(MutableShipStatsAPI stats, String id, ShipSystemStatsScript.State state, float effectLevel) {
        ShipAPI ship = null;
        if (stats.getEntity() instanceof ShipAPI) {
            ship = (ShipAPI) stats.getEntity();
            if (!listenerAdded) {
                addSystemListener(ship);
                listenerAdded = true;
            }

            // Everything below runs only during charge-in, so the ship is immune and repairing
            // only for that phase.
            if (state == ShipSystemStatsScript.State.IN) {
                wasUsed = true;

                // 完全免疫伤害直到系统结束
                stats.getHullDamageTakenMult().modifyMult(id, 0f);
                stats.getArmorDamageTakenMult().modifyMult(id, 0f);
                stats.getEmpDamageTakenMult().modifyMult(id, 0f);

                // 视觉效果
                float jitterLevel = effectLevel * 0.5f;
                float maxRangeBonus = 50f;
                ship.setJitter(JITTER_KEY, JITTER_COLOR, jitterLevel, 3, 0f, maxRangeBonus);

                // The level is below 0.1 only in the first frames of charge-in, so the sound and
                // text can repeat over several of those frames.
                if (effectLevel < 0.1f) {
                    Global.getSoundPlayer().playSound("system_temporalshell", 1f, 1f,
                            ship.getLocation(), ship.getVelocity());
                    Global.getCombatEngine().addFloatingText(ship.getLocation(),
                            "大毅力激活!", 20f, JITTER_COLOR, ship, 0.5f, 1f);
                }

                // 修复逻辑
                float amount = Global.getCombatEngine().getElapsedInLastFrame();
                repairInterval.advance(amount);

                if (repairInterval.intervalElapsed()) {
                    // For example, a 0.15 s tick gives 0.15 / 5 = 0.03, restoring 3% of maximum
                    // hull and 3% of each cell's maximum armor, each capped at its maximum.
                    float repairPercentPerInterval = repairInterval.getIntervalDuration() / DEFAULT_DURATION;

                    // 船体修复
                    float maxHull = ship.getMaxHitpoints();
                    float currentHull = ship.getHitpoints();
                    float hullToRepair = maxHull * repairPercentPerInterval;
                    ship.setHitpoints(Math.min(currentHull + hullToRepair, maxHull));

                    // 装甲修复
                    ArmorGridAPI armorGrid = ship.getArmorGrid();
                    if (armorGrid != null) {
                        float maxArmorInCell = armorGrid.getMaxArmorInCell();
                        int width = armorGrid.getGrid().length;
                        // The height is read from the first column, so the grid must have at least
                        // one column.
                        int height = armorGrid.getGrid()[0].length;

                        for (int x = 0; x < width; x++) {
                            for (int y = 0; y < height; y++) {
                                float currentArmor = armorGrid.getArmorValue(x, y);
                                float armorToRepair = maxArmorInCell * repairPercentPerInterval;
                                armorGrid.setArmorValue(x, y, Math.min(currentArmor + armorToRepair, maxArmorInCell));
                            }
                        }
                    }

                    Global.getCombatEngine().addFloatingText(ship.getLocation(),
                            "修复中...", 15f, JITTER_COLOR, ship, 0.5f, 0.5f);
                }
            } else if (state == ShipSystemStatsScript.State.OUT && wasUsed) {
                // 系统结束时移除所有修改
                stats.getHullDamageTakenMult().unmodify(id);
                // Immunity ends as soon as charge-down begins rather than waiting for unapply;
                // wasUsed limits this removal to one per activation.
                stats.getArmorDamageTakenMult().unmodify(id);
                stats.getEmpDamageTakenMult().unmodify(id);
                wasUsed = false;
            }
        }
    }

    @Override
    public void unapply(MutableShipStatsAPI stats, String id) {
        stats.getHullDamageTakenMult().unmodify(id);
        stats.getArmorDamageTakenMult().unmodify(id);
        stats.getEmpDamageTakenMult().unmodify(id);
        wasUsed = false;
    }

    @Override
    public String getInfoText(ShipSystemAPI system, ShipAPI ship) {
        if (system.isOutOfAmmo()) return "无使用次数";
        // No text is shown outside the idle state; when idle, the ready text appears at 20% hull
        // or less, e.g. at a hull level of 0.15.
        if (system.getState() != ShipSystemAPI.SystemState.IDLE) return null;
        float hullLevel = ship.getHullLevel();
        return hullLevel <= HULL_THRESHOLD ? "准备激活" : "待机中";
    }

    @Override
    public boolean isUsable(ShipSystemAPI system, ShipAPI ship) {
        // Only charges are checked here; the listener checks the active state and cooldown through
        // isSystemUsable.
        return system.getAmmo() > 0 && !system.isOutOfAmmo();
    }

    // 静态辅助方法
    public static ShipSystemAPI getSystem(ShipAPI ship) {
        // The phase-cloak slot is used when it holds this system's id; otherwise the regular
        // system slot is returned, whatever it holds.
        ShipSystemAPI system = ship.getPhaseCloak();
        if (system != null && system.getId().equals("Moci_greatdetermination")) {
            return system;
        }
        return ship.getSystem();
    }

    public static void addSystemListener(ShipAPI ship) {
        if (!ship.hasListenerOfClass(DeterminationListener.class)) {
            ship.addListener(new DeterminationListener(ship));
        }
    }
}
