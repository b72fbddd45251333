/*
 * Supplies deployment-point (DP) figures to the dynamic deployment calculation. It provides
 * per-slot wingman DP from custom wingman records, default wingman DP expanded from SQUAD_CONFIGS,
 * and the mothership's base DP. Hull and variant DP are the hull spec's supplies-to-recover,
 * rounded to the nearest integer with a floor of 1. Moci_DynamicDeploymentConfig defaults cover
 * missing or failing lookups. Exceptions are logged and turned into null, empty or default results
 * instead of being rethrown, and getDebugInfo combines all three sources into a text dump.
 */
package data.hullmods;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipVariantAPI;

import java.util.ArrayList;
import java.util.List;

/**
 * 部署点信息提供器
 * 
 * 职责：
 * - 获取自定义僚机部署点（从Moci_CustomWingmanManager）
 * - 获取默认僚机部署点（从SQUAD_CONFIGS和变体配置）
 * - 获取舰船母舰部署点
 */
public class Moci_DeploymentInfoProvider {
    
    // =====================================================================
    // 配置方法
    // =====================================================================
    
    
    /**
     * 默认僚机部署点（非自定义配置时使用）
     */
    private static int getDefaultWingmanDP() {
        // Fills empty custom-squad slots and covers variant lookups that fail.
        return Moci_DynamicDeploymentConfig.getDefaultWingmanDP();
    }
    
    /**
     * 默认母舰部署点（当无法获取时使用）
     */
    private static int getDefaultMothershipDP() {
        // Used when the ship or its hull spec is missing, or when reading it throws.
        return Moci_DynamicDeploymentConfig.getDefaultMothershipDP();
    }
    
    // =====================================================================
    // 僚机部署点获取方法
    // =====================================================================
    
    /**
     * 获取自定义僚机的部署点列表
     * 从Moci_CustomWingmanManager获取
     * 
     * @param commanderId 军官ID
     * @return 自定义僚机部署点列表，如果没有返回null
     */
    public static List<Integer> getCustomWingmanDeploymentPoints(String commanderId) {
        // A missing id returns null, meaning "no custom configuration", unlike the default-wingman
        // lookup, which returns an empty list.
        if (commanderId == null || commanderId.isEmpty()) {
            return null;
        }
        
        try {
            // 首先检查编队大小
            List<Integer> deploymentPoints = new ArrayList<>();
            int squadSize = Moci_PilotManager.getSquadSize(commanderId);
            
            if (squadSize <= 0) {
                return null;
            }
            
            boolean hasCustomShips = false;
            
            // 遍历编队槽位，优先获取自定义僚机部署点
            for (int i = 0; i < squadSize; i++) {
                Moci_CustomWingmanManager.CustomWingmanShip customShip = 
                    Moci_CustomWingmanManager.getCustomWingmanShip(commanderId, i);
                
                if (customShip != null) {
                    deploymentPoints.add(customShip.deploymentPoints);
                    hasCustomShips = true;
                } else {
                    // 该槽位使用默认数据
                    deploymentPoints.add(getDefaultWingmanDP());
                }
            }
            
            // If no slot is custom, null is returned even though defaults were collected, so
            // callers can tell "no custom squad" from a real list.
            return hasCustomShips ? deploymentPoints : null;
            
        } catch (Exception e) {
            Global.getLogger(Moci_DeploymentInfoProvider.class).error(
                "获取自定义僚机部署点失败 [commanderId=" + commanderId + "]: " + e.getMessage(), e);
            return null;
        }
    }
    
    /**
     * 获取默认僚机的部署点列表
     * 从SQUAD_CONFIGS和变体配置获取
     * 
     * @param hullId 母舰船体ID
     * @return 默认僚机部署点列表，基于SQUAD_CONFIGS中的实际配置
     */
    public static List<Integer> getDefaultWingmanDeploymentPoints(String hullId) {
        if (hullId == null || hullId.isEmpty()) {
            // Gives an empty list rather than null, so callers can iterate without a check.
            return new ArrayList<>();
        }
        
        try {
            List<Integer> deploymentPoints = new ArrayList<>();
            
            // 从SQUAD_CONFIGS获取该舰船的默认编队配置
            List<Moci_CombatSquadOfficierManager.SquadMember> config = 
                Moci_CombatSquadOfficierManager.SQUAD_CONFIGS.get(hullId);
            
            if (config != null) {
                // 遍历配置中的所有变体，为每个实例获取部署点
                for (Moci_CombatSquadOfficierManager.SquadMember member : config) {
                    // A null member or one with no variant id is skipped and adds no entries.
                    if (member != null && member.variantId != null) {
                        // 从变体获取部署点
                        int dp = getDeploymentPointsFromVariant(member.variantId);
                        
                        // 根据count添加相应数量的部署点
                        for (int i = 0; i < member.count; i++) {
                            deploymentPoints.add(dp);
                        }
                    }
                }
            }
            
            return deploymentPoints;
            
        } catch (Exception e) {
            Global.getLogger(Moci_DeploymentInfoProvider.class).error(
                "获取默认僚机部署点失败 [hullId=" + hullId + "]: " + e.getMessage(), e);
            return new ArrayList<>();
        }
    }
    
    /**
     * 从变体获取部署点（使用船体补给需求）
     * 
     * @param variantId 变体ID
     * @return 部署点，最小为1
     */
    private static int getDeploymentPointsFromVariant(String variantId) {
        if (variantId == null || variantId.isEmpty()) {
            return getDefaultWingmanDP();
        }
        
        try {
            ShipVariantAPI variant = Global.getSettings().getVariant(variantId);
            // Rounding uses Math.round, so 12.5 becomes 13, and any value that rounds to 0 is
            // raised to 1.
            if (variant != null && variant.getHullSpec() != null) {
                // 直接使用船体补给需求
                float suppliesToRecover = variant.getHullSpec().getSuppliesToRecover();
                
                // 取整，最小为1
                return Math.max(1, Math.round(suppliesToRecover));
            }
        } catch (Exception e) {
            // Logged as a warning only; execution falls through to the default DP below.
            Global.getLogger(Moci_DeploymentInfoProvider.class).warn(
                "从变体获取部署点失败 [" + variantId + "]: " + e.getMessage());
        }
        
        return getDefaultWingmanDP();
    }
    
    // =====================================================================
    // 舰船母舰部署点获取方法
    // =====================================================================
    
    /**
     * 获取舰船的基础部署点（不应用惩罚）
     * 从船体的补给需求（supplies to recover）获取
     * 
     * @param ship 舰船
     * @return 基础部署点（无惩罚）
     */
    public static int getShipBaseDeploymentPoints(ShipAPI ship) {
        // A null ship or hull spec gets the configured default instead of a computed value.
        if (ship == null || ship.getHullSpec() == null) {
            return getDefaultMothershipDP();
        }
        
        // Uses the same rounding and floor of 1 as the variant lookup, so mothership and wingman
        // DP share a scale.
        try {
            // 直接使用船体补给需求 (Supplies to Recover)
            float suppliesToRecover = ship.getHullSpec().getSuppliesToRecover();
            
            // 返回补给需求值，最小1DP
            return Math.max(1, Math.round(suppliesToRecover));
            
        } catch (Exception e) {
            Global.getLogger(Moci_DeploymentInfoProvider.class).error(
                "获取舰船基础部署点失败 [ship=" + 
                (ship != null ? ship.getHullSpec().getHullId() : "null") + "]: " + 
                e.getMessage(), e);
            return getDefaultMothershipDP();
        }
    }
    
    // =====================================================================
    // 验证方法
    // =====================================================================
    
    /**
     * 验证部署点是否合理
     * 
     * @param deploymentPoints 部署点
     * @return 是否合理
     */
    public static boolean isValidDeploymentPoints(int deploymentPoints) {
        // Delegates the range rule entirely to the config class.
        return Moci_DynamicDeploymentConfig.isValidDeploymentPoints(deploymentPoints);
    }
    
    /**
     * 输出部署点信息用于调试
     */
    public static String getDebugInfo(ShipAPI ship) {
        if (ship == null) {
            return "Ship is null";
        }
        
        StringBuilder debug = new StringBuilder();
        debug.append("Ship: ").append(ship.getHullSpec().getHullId()).append("\n");
        debug.append("Base DP: ").append(getShipBaseDeploymentPoints(ship)).append("\n");
        
        
        // 检查自定义僚机
        if (ship.getCaptain() != null && !ship.getCaptain().isDefault()) {
            String commanderId = ship.getCaptain().getId();
            List<Integer> customDPs = getCustomWingmanDeploymentPoints(commanderId);
            if (customDPs != null) {
                debug.append("Custom Wingman DPs: ").append(customDPs).append("\n");
            }
        }
        
        // 默认僚机
        String hullId = ship.getHullSpec().getDParentHullId();
        if (hullId == null) {
            hullId = ship.getHullSpec().getHullId();
        }
        List<Integer> defaultDPs = getDefaultWingmanDeploymentPoints(hullId);
        // The list prints in its toString form, for example "[10, 10]", or "[]" when the hull has
        // no squad config.
        debug.append("Default Wingman DPs: ").append(defaultDPs).append("\n");
        
        return debug.toString();
    }
}
