/*
 * Holds the fixed tuning numbers of the deployment-point calculation and four process-wide
 * switches, which the calculator and the control class read through static getters and change
 * through setters. The numeric values are compile-time constants behind getter wrappers. The
 * switches are plain static fields, so a change applies to every later call until another setter
 * or resetToDefaults changes it. The logging, monitoring and system setters log a notice when
 * enabling, and setDynamicDeployment also logs when disabling. Range checks for contributions,
 * multipliers and DP values are provided as standalone predicates.
 */
package data.hullmods;

import com.fs.starfarer.api.Global;

/**
 * 动态部署点系统配置类
 * 管理动态部署点系统的所有参数和配置选项
 */
public class Moci_DynamicDeploymentConfig {
    
    // ==================== 基础参数 ====================
    
    /**
     * 僚机最小贡献系数（僚机DP = 母舰DP的75%时）
     */
    public static final float MIN_WINGMAN_CONTRIBUTION = 0.375f;
    
    /**
     * 僚机最大贡献系数（单个僚机）
     */
    public static final float MAX_WINGMAN_CONTRIBUTION = 0.5f;
    
    /**
     * 最小总惩罚倍数
     */
    public static final float MIN_TOTAL_MULTIPLIER = 1.5f;
    
    /**
     * 回退到固定惩罚倍数（当无法获取部署点信息时）
     */
    public static final float FALLBACK_MULTIPLIER = 1.5f;
    
    /**
     * 默认僚机部署点
     */
    public static final int DEFAULT_WINGMAN_DP = 10;
    
    /**
     * 默认母舰基础部署点
     */
    public static final int DEFAULT_MOTHERSHIP_DP = 20;
    
    /**
     * 最大合理部署点值（用于数据验证）
     */
    public static final int MAX_REASONABLE_DP = 1000;
    
    /**
     * 是否启用详细日志（用于调试）
     */
    private static boolean enableDetailedLogging = false;
    
    /**
     * 是否启用性能监控
     */
    private static boolean enablePerformanceMonitoring = false;
    
    /**
     * 是否启用数据验证
     */
    private static boolean enableDataValidation = true;
    
    /**
     * 是否启用动态部署点系统
     */
    private static boolean enableDynamicDeployment = true;
    
    // ==================== Getter方法 ====================
    
    public static float getMinWingmanContribution() {
        // The calculator clamps each wingman's contribution between this minimum and the maximum
        // below. Since contribution = ratio·0.5, these bounds correspond to DP ratios of 0.75 and
        // 1.0.
        return MIN_WINGMAN_CONTRIBUTION;
    }
    
    public static float getMaxWingmanContribution() {
        return MAX_WINGMAN_CONTRIBUTION;
    }
    
    /**
     * This is the floor for the final 1 + sum multiplier. It equals the fallback value, so a ship
     * whose wingmen add little ends at the same 1.5 as a ship with none.
     */
    public static float getMinTotalMultiplier() {
        return MIN_TOTAL_MULTIPLIER;
    }
    
    public static float getFallbackMultiplier() {
        return FALLBACK_MULTIPLIER;
    }
    
    public static int getDefaultWingmanDP() {
        return DEFAULT_WINGMAN_DP;
    }
    
    public static int getDefaultMothershipDP() {
        return DEFAULT_MOTHERSHIP_DP;
    }
    
    public static int getMaxReasonableDP() {
        return MAX_REASONABLE_DP;
    }
    
    public static boolean isDetailedLoggingEnabled() {
        return enableDetailedLogging;
    }
    
    public static void setDetailedLogging(boolean enabled) {
        // Only enabling is announced; disabling logs nothing.
        enableDetailedLogging = enabled;
        if (enabled) {
            Global.getLogger(Moci_DynamicDeploymentConfig.class).info("动态部署点详细日志已启用");
        }
    }
    
    public static boolean isPerformanceMonitoringEnabled() {
        return enablePerformanceMonitoring;
    }
    
    public static void setPerformanceMonitoring(boolean enabled) {
        enablePerformanceMonitoring = enabled;
        if (enabled) {
            Global.getLogger(Moci_DynamicDeploymentConfig.class).info("动态部署点性能监控已启用");
        }
    }
    
    public static boolean isDataValidationEnabled() {
        return enableDataValidation;
    }
    
    public static void setDataValidation(boolean enabled) {
        enableDataValidation = enabled;
    }
    
    /**
     * The calculator checks this before its cache lookup, so turning it off returns the fallback
     * without touching cached values.
     */
    public static boolean isDynamicDeploymentEnabled() {
        return enableDynamicDeployment;
    }
    
    public static void setDynamicDeployment(boolean enabled) {
        enableDynamicDeployment = enabled;
        if (enabled) {
            Global.getLogger(Moci_DynamicDeploymentConfig.class).info("动态部署点系统已启用");
        } else {
            Global.getLogger(Moci_DynamicDeploymentConfig.class).info("动态部署点系统已禁用，将使用固定1.5倍惩罚");
        }
    }
    
    // ==================== 配置验证方法 ====================
    
    /**
     * 验证僚机贡献系数是否在有效范围内
     * @param contribution 贡献系数
     * @return 是否有效
     */
    public static boolean isValidWingmanContribution(float contribution) {
        // Both bounds are inclusive, so 0 and 1 are both valid.
        return contribution >= 0f && contribution <= 1f;
    }
    
    /**
     * 验证惩罚倍数是否合理
     * @param multiplier 惩罚倍数
     * @return 是否合理
     */
    public static boolean isValidMultiplier(float multiplier) {
        // The range 1 to 10 is inclusive; the control class's self-test applies it to the fallback
        // result, and 1.5 passes.
        return multiplier >= 1f && multiplier <= 10f;
    }
    
    /**
     * 验证部署点值是否合理
     * @param deploymentPoints 部署点值
     * @return 是否合理
     */
    public static boolean isValidDeploymentPoints(int deploymentPoints) {
        // Zero and negatives fail, as does anything above MAX_REASONABLE_DP (1000); 1000 itself
        // passes.
        return deploymentPoints > 0 && deploymentPoints <= MAX_REASONABLE_DP;
    }
    
    // ==================== 配置管理方法 ====================
    
    /**
     * 从LunaLib加载配置（预留方法）
     */
    public static void loadFromLunaLib() {
    }
    
    /**
     * 保存配置到LunaLib（预留方法）
     */
    public static void saveToLunaLib() {
    }
    
    /**
     * 重置所有配置到默认值
     */
    public static void resetToDefaults() {
        // These assignments must match the field initializers above for a reset to equal a fresh
        // start; the final numeric constants are unaffected.
        enableDetailedLogging = false;
        enablePerformanceMonitoring = false;
        enableDataValidation = true;
        enableDynamicDeployment = true;
        
        Global.getLogger(Moci_DynamicDeploymentConfig.class).info("动态部署点配置已重置为默认值");
    }
    
    /**
     * 获取配置摘要（用于调试）
     * @return 配置摘要字符串
     */
    public static String getConfigSummary() {
        // The summary lists the four numeric tuning values and the four switches; the default DP
        // values and the DP ceiling are not included.
        StringBuilder summary = new StringBuilder();
        summary.append("=== 动态部署点配置摘要 ===\n");
        summary.append("最小僚机贡献: ").append(MIN_WINGMAN_CONTRIBUTION).append("\n");
        summary.append("最大僚机贡献: ").append(MAX_WINGMAN_CONTRIBUTION).append("\n");
        summary.append("最小总惩罚: ").append(MIN_TOTAL_MULTIPLIER).append("\n");
        summary.append("回退惩罚: ").append(FALLBACK_MULTIPLIER).append("\n");
        summary.append("动态部署点: ").append(enableDynamicDeployment ? "启用" : "禁用").append("\n");
        summary.append("详细日志: ").append(enableDetailedLogging ? "启用" : "禁用").append("\n");
        summary.append("性能监控: ").append(enablePerformanceMonitoring ? "启用" : "禁用").append("\n");
        summary.append("数据验证: ").append(enableDataValidation ? "启用" : "禁用").append("\n");
        return summary.toString();
    }
}
