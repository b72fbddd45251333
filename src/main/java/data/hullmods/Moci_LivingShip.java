/*
 * Gives a ship a hull mod that halves the dynamic "dmod_effect_mult" stat and raises sensor
 * profile by 500 percent before the ship is built. During unpaused combat, each frame it first
 * regenerates hull, then forces the ship's AI personality to reckless. A status line appears for
 * the player ship while repair happens. The tooltip and description parameters format the same
 * constants, so changing a constant changes both the effect and its text.
 */
package data.hullmods;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAIConfig;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.impl.campaign.ids.Personalities;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;
import java.util.Random;

public class Moci_LivingShip extends BaseHullMod {

    // 配置常量
    private static final float DMOD_EFFECT_REDUCTION = 0.5f;
    private static final float HULL_REPAIR_RATE = 0.1f;  // 每秒0.1%最大生命值（用于显示）
    private static final float SENSOR_PROFILE_INCREASE = 500f;  // 500%应用在感知档案上

    // 数据键
    private static final String REPAIR_STATUS_KEY = "moci_living_ship_repair";
    private static final String ORIGINAL_PERSONALITY_KEY = "moci_living_ship_original_personality";
    private static final Color PARTICLE_COLOR = new Color(120, 255, 120, 180);
    private static final Random rand = new Random();
    private static final float PARTICLE_RADIUS = 40f;
    private static final int MAX_PARTICLES = 10;

    @Override
    public void applyEffectsBeforeShipCreation(ShipAPI.HullSize hullSize, MutableShipStatsAPI stats, String id) {
        // D插负面效果减免50%
        stats.getDynamic().getMod("dmod_effect_mult").modifyMult(id, DMOD_EFFECT_REDUCTION);
        // 生物能量辐射使感知档案增加500%
        stats.getSensorProfile().modifyPercent(id, SENSOR_PROFILE_INCREASE);
    }

    @Override
    public void advanceInCombat(ShipAPI ship, float amount) {
        // Paused, missing, dead or hulked ships get neither regeneration nor the AI change.
        if (Global.getCombatEngine().isPaused() || ship == null || !ship.isAlive() || ship.isHulk()) return;

        // 应用生物再生
        boolean isRepairing = applyHullRegeneration(ship, amount);

        // 应用生物神经网络效果
        applyBioNeuralNetwork(ship);

        // The status appears only on frames where hull was actually restored, and only for the
        // player's ship.
        if (isRepairing && ship == Global.getCombatEngine().getPlayerShip()) {
            Global.getCombatEngine().maintainStatusForPlayerShip(
                    REPAIR_STATUS_KEY, "graphics/icons/hullsys/phase_cloak.png",
                    "活体舰船", "生物再生系统正在修复结构", false);
        }
    }

    /**
     * 应用生物再生效果
     * @return 是否正在修复
     */
    private boolean applyHullRegeneration(ShipAPI ship, float amount) {
        if (ship.getHitpoints() < ship.getMaxHitpoints()) {
            // Restores 0.1% of max hull per second, scaled by frame time; with 10000 max hull and
            // a 0.016 s frame that is 0.16 hull, or 10 per second.
            float hullRepairAmount = ship.getMaxHitpoints() * 0.001f * amount;
            // Clamping keeps hull from passing its maximum on the last partial frame.
            ship.setHitpoints(Math.min(ship.getHitpoints() + hullRepairAmount, ship.getMaxHitpoints()));
            return true;
        }
        return false;
    }

    /**
     * 应用生物神经网络效果
     */
    private void applyBioNeuralNetwork(ShipAPI ship) {
        // 改变AI行为模式（仅当舰船有AI时）
        ShipAIConfig config = ship.getShipAI() != null ? ship.getShipAI().getConfig() : null;
        if (config != null) {
            // 存储原始兵种好战性质
            if (!ship.getCustomData().containsKey(ORIGINAL_PERSONALITY_KEY)) {
                ship.setCustomData(ORIGINAL_PERSONALITY_KEY, config.personalityOverride);
            }
            // 设置为无畏的好战性质
            config.personalityOverride = Personalities.RECKLESS;
        }
    }


    @Override
    public boolean shouldAddDescriptionToTooltip(ShipAPI.HullSize hullSize, ShipAPI ship, boolean isForModSpec) {
        // The default description is suppressed because the post-description section supplies the
        // full text.
        return false;
    }

    @Override
    public void addPostDescriptionSection(TooltipMakerAPI tooltip, ShipAPI.HullSize hullSize, ShipAPI ship, float width, boolean isForModSpec) {
        float pad = 3f;
        Color h = Misc.getHighlightColor();
        Color bad = Misc.getNegativeHighlightColor();
        tooltip.addPara("这个 %s 实际上是 %s ", pad, new Color[]{h, bad}, "'舰船'", "活的！" );
        // HULL_REPAIR_RATE is already a percent, so 0.1 prints as "0.1%", matching the 0.001
        // factor used for regeneration.
        tooltip.addPara("舰船的结构会以 %s /秒的速率自动修复。", pad, h, String.format("%.1f%%", HULL_REPAIR_RATE));
        tooltip.addPara("减少D插负面效果 %s 。", pad, h, String.format("%.0f%%", DMOD_EFFECT_REDUCTION * 100));
        tooltip.addPara("战斗中会表现的更加有 %s 。", pad, h, "攻击性");
        tooltip.addPara("但是，生物能量辐射会让它的被侦测范围增加 %s 。", pad, bad, String.format("%.0f%%", SENSOR_PROFILE_INCREASE));

    }

    @Override
    public String getDescriptionParam(int index, ShipAPI.HullSize hullSize) {
        switch (index) {
            // Indices 0 to 2 map to repair rate, D-mod reduction and sensor increase; any other
            // index yields null.
            case 0: return String.format("%.1f%%", HULL_REPAIR_RATE);
            case 1: return String.format("%.0f%%", DMOD_EFFECT_REDUCTION * 100);
            case 2: return String.format("%.0f%%", SENSOR_PROFILE_INCREASE);
            default: return null;
        }
    }

    @Override
    public boolean isApplicableToShip(ShipAPI ship) {
        return ship != null;
    }
}
