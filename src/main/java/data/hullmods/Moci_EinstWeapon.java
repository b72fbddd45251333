/*
 * On every unpaused combat frame, a live ship with this hull mod regains hull and every damaged
 * armor cell at 1% of the maximum per second. It also emits white particles scaled by how much was
 * repaired and, when it is the player's ship, keeps a repair status shown. Before the ship is
 * created, it adds a flat bonus to the dynamic stat "individual_ship_recovery_mod".
 * getDescriptionParam fills description slots 0 and 1 from the two rate constants.
 */
package data.hullmods;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.ArmorGridAPI;
import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;
import java.util.Random;

import org.lwjgl.util.vector.Vector2f;

public class Moci_EinstWeapon extends BaseHullMod {
    
    // 修复率 - 每秒恢复1%最大值
    private static final float HULL_REPAIR_RATE = 1.0F; // 每秒1%最大舰体HP
    private static final float ARMOR_REPAIR_RATE = 1.0F; // 每秒1%单元格最大装甲
    
    // 状态键
    private static final String REPAIR_STATUS_KEY = "moci_einst_repair_status";
    
    // 视觉效果
    private static final Color PARTICLE_COLOR = new Color(255, 255, 255, 200); // 白色微粒
    /**
     * A single shared generator that sets particle placement, size, brightness, duration and
     * speed.
     */
    private static final Random rand = new Random();
    private static final float PARTICLE_RADIUS = 50F;
    private static final int MAX_PARTICLES = 15;
    
    @Override
    public void applyEffectsBeforeShipCreation(ShipAPI.HullSize hullSize, MutableShipStatsAPI stats, String id) {
        // 大幅提高舰船回收修正
        stats.getDynamic().getMod("individual_ship_recovery_mod").modifyFlat(id, 1000);
    }
    
    @Override
    public void advanceInCombat(ShipAPI ship, float amount) {
        // 暂停时不生效
        if (Global.getCombatEngine().isPaused()) {
            return;
        }
        
        // 仅对存活舰船生效
        if (ship == null || !ship.isAlive() || ship.isHulk()) {
            return;
        }
        
        // 完整的修复效果
        float hullRepairAmount = ship.getMaxHitpoints() * 0.01f * amount;
        
        // 装甲修复 - 由于装甲是分格的，需要对所有修复的单元格使用最大装甲值
        float armorRepairPerCell = ship.getArmorGrid().getMaxArmorInCell() * 0.01f * amount;
        
        // 修复进度跟踪（用于视觉效果）
        float repairLevel = 0f;
        boolean hullRepaired = false;
        boolean armorRepaired = false;
        
        // 修复舰体生命值
        if (ship.getHitpoints() < ship.getMaxHitpoints()) {
            // Clamped to the maximum so the overshoot on the last repairing frame is discarded.
            ship.setHitpoints(Math.min(ship.getHitpoints() + hullRepairAmount, ship.getMaxHitpoints()));
            repairLevel += 1.0f;
            hullRepaired = true;
        }
        
        // 修复装甲
        // 获取整个装甲网格并手动操作
        ArmorGridAPI armorGrid = ship.getArmorGrid();
        float[][] grid = armorGrid.getGrid();
        float maxArmorInCell = armorGrid.getMaxArmorInCell();
        
        for (int x = 0; x < grid.length; x++) {
            // Uses the length of the first column for every x, so the grid is treated as
            // rectangular.
            for (int y = 0; y < grid[0].length; y++) {
                if (grid[x][y] < maxArmorInCell) {
                    // 修复此单元格，至多到单元格最大值
                    float toRepair = Math.min(armorRepairPerCell, maxArmorInCell - grid[x][y]);
                    if (toRepair > 0) {
                        armorGrid.setArmorValue(x, y, grid[x][y] + toRepair);
                        armorRepaired = true;
                        // Hull adds 1.0 and each repaired cell adds 0.05 to the particle
                        // intensity; for example, hull plus 20 cells gives 2.0.
                        repairLevel += 0.05f; // 每个修复的单元格对视觉效果贡献更小
                    }
                }
            }
        }
        
        // 如果任何东西被修复，同步装甲状态
        if (armorRepaired || hullRepaired) {
            // The cells were written through setArmorValue, so this call makes the ship's state
            // follow the edited grid values.
            ship.syncWithArmorGridState();
            
            // 创建修复微粒
            repairLevel = Math.min(repairLevel, 4.0f); // 有效最大4.0（1.0用于生命值 + 3.0用于装甲）
            // A repair level of 2.0 yields 10 particles, and any level from 3.0 up gives 15, the
            // MAX_PARTICLES cap.
            int particleCount = Math.min((int)(repairLevel * 5), MAX_PARTICLES); // 每单位修复等级5个粒子
            
            if (particleCount > 0) {
                for (int i = 0; i < particleCount; i++) {
                    // 在修复区域内随机位置
                    float angle = rand.nextFloat() * 360f;
                    float distance = rand.nextFloat() * PARTICLE_RADIUS;
                    Vector2f offset = Misc.getUnitVectorAtDegreeAngle(angle);
                    offset.scale(distance);
                    
                    // The location is copied so that adding the offset does not move the ship's
                    // own position vector.
                    Vector2f particleLoc = new Vector2f(ship.getLocation());
                    Vector2f.add(particleLoc, offset, particleLoc);
                    
                    // 粒子属性
                    float particleSize = 2f + repairLevel * (0.5f + rand.nextFloat() * 0.5f);
                    float particleBrightness = 0.5f + repairLevel / 8f + rand.nextFloat() * 0.2f;
                    float particleDuration = 0.2f + repairLevel / 10f + rand.nextFloat() * 0.3f;
                    
                    // 随机向外移动
                    Vector2f particleVel = Misc.getUnitVectorAtDegreeAngle(rand.nextFloat() * 360f);
                    // Speed is a random 0–30 plus 10 per unit of repair level, so heavier repair
                    // sprays particles faster.
                    particleVel.scale(rand.nextFloat() * 30f + 10f * repairLevel); // 根据修复水平移动更快
                    
                    Global.getCombatEngine().addSmoothParticle(
                        particleLoc, particleVel, particleSize, particleBrightness, particleDuration, PARTICLE_COLOR);
                }
            }
            
            // 显示状态更新
            if (ship == Global.getCombatEngine().getPlayerShip()) {
                Global.getCombatEngine().maintainStatusForPlayerShip(
                    REPAIR_STATUS_KEY,
                    "graphics/icons/hullsys/repair_drone.png",
                    "原生种兵器", "正在修复结构和装甲", false);
            }
        }
    }
    
    @Override
    public String getDescriptionParam(int index, ShipAPI.HullSize hullSize) {
        if (index == 0) {
            return String.format("%.1f%%", HULL_REPAIR_RATE);
        }
        if (index == 1) {
            return String.format("%.1f%%", ARMOR_REPAIR_RATE);
        }
        // Any index other than 0 or 1 returns null.
        return null;
    }
    
    @Override
    public boolean isApplicableToShip(ShipAPI ship) {
        // Accepts any non-null ship, with no hull-size or conflicting-mod checks.
        return ship != null;
    }
}
