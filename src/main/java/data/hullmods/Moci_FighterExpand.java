/*
 * Hullmod for ships with fighter bays. It doubles each wing's fighter count, multiplies the
 * replacement-rate decrease stat by 1.5, and halves the carrier's fighter wing range. After ship
 * creation it attaches one MociDeckListener. Every 0.1 s of unpaused combat, that listener tops up
 * each bay's extra deployments to twice the wing size and applies the range multiplier once live
 * wing members exist.
 */
package data.hullmods;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.FighterLaunchBayAPI;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipAPI.HullSize;
import com.fs.starfarer.api.combat.listeners.AdvanceableListener;
import com.fs.starfarer.api.ui.Alignment;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.IntervalUtil;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class Moci_FighterExpand extends BaseHullMod {
    private static final String MOD_ID = "moci_fighterexpand";
    
    // 范围缩短50%
    private static final float RANGE_MULTIPLIER = 0.5f;
    
    // 补充率下降倍率
    private static final float REPLACEMENT_RATE_MULT = 1.5f;
    /**
     * Per-bay fighter limit is the wing's base size times this; a wing of 3 allows 6.
     */
    private static final int FIGHTER_COUNT_MULTIPLIER = 2; // 基础数量的200%
    /**
     * Long enough that extra deployments do not expire within a battle.
     */
    private static final float EXTRA_DURATION = 999999f; // 无限时长
    
    // 检查间隔（秒）
    private static final float UPDATE_INTERVAL = 0.1f;

    @Override
    public String getDescriptionParam(int index, HullSize hullSize) {
        // Each index fills the matching placeholder of the description text in order.
        if (index == 0) return "翻倍";
        if (index == 1) return "50%";
        if (index == 2) return "50%";
        if (index == 3) return "后备部署";
        return null;
    }
    
    @Override
    public void applyEffectsAfterShipCreation(ShipAPI ship, String id) {
        // The class check keeps one listener per ship if this method runs again.
        if (!ship.hasListenerOfClass(MociDeckListener.class)) {
            ship.addListener(new MociDeckListener(ship));
        }
    }
    
    @Override
    public void applyEffectsBeforeShipCreation(HullSize hullSize, MutableShipStatsAPI stats, String id) {
        // 调整补充率下降倍率
        stats.getDynamic().getStat("replacement_rate_decrease_mult").modifyMult(id, REPLACEMENT_RATE_MULT);
    }
    
    @Override
    public boolean isApplicableToShip(ShipAPI ship) {
        // Uses the modified bay count, so bays granted by other effects also qualify.
        int bays = (int) ship.getMutableStats().getNumFighterBays().getModifiedValue();
        return bays > 0;
    }
    
    @Override
    public String getUnapplicableReason(ShipAPI ship) {
        return "舰船没有飞行甲板";
    }
    
    @Override
    public void addPostDescriptionSection(TooltipMakerAPI tooltip, HullSize hullSize, ShipAPI ship, float width, boolean isForModSpec) {
        float pad = 10f;
        float opad = 10f;
        Color highlight = Misc.getHighlightColor();
        
        tooltip.addSectionHeading("注意", 
            new Color(255, 150, 150, 255), 
            new Color(200, 0, 0, 150), 
            Alignment.MID, opad);
        
        tooltip.addPara("装载该船插会导致战术系统为 %s 的舰船的战术系统无效", 
            pad, highlight, "后备部署");
    }

    public static class MociDeckListener implements AdvanceableListener {
        private final ShipAPI ship;
        /**
         * Per bay, records whether the one-time fast replacements were granted; entries are keyed
         * by the bay object.
         */
        private final Map<FighterLaunchBayAPI, Boolean> bayInitStatus = new HashMap<>();
        // 记录已经修改过范围的战机，避免重复修改
        private final Set<ShipAPI> modifiedFighters = new HashSet<>();
        private final IntervalUtil interval = new IntervalUtil(UPDATE_INTERVAL, UPDATE_INTERVAL);

        public MociDeckListener(ShipAPI ship) {
            this.ship = ship;
        }

        @Override
        public void advance(float amount) {
            // 暂停游戏时不更新
            if (Global.getCombatEngine().isPaused()) return;
            
            interval.advance(amount);
            if (!interval.intervalElapsed()) return;
            
            // 清理已死亡或不存在的战机记录
            cleanupDestroyedFighters();
            
            for (FighterLaunchBayAPI bay : ship.getLaunchBaysCopy()) {
                if (bay.getWing() == null) continue;

                // 初始化检查
                if (!bayInitStatus.containsKey(bay)) {
                    bayInitStatus.put(bay, false);
                }

                // Recomputed every tick. For example, base 3 with 2 deployed gives a limit of 6
                // and 4 extra deployments. Once 6 are out, the extra count drops to 0.
                int baseCount = bay.getWing().getSpec().getNumFighters();
                int deployed = bay.getWing().getWingMembers().size();
                int maxTotal = baseCount * FIGHTER_COUNT_MULTIPLIER;
                int actualAdd = maxTotal - deployed;

                // 增加最大部署数
                bay.setExtraDeployments(Math.max(actualAdd, 0));
                bay.setExtraDeploymentLimit(maxTotal);
                bay.setExtraDuration(EXTRA_DURATION);

                // 首次初始化标记
                if (actualAdd > 0 && !bayInitStatus.get(bay)) {
                    bay.setFastReplacements(actualAdd);
                    bayInitStatus.put(bay, true);
                }
                
                // 修改战机的作战范围
                for (ShipAPI fighter : bay.getWing().getWingMembers()) {
                    if (!fighter.isHulk() && 
                        !modifiedFighters.contains(fighter) && 
                        fighter.getWing() != null && 
                        fighter.getOriginalOwner() != -1 && 
                        fighter.isAlive() && 
                        !fighter.isShuttlePod()) {
                        
                        // 修改范围属性（使用MOD_ID作为组件ID）
                        ship.getMutableStats().getFighterWingRange().modifyMult(MOD_ID, RANGE_MULTIPLIER);
                        modifiedFighters.add(fighter);
                    }
                }
            }
        }
        
        // 清理已死亡或不存在的战机记录
        private void cleanupDestroyedFighters() {
            Iterator<ShipAPI> iterator = modifiedFighters.iterator();
            while (iterator.hasNext()) {
                ShipAPI fighter = iterator.next();
                try {
                    // 检查战机是否已死亡或不再是有效的僚机
                    if (fighter == null || 
                        !fighter.isAlive() || 
                        fighter.isHulk() || 
                        fighter.getWing() == null) {
                        iterator.remove();
                    }
                } catch (Exception e) {
                    // 如果访问属性时出现异常，说明战机可能已被移除
                    iterator.remove();
                }
            }
        }
    }
}
