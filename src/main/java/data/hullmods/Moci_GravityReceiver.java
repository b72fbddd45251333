/*
 * Halves a ship's CR loss rate in all cases, and in combat gives extra support while a living
 * allied ship with Moci_GravityAntenna is close enough. Installing the mod registers one shared
 * GravityWaveManager combat plugin per engine. On each unpaused frame that plugin checks every
 * living ship with this hull mod and measures its distance to antenna carriers on the same side.
 * While a ship is in range, the plugin advances a per-ship ammo timer kept in ship custom data and
 * rolls back the ship's deployed time. Range and ammo refill depend on hull size and on whether
 * the hull's manufacturer matches a listed name, and the tooltip repeats these numbers.
 */
package data.hullmods;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.BaseEveryFrameCombatPlugin;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.impl.hullmods.BaseLogisticsHullMod;
import com.fs.starfarer.api.input.InputEventAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.IntervalUtil;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;
import java.util.List;

/**
 * 重力波接收器 - 船体改装
 * 效果：
 * 1. CR损失速度减半
 * 2. 处于己方重力波天线覆盖范围内时：
 *    - 每10秒为所有武器补充弹药
 *    - CR不随部署时间衰减
 */
public class Moci_GravityReceiver extends BaseLogisticsHullMod {

    // CR损失减半
    public static final float CR_DECAY_REDUCTION = 0.5f;

    // 各船体型范围
    public static final float FIGHTER_RANGE = 4000f;    // 战机
    /**
     * Base ranges in map units shrink as hull size grows; getRequiredRange scales each one by 0.4
     * for non-matching manufacturers, so a destroyer drops from 2200 to 880.
     */
    public static final float FRIGATE_RANGE = 3000f;    // 护卫舰
    public static final float DESTROYER_RANGE = 2200f;  // 驱逐舰
    public static final float CRUISER_RANGE = 1800f;    // 巡洋舰
    public static final float CAPITAL_RANGE = 1500f;    // 主力舰

    // 弹药重新装填间隔（秒）
    public static final float AMMO_RELOAD_INTERVAL = 10f;

    // 数据键
    private static final String AMMO_TIMER_KEY = "moci_gravity_receiver_ammo_timer";
    /**
     * IN_RANGE_KEY holds each receiver's latest range check, rewritten every frame; STATUS_KEY
     * identifies the player's HUD entry so that it is refreshed in place.
     */
    private static final String IN_RANGE_KEY = "moci_gravity_receiver_in_range";
    private static final String STATUS_KEY = "moci_gravity_receiver_status";

    /**
     * This applies for the whole deployment, whatever the antenna range: the per-second CR loss
     * percentage is multiplied by 0.5, so a loss of 0.4% per second becomes 0.2%.
     */
    @Override
    public void applyEffectsBeforeShipCreation(ShipAPI.HullSize hullSize, MutableShipStatsAPI stats, String id) {
        // CR每秒损失百分比减半
        stats.getCRLossPerSecondPercent().modifyMult(id, CR_DECAY_REDUCTION);
    }

    /**
     * Gives the reason shown when isApplicableToShip rejects a ship; the two methods test the same
     * condition and must stay in step, and a null ship yields no reason.
     */
    @Override
    public String getUnapplicableReason(ShipAPI ship) {
        // 检查是否安装了重力波天线
        if (ship != null && ship.getVariant().hasHullMod("Moci_GravityAntenna")) {
            return "无法与重力波天线同时安装";
        }
        return null;
    }

    /**
     * Makes this mod and the antenna mutually exclusive on one variant; a null ship is reported as
     * applicable.
     */
    @Override
    public boolean isApplicableToShip(ShipAPI ship) {
        // 确保同一艘船不能同时安装两个重力波相关改装
        if (ship != null && ship.getVariant().hasHullMod("Moci_GravityAntenna")) {
            return false;
        }
        return true;
    }

    @Override
    public void applyEffectsAfterShipCreation(ShipAPI ship, String id) {
        // 确保重力波管理器插件运行
        CombatEngineAPI engine = Global.getCombatEngine();
        if (engine != null) {
            // The engine's custom data holds the manager under a fixed key, so only the first
            // receiver ship created in a battle adds a plugin. Without this check, each ship would
            // add its own manager and the effects would run several times per frame.
            String managerKey = "moci_gravity_wave_manager";
            Object existingManager = engine.getCustomData().get(managerKey);
            if (existingManager == null) {
                GravityWaveManager manager = new GravityWaveManager();
                engine.addPlugin(manager);
                engine.getCustomData().put(managerKey, manager);
            }
        }

        // 初始化弹药计时器
        if (ship.getCustomData().get(AMMO_TIMER_KEY) == null) {
            // Equal min and max make the timer fire every 10 seconds exactly. It is created only
            // when absent, so a repeated call does not reset a running countdown.
            ship.setCustomData(AMMO_TIMER_KEY, new IntervalUtil(AMMO_RELOAD_INTERVAL, AMMO_RELOAD_INTERVAL));
        }
    }

    /**
     * 检查船是否为尼尔加重工制造
     * @param ship 检查的船
     * @return 是否为尼尔加重工
     */
    private boolean isNelgarManufacturer(ShipAPI ship) {
        // A missing ship or hull spec counts as a non-match.
        if (ship == null || ship.getHullSpec() == null) return false;

        try {
            String manufacturer = ship.getHullSpec().getManufacturer();

            // 检查返回值是否为null
            if (manufacturer == null) {
                return false;
            }

            // The test is exact string equality against two manufacturer names, so any difference
            // in spelling or brackets counts as a non-match and brings the 0.4 penalty.
            return manufacturer.equals("尼尔加重工") || manufacturer.equals("尼尔加重工(特装)");
        } catch (Exception e) {
            // 捕获任何异常并记录
            Global.getLogger(getClass()).error("检查舰船制造商时发生错误: " + e.getMessage());
            // Exceptions are logged and treated as a non-match instead of propagating into tooltip
            // code.
            return false;
        }
    }

    /**
     * 动态计算范围，考虑船体型与制造商
     * @param hullSize 船体型
     * @param ship 船实例
     * @return 调整后的范围
     */
    private float getRequiredRange(ShipAPI.HullSize hullSize, ShipAPI ship) {
        // Any hull size not listed falls back to the frigate range of 3000.
        float baseRange;
        switch (hullSize) {
            case FIGHTER:
                baseRange = FIGHTER_RANGE;
                break;
            case FRIGATE:
                baseRange = FRIGATE_RANGE;
                break;
            case DESTROYER:
                baseRange = DESTROYER_RANGE;
                break;
            case CRUISER:
                baseRange = CRUISER_RANGE;
                break;
            case CAPITAL_SHIP:
                baseRange = CAPITAL_RANGE;
                break;
            default:
                baseRange = FRIGATE_RANGE;
                break;
        }

        // 非尼尔加重工制造的船，范围缩小
        if (ship != null && !isNelgarManufacturer(ship)) {
            // A null ship skips the penalty and gets the base range; otherwise a cruiser from
            // another manufacturer gets 1800 × 0.4 = 720.
            baseRange *= 0.4f; // 缩小60%
        }

        return baseRange;
    }

    /**
     * Fills description placeholders: index 0 is the CR loss cut, 1 the reload interval, 2 the
     * antenna range as a whole number, 3 the refill share; any other index gives null.
     */
    @Override
    public String getDescriptionParam(int index, ShipAPI.HullSize hullSize, ShipAPI ship) {
        if (index == 0) return "50%"; // CR损失减半
        if (index == 1) return "10"; // 弹药重装间隔
        if (index == 2) {
            if (ship != null) {
                // With a ship, the manufacturer penalty is included, so the text matches the range
                // the manager uses in combat.
                return (int)getRequiredRange(hullSize, ship) + "";
            } else {
                // 如果没有具体的船，返回默认范围
                switch (hullSize) {
                    case FIGHTER: return (int) FIGHTER_RANGE + "";
                    case FRIGATE: return (int) FRIGATE_RANGE + "";
                    case DESTROYER: return (int) DESTROYER_RANGE + "";
                    case CRUISER: return (int) CRUISER_RANGE + "";
                    case CAPITAL_SHIP: return (int) CAPITAL_RANGE + "";
                    default: return (int) FRIGATE_RANGE + "";
                }
            }
        }
        if (index == 3) {
            // 根据不同制造商返回不同的百分比
            if (ship != null && !isNelgarManufacturer(ship)) {
                // This hard-coded value mirrors reloadAllWeapons: 0.5 × 0.4 gives 20%.
                return "20%"; // 非尼尔加重工: 50% * 0.4 = 20%
            } else {
                return "50%"; // 尼尔加重工或无法确定: 默认50%
            }
        }
        return null;
    }

    /**
     * Returning false leaves out the default description, so addPostDescriptionSection supplies
     * the whole text.
     */
    @Override
    public boolean shouldAddDescriptionToTooltip(ShipAPI.HullSize hullSize, ShipAPI ship, boolean isForModSpec) {
        return false;
    }

    @Override
    public void addPostDescriptionSection(TooltipMakerAPI tooltip, ShipAPI.HullSize hullSize, ShipAPI ship, float width, boolean isForModSpec) {
        float pad = 3f;
        Color h = Misc.getHighlightColor();
        Color good = Misc.getPositiveHighlightColor();
        Color bad = Misc.getNegativeHighlightColor();

        // 如果提供了具体的船，使用动态范围
        float range;
        String reloadPercent;

        // Same branching as getDescriptionParam: a known ship gets its scaled range and refill
        // share, while a tooltip without a ship shows the unpenalised values.
        if (ship != null) {
            range = getRequiredRange(hullSize, ship);
            reloadPercent = isNelgarManufacturer(ship) ? "50%" : "20%";
        } else {
            // 如果没有具体的船，使用默认范围
            switch (hullSize) {
                case FIGHTER: range = FIGHTER_RANGE; break;
                case FRIGATE: range = FRIGATE_RANGE; break;
                case DESTROYER: range = DESTROYER_RANGE; break;
                case CRUISER: range = CRUISER_RANGE; break;
                case CAPITAL_SHIP: range = CAPITAL_RANGE; break;
                default: range = FRIGATE_RANGE; break;
            }
            reloadPercent = "50%";
        }

        // The color array pairs with the six %s placeholders in order: highlight for the antenna
        // name, positive for range, peak and CR, highlight for the interval, and positive for the
        // refill share.
        tooltip.addPara("在拥有 %s 的舰船 %s 内，安装有重力波接收器的机体 %s 与 %s 不会衰减，同时每 %s 后会恢复所有武器的 %s 的备弹。",
                pad, new Color[]{h, good, good, good, h, good},
                "重力波天线", (int)range + "单位", "峰值", "CR", "10秒", reloadPercent);

        // The 40% shown is the 0.4 multiplier used for both range and refill; it is plain text and
        // must be changed along with that multiplier.
        tooltip.addPara("当设计类型不为 %s 时，重力波接收器的有效范围和弹药补充比例都会衰减至 %s 。",
                pad, new Color[]{h, bad},
                "尼尔加重工", "40%");
    }

    // ===========================================
    // 重力波管理器插件
    // ===========================================
    public static class GravityWaveManager extends BaseEveryFrameCombatPlugin {

        /**
         * Runs once per frame for the whole battle. Paused frames return early, so neither the
         * ammo timer nor the deployed-time rollback moves while paused.
         */
        @Override
        public void advance(float amount, List<InputEventAPI> events) {
            CombatEngineAPI engine = Global.getCombatEngine();
            if (engine == null || engine.isPaused()) {
                return;
            }

            for (ShipAPI ship : engine.getShips()) {
                // Null and dead entries are skipped before the hull mod check.
                if (ship == null || !ship.isAlive()) continue;

                // 只处理安装了重力波接收器的船
                if (ship.getVariant().hasHullMod("Moci_GravityReceiver")) {
                    boolean inRange = isInGravityAntennaRange(ship, engine);

                    // 存储是否在范围内的状态
                    ship.setCustomData(IN_RANGE_KEY, inRange);

                    // 如果在范围内，处理弹药恢复和CR维持
                    if (inRange) {
                        // Only in-range frames reach the timer, so the 10-second countdown halts
                        // while out of range and resumes where it stopped.
                        handleInRangeEffects(ship, amount);
                    }

                    // 在HUD上显示状态
                    displayStatus(ship, engine, inRange);
                }
            }
        }

        /**
         * 在HUD上显示重力波接收器状态
         */
        private void displayStatus(ShipAPI ship, CombatEngineAPI engine, boolean inRange) {
            // 只为玩家控制的船显示状态
            if (ship != engine.getPlayerShip()) {
                // Only the player's ship shows the HUD entry; other receivers still get the
                // effects.
                return;
            }

            IntervalUtil ammoTimer = (IntervalUtil) ship.getCustomData().get(AMMO_TIMER_KEY);
            if (ammoTimer == null) {
                // Without a timer there is no countdown to show, so no status is drawn that frame.
                return;
            }

            // 获取剩余时间
            float elapsed = ammoTimer.getElapsed();
            float interval = ammoTimer.getIntervalDuration();
            // The countdown runs down from 10; for example, 3.25 s elapsed gives 6.75, shown as
            // 6.8.
            float remaining = interval - elapsed;

            String statusTitle = "重力波接收器";
            String statusInfo;

            if (inRange) {
                // Below 0.1 s, a ready message replaces the number so that 0.0 is never displayed.
                if (remaining > 0.1f) {
                    statusInfo = "范围内 - 弹药补充倒计时: " + String.format("%.1f", remaining) + "秒";
                } else {
                    statusInfo = "范围内 - 补充就绪";
                }
            } else {
                statusInfo = "范围外";
            }

            // This is called each unpaused frame with the same key, so the entry is refreshed
            // instead of added again; the last argument marks it as negative while out of range.
            engine.maintainStatusForPlayerShip(
                    STATUS_KEY,
                    "graphics/icons/hullsys/recall_device.png",
                    statusTitle,
                    statusInfo,
                    !inRange // 在范围外时显示为负面状态
            );
        }

        /**
         * 检查船是否在重力波天线覆盖范围内
         */
        private boolean isInGravityAntennaRange(ShipAPI ship, CombatEngineAPI engine) {
            // 获取当前船的大小和范围
            ShipAPI.HullSize hullSize = ship.getHullSize();
            // The range is scaled by the receiver's own manufacturer, not the antenna ship's.
            float requiredRange = getRequiredRange(hullSize, ship);

            // 查找范围内是否有装备重力波天线的船
            for (ShipAPI otherShip : engine.getShips()) {
                // 排除自己
                if (otherShip == ship) continue;

                // 同阵营
                if (otherShip.getOwner() != ship.getOwner()) continue;

                // 存活且装备了重力波天线
                if (!otherShip.isAlive() || !otherShip.getVariant().hasHullMod("Moci_GravityAntenna")) continue;

                // 检查距离
                float distance = Misc.getDistance(ship.getLocation(), otherShip.getLocation());
                // Returns at the first qualifying carrier; a non-matching frigate needs an antenna
                // ship within 3000 × 0.4 = 1200 units of its location.
                if (distance <= requiredRange) {
                    return true;
                }
            }

            return false;
        }

        /**
         * 根据船大小返回所需的重力波天线覆盖范围
         * 非尼尔加重工制造的船，范围会缩小
         */
        private float getRequiredRange(ShipAPI.HullSize hullSize, ShipAPI ship) {
            // This copy exists because the static nested class has no outer instance to call.
            // Ships reaching it come from the advance loop, which skips nulls. Keep both copies
            // and the tooltip in step.
            float baseRange;
            switch (hullSize) {
                case FIGHTER:
                    baseRange = FIGHTER_RANGE;
                    break;
                case FRIGATE:
                    baseRange = FRIGATE_RANGE;
                    break;
                case DESTROYER:
                    baseRange = DESTROYER_RANGE;
                    break;
                case CRUISER:
                    baseRange = CRUISER_RANGE;
                    break;
                case CAPITAL_SHIP:
                    baseRange = CAPITAL_RANGE;
                    break;
                default:
                    baseRange = FRIGATE_RANGE;
                    break;
            }

            // 非尼尔加重工制造的船，范围缩小
            if (!isNelgarManufacturer(ship)) {
                baseRange *= 0.4f; // 缩小60%
            }

            return baseRange;
        }

        /**
         * 检查船是否为尼尔加重工制造
         * @param ship 检查的船
         * @return 是否为尼尔加重工
         */
        private boolean isNelgarManufacturer(ShipAPI ship) {
            // Same matching as the outer helper; if the name lists differ, combat effects and
            // tooltips disagree.
            if (ship == null || ship.getHullSpec() == null) return false;

            try {
                String manufacturer = ship.getHullSpec().getManufacturer();

                // 检查返回值是否为null
                if (manufacturer == null) {
                    return false;
                }

                return manufacturer.equals("尼尔加重工") || manufacturer.equals("尼尔加重工(特装)");
            } catch (Exception e) {
                // 捕获任何异常并记录
                Global.getLogger(getClass()).error("检查舰船制造商时发生错误: " + e.getMessage());
                return false;
            }
        }

        /**
         * 处理在范围内的效果
         */
        private void handleInRangeEffects(ShipAPI ship, float amount) {
            // 处理弹药重装
            IntervalUtil ammoTimer = (IntervalUtil) ship.getCustomData().get(AMMO_TIMER_KEY);
            // Creates the timer here if it is missing, so reloads still happen.
            if (ammoTimer == null) {
                ammoTimer = new IntervalUtil(AMMO_RELOAD_INTERVAL, AMMO_RELOAD_INTERVAL);
                ship.setCustomData(AMMO_TIMER_KEY, ammoTimer);
            }

            ammoTimer.advance(amount);
            // intervalElapsed turns true on the frame the 10 seconds accumulate, and the timer
            // then starts over, giving one reload per 10 in-range seconds.
            if (ammoTimer.intervalElapsed()) {
                reloadAllWeapons(ship);
            }

            // 阻止CR衰减
            preventCRDecay(ship, amount);
        }

        /**
         * 重装所有武器（每次补充50%弹药，非尼尔加重工为20%）
         */
        private void reloadAllWeapons(ShipAPI ship) {
            // The refill share is 0.5 for a matching manufacturer and 0.5 × 0.4 = 0.2 otherwise.
            float reloadPercent = 0.5f; // 默认50%弹药恢复

            // 非尼尔加重工制造的船，弹药恢复比例降低
            if (!isNelgarManufacturer(ship)) {
                reloadPercent *= 0.4f; // 恢复减少60%
            }

            for (WeaponAPI weapon : ship.getAllWeapons()) {
                if (!weapon.usesAmmo()) continue;

                // 只有当弹药未满时才恢复
                if (weapon.getAmmo() < weapon.getMaxAmmo()) {
                    int maxAmmo = weapon.getMaxAmmo();
                    int currentAmmo = weapon.getAmmo();
                    // The cast truncates: with a maximum of 15, a matching hull refills 7 (from
                    // 7.5) and others refill 3. A 3-round weapon on a non-matching hull computes 0
                    // and is raised to 1.
                    int reloadAmount = (int)(maxAmmo * reloadPercent);

                    // 确保至少恢复1发弹药
                    if (reloadAmount < 1) reloadAmount = 1;

                    // The result is capped at the maximum: 12 of 15 plus 7 gives 15, not 19.
                    int newAmmo = Math.min(maxAmmo, currentAmmo + reloadAmount);
                    weapon.setAmmo(newAmmo);
                }
            }

            // 补弹音效（仅在玩家船上播放）
            if (ship == Global.getCombatEngine().getPlayerShip()) {
                // The sound depends only on the ship being the player's, not on whether any weapon
                // gained ammo.
                Global.getSoundPlayer().playSound("missile_weapon_reloaded", 1f, 1f, ship.getLocation(), ship.getVelocity());
            }
        }

        /**
         * 阻止CR随部署时间衰减
         */
        private void preventCRDecay(ShipAPI ship, float amount) {
            // 回退部署时间，抵消本帧计入CR衰减的时间
            float timeDeployed = ship.getTimeDeployedForCRReduction();

            float expectedCompensation = amount;

            // Subtracts this frame's length from the deployed time, so in-range frames add nothing
            // to the time that counts toward CR loss; for example, 120 s with a 0.016 s frame
            // becomes 119.984.
            ship.setTimeDeployed(timeDeployed - expectedCompensation);

            // 确保不会变成负数
            if (ship.getTimeDeployedForCRReduction() < 0) {
                // Clamped at zero, so a ship that has just deployed cannot bank negative time.
                ship.setTimeDeployed(0f);
            }
        }
    }
}
