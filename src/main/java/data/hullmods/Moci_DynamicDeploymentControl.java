/*
 * Static operator commands that change the dynamic deployment settings, keep
 * Moci_DeploymentCalculationCache in step with them, and report on or smoke-test the system
 * through the logger. Turning the system on or off and a full reset clear the cache after changing
 * config, so multipliers computed under the old setting are not served. The debug toggles only
 * flip logging flags and leave the cache alone. test runs a short chain of checks and logs a pass
 * only if all of them succeed.
 */
package data.hullmods;

import com.fs.starfarer.api.Global;

/**
 * 动态部署点系统控制工具
 * 提供开发时的快速开关和测试功能
 */
public class Moci_DynamicDeploymentControl {
    
    /**
     * 快速启用动态部署点系统
     */
    public static void enable() {
        // The setter logs its own notice, so enabling writes two similar messages.
        Moci_DynamicDeploymentConfig.setDynamicDeployment(true);
        Moci_DeploymentCalculationCache.clearAllCache(); // 清理缓存以应用新配置
        Global.getLogger(Moci_DynamicDeploymentControl.class).info("动态部署点系统已启用");
    }
    
    /**
     * 快速禁用动态部署点系统（回退到固定1.5倍惩罚）
     */
    public static void disable() {
        Moci_DynamicDeploymentConfig.setDynamicDeployment(false);
        Moci_DeploymentCalculationCache.clearAllCache(); // 清理缓存以应用新配置
        Global.getLogger(Moci_DynamicDeploymentControl.class).info("动态部署点系统已禁用，将使用固定1.5倍惩罚");
    }
    
    /**
     * 显示当前系统状态
     */
    public static void status() {
        // The status report only reads the enable flag and the cache statistics, which are logged
        // through their toString form; nothing is changed.
        boolean enabled = Moci_DynamicDeploymentConfig.isDynamicDeploymentEnabled();
        Global.getLogger(Moci_DynamicDeploymentControl.class).info("动态部署点系统状态: " + (enabled ? "启用" : "禁用"));
        
        if (enabled) {
            Global.getLogger(Moci_DynamicDeploymentControl.class).info("系统将根据僚机配置动态计算部署点消耗");
        } else {
            Global.getLogger(Moci_DynamicDeploymentControl.class).info("系统将始终使用固定的1.5倍部署点惩罚");
        }
        
        // 显示缓存统计
        Moci_DeploymentCalculationCache.CacheStatistics stats = Moci_DeploymentCalculationCache.getStatistics();
        Global.getLogger(Moci_DynamicDeploymentControl.class).info("缓存统计: " + stats.toString());
    }
    
    /**
     * 重置系统到默认状态
     */
    public static void reset() {
        // Unlike disable, a reset also zeroes the cache statistics and restores the logging,
        // monitoring and validation switches, not just the enable flag.
        Moci_DynamicDeploymentConfig.resetToDefaults();
        Moci_DeploymentCalculationCache.clearAllCache();
        Moci_DeploymentCalculationCache.resetStatistics();
        Global.getLogger(Moci_DynamicDeploymentControl.class).info("动态部署点系统已重置为默认状态");
    }
    
    /**
     * 启用调试模式
     */
    public static void enableDebug() {
        // Each setter logs its own enable notice, so this writes three lines; the cache is not
        // cleared because only logging changes.
        Moci_DynamicDeploymentConfig.setDetailedLogging(true);
        Moci_DynamicDeploymentConfig.setPerformanceMonitoring(true);
        Global.getLogger(Moci_DynamicDeploymentControl.class).info("动态部署点系统调试模式已启用");
    }
    
    /**
     * 禁用调试模式
     */
    public static void disableDebug() {
        Moci_DynamicDeploymentConfig.setDetailedLogging(false);
        Moci_DynamicDeploymentConfig.setPerformanceMonitoring(false);
        Global.getLogger(Moci_DynamicDeploymentControl.class).info("动态部署点系统调试模式已禁用");
    }
    
    /**
     * 测试基础功能
     */
    public static void test() {
        Global.getLogger(Moci_DynamicDeploymentControl.class).info("开始运行动态部署点系统测试...");
        
        // An Exception thrown by the checks is caught and logged, so test does not pass it on to
        // its caller.
        try {
            // 基础功能测试
            testBasicFunctionality();
            
        } catch (Exception e) {
            Global.getLogger(Moci_DynamicDeploymentControl.class).error("测试运行失败: " + e.getMessage(), e);
        }
    }
    
    /**
     * 测试基础功能
     */
    private static void testBasicFunctionality() {
        Global.getLogger(Moci_DynamicDeploymentControl.class).info("执行基础功能测试...");
        
        // 测试配置系统
        float minContribution = Moci_DynamicDeploymentConfig.getMinWingmanContribution();
        // Each check returns early on failure, so later checks are skipped and the success lines
        // appear only after all three pass.
        if (minContribution <= 0) {
            Global.getLogger(Moci_DynamicDeploymentControl.class).error("配置系统测试失败: 最小贡献系数无效");
            return;
        }
        
        // 测试计算系统（使用null参数测试回退结果）
        float result = Moci_DynamicDeploymentCalculator.calculateDeploymentMultiplier(null);
        // A null ship hits the calculator's first guard and returns the fallback 1.5, which lies
        // in isValidMultiplier's inclusive 1–10 range; no hull data or cache entry is involved.
        if (!Moci_DynamicDeploymentConfig.isValidMultiplier(result)) {
            Global.getLogger(Moci_DynamicDeploymentControl.class).error("计算系统测试失败: 计算结果无效");
            return;
        }
        
        // 测试缓存系统
        Moci_DeploymentCalculationCache.CacheStatistics stats = Moci_DeploymentCalculationCache.getStatistics();
        // This only checks that a statistics object comes back; its counts are not inspected.
        if (stats == null) {
            Global.getLogger(Moci_DynamicDeploymentControl.class).error("缓存系统测试失败: 无法获取统计信息");
            return;
        }
        
        Global.getLogger(Moci_DynamicDeploymentControl.class).info("✓ 基础功能测试通过");
        Global.getLogger(Moci_DynamicDeploymentControl.class).info("  - 配置系统: 正常");
        Global.getLogger(Moci_DynamicDeploymentControl.class).info("  - 计算系统: 正常");
        Global.getLogger(Moci_DynamicDeploymentControl.class).info("  - 缓存系统: 正常");
    }
}
