/*
 * Ship system that disrupts a phase-capable enemy. During the IN state it picks a target and
 * stores it in engine custom data under a key made from the user's ship ID. At full effect level
 * it overloads that target for a 0.1-second base duration and multiplies its max speed by 0.1. A
 * per-target countdown in custom data, ticked by an every-frame plugin, then removes the slow and
 * the overload colour. The same per-target key marks a ship as already slowed, so findTarget
 * passes over it. The OUT state clears the stored target, and isUsable and getInfoText reuse
 * findTarget.
 */
package data.shipsystems.scripts;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.BaseEveryFrameCombatPlugin;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipSystemAPI;
import com.fs.starfarer.api.combat.ShipwideAIFlags;
import com.fs.starfarer.api.impl.combat.BaseShipSystemScript;
import com.fs.starfarer.api.input.InputEventAPI;
import com.fs.starfarer.api.plugins.ShipSystemStatsScript;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;
import java.util.List;
import java.util.Map;

public class Moci_AcausalDisruptorStats extends BaseShipSystemScript {

    // 時間軸破壞的持續時間（過載時間）
    public static float DISRUPTION_DUR = 0.1f;
    /**
     * Base range before the ship's system range bonus is applied in getMaxRange.
     */
    protected static float MIN_DISRUPTION_RANGE = 700f;

    // 過載視覺效果
    public static final Color OVERLOAD_COLOR = new Color(255,155,255,255);
    public static final Color JITTER_COLOR = new Color(255,155,255,75);
    public static final Color JITTER_UNDER_COLOR = new Color(255,155,255,155);

    // 移動速度減益
    public static final String SLOW_ID = "moci_acausal_slow";
    public static final float SPEED_REDUCTION = 0.1f; // 90%速度減少
    public static final float DEBUFF_DURATION = 1.0f; // 1秒

    @Override
    public void apply(MutableShipStatsAPI stats, String id, ShipSystemStatsScript.State state, float effectLevel) {
        ShipAPI ship = (ShipAPI) stats.getEntity();
        if (ship == null) return;

        // 根據狀態設置抖動效果
        float jitterLevel = state == ShipSystemStatsScript.State.OUT ? effectLevel * effectLevel : effectLevel;
        ship.setJitterUnder(this, JITTER_UNDER_COLOR, jitterLevel, 21, 0f, 3f + jitterLevel * 100f);
        ship.setJitter(this, JITTER_COLOR, jitterLevel, 4, 0f, 0f);

        // 目標鎖定
        String targetKey = ship.getId() + "_acausal_target";
        Object foundTarget = Global.getCombatEngine().getCustomData().get(targetKey);

        // The target is chosen once, during IN. findTarget never returns null, so a failed search
        // stores the user ship itself, which applyEffectToTarget later ignores.
        if (state == ShipSystemStatsScript.State.IN && foundTarget == null) {
            ShipAPI target = findTarget(ship);
            if (target != null) {
                Global.getCombatEngine().getCustomData().put(targetKey, target);
            }
        } else if (effectLevel >= 1f && foundTarget instanceof ShipAPI) {
            ShipAPI target = (ShipAPI) foundTarget;
            if (!target.getFluxTracker().isOverloadedOrVenting()) {
                applyEffectToTarget(ship, target);
            }
        } else if (state == ShipSystemStatsScript.State.OUT) {
            // Clearing the key lets the next activation pick a fresh target.
            Global.getCombatEngine().getCustomData().remove(targetKey);
        }
    }

    protected void applyEffectToTarget(ShipAPI ship, ShipAPI target) {
        if (target == null || target == ship) return;

        // 1. 觸發過載（基本能力）
        target.setOverloadColor(OVERLOAD_COLOR);
        target.getFluxTracker().beginOverloadWithTotalBaseDuration(DISRUPTION_DUR);

        // 2. 應用移動速度減益
        target.getMutableStats().getMaxSpeed().modifyMult(SLOW_ID, SPEED_REDUCTION);

        // 3. 設置減益持續時間追蹤
        String dataKey = SLOW_ID + "_" + target.getId();
        // Seconds left on the slow. The plugin reads this value back as a Float.
        Global.getCombatEngine().getCustomData().put(dataKey, DEBUFF_DURATION);

        // 4. 添加持續管理插件
        Global.getCombatEngine().addPlugin(new BaseEveryFrameCombatPlugin() {
            @Override
            public void advance(float amount, List<InputEventAPI> events) {
                // Paused frames consume no time.
                if (Global.getCombatEngine().isPaused() || !target.isAlive()) {
                    return;
                }

                // 檢查減益是否仍有效
                Map<String, Object> data = Global.getCombatEngine().getCustomData();
                String key = SLOW_ID + "_" + target.getId();
                Float remaining = (Float) data.get(key);

                // Example: starting at 1.0 and losing about 0.0167 per frame at 60 frames per
                // second, the value reaches zero after roughly 60 frames, and cleanup follows.
                if (remaining != null && remaining > 0) {
                    data.put(key, remaining - amount);
                } else {
                    removeDebuff(target);
                    // The plugin removes itself after cleanup, so each application runs only one
                    // countdown to completion.
                    Global.getCombatEngine().removePlugin(this);
                }
            }
        });

        // 5. 顯示視覺效果
        target.getFluxTracker().showOverloadFloatyIfNeeded("相位崩潰!", OVERLOAD_COLOR, 4f, true);
    }

    protected ShipAPI findTarget(ShipAPI ship) {
        float range = getMaxRange(ship);
        ShipAPI target = null;

        // An AI-controlled ship with the TARGET_FOR_SHIP_SYSTEM flag uses the AI's chosen target.
        // Otherwise the ship's selected target is used.
        if (ship.getShipAI() != null &&
                ship.getAIFlags().hasFlag(ShipwideAIFlags.AIFlags.TARGET_FOR_SHIP_SYSTEM)) {

            target = (ShipAPI) ship.getAIFlags().getCustom(ShipwideAIFlags.AIFlags.TARGET_FOR_SHIP_SYSTEM);
        } else {
            target = ship.getShipTarget();
        }

        if (target != null) {
            float distance = Misc.getDistance(ship.getLocation(), target.getLocation());
            // Reach is measured edge to edge. For example, range 700 with radii 100 and 80 allows
            // a centre distance of 880.
            if (distance > range + ship.getCollisionRadius() + target.getCollisionRadius()) {
                target = null;
            }
        }

        if (target == null) {
            // Fallback: the closest enemy near the mouse target within range, with the size filter
            // set to FIGHTER.
            target = Misc.findClosestShipEnemyOf(
                    ship,
                    ship.getMouseTarget(),
                    ShipAPI.HullSize.FIGHTER,
                    range,
                    true);
        }

        // 必须是相位船，且未被减速、未过载或排散
        if (target != null && (
                hasSlowDebuff(target) ||
                        target.getFluxTracker().isOverloadedOrVenting() ||
                        !isPhaseShip(target))) {
            target = null;
        }

        // Returns the ship itself instead of null. Callers treat a result equal to ship as having
        // no valid target.
        return target != null ? target : ship;
    }

    public static boolean isPhaseShip(ShipAPI ship) {
        if (ship == null) return false;
        // A ship that is currently phased qualifies whatever system it carries.
        if (ship.isPhased()) return true;

        // Without a phase cloak, the regular ship system is checked for the phase_cloak tag.
        ShipSystemAPI system = ship.getPhaseCloak();
        if (system == null) {
            system = ship.getSystem();
        }

        return system != null && system.getSpecAPI().hasTag("phase_cloak");
    }

    // 檢查目標是否已有減速減益
    private boolean hasSlowDebuff(ShipAPI target) {
        // Presence of the countdown key means a slow is active. removeDebuff deletes the key.
        return Global.getCombatEngine().getCustomData().containsKey(SLOW_ID + "_" + target.getId());
    }

    private void removeDebuff(ShipAPI target) {
        target.getMutableStats().getMaxSpeed().unmodify(SLOW_ID);
        target.resetOverloadColor();
        Global.getCombatEngine().getCustomData().remove(SLOW_ID + "_" + target.getId());
    }

    private boolean shouldShowFloaty(ShipAPI ship, ShipAPI target) {
        return target.getFluxTracker().showFloaty() ||
                ship == Global.getCombatEngine().getPlayerShip() ||
                target == Global.getCombatEngine().getPlayerShip();
    }

    public static float getMaxRange(ShipAPI ship) {
        // The ship's system range bonus is applied to the 700-unit base.
        return ship.getMutableStats().getSystemRangeBonus().computeEffective(MIN_DISRUPTION_RANGE);
    }

    @Override
    public String getInfoText(ShipSystemAPI system, ShipAPI ship) {
        // Text is shown only while the system is idle and has charges.
        if (system.isOutOfAmmo() || system.getState() != ShipSystemAPI.SystemState.IDLE) {
            return null;
        }

        ShipAPI target = findTarget(ship);
        if (target != null && target != ship) {
            return "READY";
        }

        // Chooses between the two messages only by whether a target is selected, not by why
        // findTarget rejected it.
        return ship.getShipTarget() != null ? "OUT OF RANGE" : "NO TARGET";
    }

    @Override
    public boolean isUsable(ShipSystemAPI system, ShipAPI ship) {
        // Usable only when findTarget yields a real target rather than the ship itself.
        return findTarget(ship) != null && findTarget(ship) != ship;
    }
}
