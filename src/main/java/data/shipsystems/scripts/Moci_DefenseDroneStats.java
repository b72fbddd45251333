/*
 * Raises a ship's sight radius, its flat electronic warfare strength and its autofire aim accuracy
 * while the system is on, each scaled by effectLevel. When the affected ship is the player's ship,
 * it also shows a HUD status line. unapply removes all three modifiers using the same id that
 * apply used.
 */
package data.shipsystems.scripts;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.impl.combat.BaseShipSystemScript;

/**
 * 防御无人机：提升战场视野与电子战强度
 */
public class Moci_DefenseDroneStats extends BaseShipSystemScript {

    // 数值配置
    public static final float SENSOR_RANGE_PERCENT = 5.0f; // 战场视野百分比加成
    /**
     * The same scaled value feeds both the electronic warfare stat and the autofire accuracy stat.
     */
    public static final float EWAR_STRENGTH = 0.25f;         // 电子战强度固定加成

    // 状态显示
    private static final String STATUS_ICON = "graphics/icons/hullsys/drone_sensor.png";
    private static final String STATUS_NAME = "守卫无人机";

    private static final String STATUS_DESC_FORMAT =
            "战场视野+ %s | 电子战强度+ %s";

    @Override
    public void apply(MutableShipStatsAPI stats, String id, State state, float effectLevel) {
        // At effectLevel 1 this gives 5 percent sight radius and 0.25 flat, and at 0.5 it gives
        // 2.5 and 0.125.
        float sensorRange = SENSOR_RANGE_PERCENT * effectLevel;
        float ecm = EWAR_STRENGTH * effectLevel;

        // --- 战场视野 ---
        stats.getSightRadiusMod().modifyPercent(id, sensorRange);

        // --- 远程电子战强度 ---
        stats.getDynamic().getMod("electronic_warfare_flat").modifyFlat(id, ecm);

        // --- 自动炮管射击准度 ---
        stats.getAutofireAimAccuracy().modifyFlat(id, ecm);

        // --- HUD / 图标反馈 ---
        ShipAPI ship = null;
        boolean player = false;
        CombatEngineAPI engine = Global.getCombatEngine();

        // Only a ShipAPI entity can be compared to the player ship, so for any other entity no
        // status is shown.
        if (stats.getEntity() instanceof ShipAPI) {
            ship = (ShipAPI) stats.getEntity();
            player = (ship == Global.getCombatEngine().getPlayerShip());
        }

        if (player) {
            String desc;
            try {
                // Each value is cut toward zero before "%" is added, so a sensorRange of 5.0 shows
                // as "5%".
                desc = String.format(STATUS_DESC_FORMAT,
                        (int) sensorRange + "%",
                        (int) ecm + "%"
                );
            } catch (Exception e) {
                // If formatting throws, a fixed text is shown so that the status still appears.
                desc = "状态激活中";
            }

            // 维护状态显示
            engine.maintainStatusForPlayerShip("Moci_DefenseDroneStats",
                    STATUS_ICON,
                    STATUS_NAME,
                    desc,
                    false);
        }
    }

    @Override
    public void unapply(MutableShipStatsAPI stats, String id) {
        // 还原所有加成
        stats.getSightRadiusMod().unmodify(id);
        // Every modifier is keyed by the id given to apply, so unmodify with that id removes
        // exactly what apply added.
        stats.getDynamic().getMod("electronic_warfare_flat").unmodify(id);
        stats.getAutofireAimAccuracy().unmodify(id);
    }

}
