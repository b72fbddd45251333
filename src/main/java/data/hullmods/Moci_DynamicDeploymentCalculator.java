/*
 * Turns a mothership's own deployment points and a list of wingman deployment points into a
 * deployment-point penalty multiplier. calculateDeploymentMultiplier is the entry point. It
 * returns the fallback value for a null ship or when the system is switched off, and serves a
 * cached multiplier when one exists. Otherwise it runs the internal calculation, builds a
 * CalculationDetails record and hands both to Moci_DeploymentCalculationCache. Wingman values come
 * from the captain's custom list when present, else from the hull's default list. Each wingman
 * contributes half of its DP divided by the mothership's DP, clamped to configured bounds, and one
 * plus the sum is raised to a configured floor.
 */
package data.hullmods;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.combat.ShipAPI;

import java.util.ArrayList;
import java.util.List;

/**
 * 动态部署点计算器
 * 负责计算僚机对母舰部署点的贡献，并计算最终的部署点惩罚倍数
 */
public class Moci_DynamicDeploymentCalculator {
    
    // ==================== 配置常量 ====================
    
    /**
     * 僚机最小贡献系数
     */
    private static float getMinWingmanContribution() {
        // Like the three wrappers below, this reads the config on every call instead of keeping
        // its own copy.
        return Moci_DynamicDeploymentConfig.getMinWingmanContribution();
    }
    
    /**
     * 僚机最大贡献系数
     */
    private static float getMaxWingmanContribution() {
        return Moci_DynamicDeploymentConfig.getMaxWingmanContribution();
    }
    
    /**
     * 最小总惩罚倍数
     */
    private static float getMinTotalMultiplier() {
        return Moci_DynamicDeploymentConfig.getMinTotalMultiplier();
    }
    
    /**
     * 回退到固定惩罚倍数
     */
    private static float getFallbackMultiplier() {
        return Moci_DynamicDeploymentConfig.getFallbackMultiplier();
    }
    
    // ==================== 主要计算方法 ====================
    
    /**
     * 计算指定母舰的最终部署点惩罚倍数
     * @param ship 母舰实例
     * @return 部署点惩罚倍数
     */
    public static float calculateDeploymentMultiplier(ShipAPI ship) {
        // A null ship returns the fallback before the cache is consulted, so null never reaches
        // the cache.
        if (ship == null) {
            return getFallbackMultiplier();
        }
        
        // 检查基本配置开关
        if (!Moci_DynamicDeploymentConfig.isDynamicDeploymentEnabled()) {
            // The enabled check runs ahead of the cache lookup, so turning the system off takes
            // effect at once even while cached multipliers remain stored.
            return getFallbackMultiplier();
        }
        
        // 检查缓存
        Float cachedResult = Moci_DeploymentCalculationCache.getCachedMultiplier(ship);
        // Any non-null cached value is returned as is; the calculation below runs only on a miss.
        if (cachedResult != null) {
            return cachedResult;
        }
        
        // On a miss the multiplier is computed first, the details second, and then both are stored
        // together. Any exception in this block, including one from the providers, ends in the
        // fallback value instead of propagating.
        try {
            // 计时起点
            long startTime = System.nanoTime();
            
            // 执行计算
            float result = calculateDeploymentMultiplierInternal(ship);
            
            // 获取计算详情用于缓存
            CalculationDetails details = getCalculationDetails(ship);
            
            // 缓存结果和详情
            Moci_DeploymentCalculationCache.cacheResult(ship, result, details);
            
            // 性能监控
            if (Moci_DynamicDeploymentConfig.isPerformanceMonitoringEnabled()) {
                // The measured span covers the calculation, the details lookup and the cache
                // write, not only the arithmetic; dividing nanoseconds by 1000.0 gives
                // microseconds.
                long duration = System.nanoTime() - startTime;
                Global.getLogger(Moci_DynamicDeploymentCalculator.class).info(
                    String.format("动态部署点计算耗时: %.2f微秒", duration / 1000.0));
            }
            
            // 详细日志
            if (Moci_DynamicDeploymentConfig.isDetailedLoggingEnabled()) {
                Global.getLogger(Moci_DynamicDeploymentCalculator.class).info(
                    String.format("舰船[%s]动态部署点计算结果: %.2f", 
                        ship.getHullSpec().getHullId(), result));
            }
            
            return result;
            
        } catch (Exception e) {
            // 错误时回退到固定惩罚
            Global.getLogger(Moci_DynamicDeploymentCalculator.class).error("动态部署点计算失败，回退到固定惩罚: " + e.getMessage(), e);
            return getFallbackMultiplier();
        }
    }
    
    /**
     * 内部计算方法
     * @param ship 母舰实例
     * @return 部署点惩罚倍数
     */
    private static float calculateDeploymentMultiplierInternal(ShipAPI ship) {
        // The flag is read once, so the logging choice stays fixed for the whole calculation.
        boolean detailedLogging = Moci_DynamicDeploymentConfig.isDetailedLoggingEnabled();
        
        if (detailedLogging) {
            Global.getLogger(Moci_DynamicDeploymentCalculator.class).info("开始计算舰船[" + ship.getHullSpec().getHullId() + "]的动态部署点");
        }
        
        // 获取母舰部署点
        int mothershipDP = Moci_DeploymentInfoProvider.getShipBaseDeploymentPoints(ship);
        // A zero or negative mothership DP would make the DP ratio undefined or negative, so the
        // method falls back here before any wingman lookup.
        if (mothershipDP <= 0) {
            if (detailedLogging) {
                Global.getLogger(Moci_DynamicDeploymentCalculator.class).warn("无法获取母舰部署点，回退到固定惩罚");
            }
            return getFallbackMultiplier();
        }
        
        if (detailedLogging) {
            Global.getLogger(Moci_DynamicDeploymentCalculator.class).info("母舰部署点: " + mothershipDP);
        }
        
        // 获取僚机部署点列表
        List<Integer> wingmanDPs = getWingmanDeploymentPoints(ship);
        // No wingmen means no dynamic penalty: a null or empty list yields the fallback value, not
        // 1 + 0.
        if (wingmanDPs == null || wingmanDPs.isEmpty()) {
            if (detailedLogging) {
                Global.getLogger(Moci_DynamicDeploymentCalculator.class).info("无僚机配置，使用固定惩罚");
            }
            return getFallbackMultiplier();
        }
        
        if (detailedLogging) {
            Global.getLogger(Moci_DynamicDeploymentCalculator.class).info("僚机部署点列表: " + wingmanDPs);
        }
        
        // 数据验证
        if (!validateDeploymentData(mothershipDP, wingmanDPs)) {
            if (detailedLogging) {
                Global.getLogger(Moci_DynamicDeploymentCalculator.class).warn("数据验证失败，回退到固定惩罚");
            }
            return getFallbackMultiplier();
        }
        
        // 计算所有僚机的贡献系数总和
        float totalContribution = 0f;
        // Only positive entries contribute, and zero entries pass validation but add nothing.
        // Example with a 20 DP mothership and wingmen [10, 15]: 10/20·0.5 = 0.25 is raised to the
        // 0.375 minimum, 15/20·0.5 = 0.375 stays, so the total is 0.75.
        for (int i = 0; i < wingmanDPs.size(); i++) {
            Integer wingmanDP = wingmanDPs.get(i);
            if (wingmanDP != null && wingmanDP > 0) {
                float contribution = getWingmanContribution(wingmanDP, mothershipDP);
                totalContribution += contribution;
                
                // Wingman numbers in the log are 1-based list positions, so a skipped zero entry
                // still uses up a number.
                if (detailedLogging) {
                    Global.getLogger(Moci_DynamicDeploymentCalculator.class).info(
                        String.format("僚机%d: %dDP → %.3f贡献", i + 1, wingmanDP, contribution));
                }
            }
        }
        
        if (detailedLogging) {
            Global.getLogger(Moci_DynamicDeploymentCalculator.class).info("总贡献系数: " + totalContribution);
        }
        
        // 计算最终惩罚倍数：1 + 所有僚机贡献系数总和
        float multiplier = 1f + totalContribution;
        
        // 确保最小惩罚倍数为1.5
        float finalMultiplier = Math.max(multiplier, getMinTotalMultiplier());
        
        if (detailedLogging) {
            Global.getLogger(Moci_DynamicDeploymentCalculator.class).info(
                String.format("最终惩罚倍数: %.3f (原始: %.3f, 最小值: %.3f)", 
                    finalMultiplier, multiplier, getMinTotalMultiplier()));
        }
        
        // Continuing the example, 1 + 0.75 = 1.75 is above the 1.5 floor and is kept. A single 10
        // DP wingman gives 1 + 0.375 = 1.375, which the floor lifts to 1.5, and a list of only
        // zeros gives 1.0, also lifted to 1.5.
        return finalMultiplier;
    }
    
    /**
     * 计算单个僚机的贡献系数
     * @param wingmanDP 僚机部署点
     * @param mothershipDP 母舰部署点
     * @return 僚机贡献系数 (0.375-0.5)
     */
    private static float getWingmanContribution(int wingmanDP, int mothershipDP) {
        // 母舰部署点必须大于0
        if (mothershipDP <= 0) {
            // Both callers pass only a positive mothership DP, but a zero or negative value here
            // would divide by zero or flip the sign, so the maximum contribution is returned
            // instead.
            return getMaxWingmanContribution();
        }
        
        // 计算比值贡献系数
        float ratio = (float) wingmanDP / (float) mothershipDP;
        // The contribution is half the wingman/mothership ratio, so with the configured 0.375 and
        // 0.5 bounds it only varies for wingmen between 75% and 100% of the mothership's DP. For
        // example, 40 DP on a 20 DP mothership gives ratio 2.0 and contribution 1.0, which is
        // clamped to 0.5.
        float contribution = ratio * 0.5f;
        
        // 限制在最小和最大贡献系数之间
        return Math.max(getMinWingmanContribution(), 
                       Math.min(getMaxWingmanContribution(), contribution));
    }
    
    /**
     * 获取僚机部署点列表
     * @param ship 母舰实例
     * @return 僚机部署点列表
     */
    private static List<Integer> getWingmanDeploymentPoints(ShipAPI ship) {
        // 优先从船长获取自定义配置
        PersonAPI captain = ship.getCaptain();
        // A non-default captain with a non-empty custom list overrides the hull defaults; a null
        // or empty custom list falls through to them.
        if (captain != null && !captain.isDefault()) {
            List<Integer> customDPs = Moci_DeploymentInfoProvider.getCustomWingmanDeploymentPoints(captain.getId());
            if (customDPs != null && !customDPs.isEmpty()) {
                return customDPs;
            }
        }
        
        // 回退到默认配置
        String hullId = ship.getHullSpec().getDParentHullId();
        // Ships whose hull spec reports a D-parent hull id look up the parent's defaults, so those
        // hulls share one list; otherwise the ship's own hull id is used.
        if (hullId == null) {
            hullId = ship.getHullSpec().getHullId();
        }
        
        // The result may be null or empty, and both callers treat either case as having no
        // wingmen.
        return Moci_DeploymentInfoProvider.getDefaultWingmanDeploymentPoints(hullId);
    }
    
    /**
     * 验证部署点数据
     * @param mothershipDP 母舰部署点
     * @param wingmanDPs 僚机部署点列表
     * @return 数据是否有效
     */
    private static boolean validateDeploymentData(int mothershipDP, List<Integer> wingmanDPs) {
        // 验证母舰部署点
        if (mothershipDP <= 0) {
            return false;
        }
        
        // 验证僚机部署点
        if (wingmanDPs == null || wingmanDPs.isEmpty()) {
            return false;
        }
        
        // A single null or negative entry rejects the whole list, while zero is accepted; the two
        // checks above repeat guards the caller has already run.
        for (Integer dp : wingmanDPs) {
            if (dp == null || dp < 0) {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * 获取指定母舰的计算详情（用于调试和UI显示）
     * @param ship 母舰实例
     * @return 计算详情信息
     */
    public static CalculationDetails getCalculationDetails(ShipAPI ship) {
        // A null ship gets a fallback record with empty lists and 0 mothership DP, so
        // isDynamicCalculation reports false for it.
        if (ship == null) {
            return new CalculationDetails(getFallbackMultiplier(), new ArrayList<>(), 0, new ArrayList<>());
        }
        
        // 检查缓存
        CalculationDetails cachedDetails = Moci_DeploymentCalculationCache.getCachedDetails(ship);
        // A cached record is returned as is, without being checked against the current wingman
        // data.
        if (cachedDetails != null) {
            return cachedDetails;
        }
        
        try {
            int mothershipDP = Moci_DeploymentInfoProvider.getShipBaseDeploymentPoints(ship);
            List<Integer> wingmanDPs = getWingmanDeploymentPoints(ship);
            List<Float> contributions = new ArrayList<>();
            
            // Only positive entries produce a contribution, so the contributions list can be
            // shorter than wingmanDPs and its indices need not match it.
            if (wingmanDPs != null && !wingmanDPs.isEmpty() && mothershipDP > 0) {
                for (Integer dp : wingmanDPs) {
                    if (dp != null && dp > 0) {
                        contributions.add(getWingmanContribution(dp, mothershipDP));
                    }
                }
            }
            
            // 计算最终倍数
            float multiplier;
            // Missing wingmen or mothership DP give the fallback; otherwise the result is 1 + the
            // summed contributions raised to the configured floor. Null and non-positive entries
            // were skipped above and add nothing.
            if (wingmanDPs == null || wingmanDPs.isEmpty() || mothershipDP <= 0) {
                multiplier = getFallbackMultiplier();
            } else {
                float totalContribution = 0f;
                for (Float contribution : contributions) {
                    if (contribution != null) {
                        totalContribution += contribution;
                    }
                }
                multiplier = Math.max(1f + totalContribution, getMinTotalMultiplier());
            }
            
            return new CalculationDetails(multiplier, contributions, mothershipDP, wingmanDPs);
            
        } catch (Exception e) {
            // Any exception yields the same empty fallback record as a null ship, and nothing is
            // logged.
            return new CalculationDetails(getFallbackMultiplier(), new ArrayList<>(), 0, new ArrayList<>());
        }
    }
    
    // ==================== 计算详情类 ====================
    
    /**
     * 计算详情类，用于存储计算过程中的详细信息
     */
    public static class CalculationDetails {
        public final float multiplier;                    // 最终惩罚倍数
        public final List<Float> wingmanContributions;    // 各僚机贡献系数
        public final int mothershipDP;                   // 母舰部署点
        public final List<Integer> wingmanDPs;           // 僚机部署点列表
        
        public CalculationDetails(float multiplier, List<Float> wingmanContributions, 
                                int mothershipDP, List<Integer> wingmanDPs) {
            this.multiplier = multiplier;
            // Null lists are replaced by empty ones so readers can iterate without null checks;
            // non-null lists are stored by reference, not copied.
            this.wingmanContributions = wingmanContributions != null ? wingmanContributions : new ArrayList<>();
            this.mothershipDP = mothershipDP;
            this.wingmanDPs = wingmanDPs != null ? wingmanDPs : new ArrayList<>();
        }
        
        /**
         * 检查是否使用了动态计算
         * @return 如果使用动态计算返回true，如果使用固定惩罚返回false
         */
        public boolean isDynamicCalculation() {
            // True only when at least one positive contribution was recorded together with a
            // positive mothership DP. Every fallback record fails this test because it carries an
            // empty contributions list.
            return !wingmanContributions.isEmpty() && mothershipDP > 0;
        }
        
        /**
         * 获取总贡献系数
         * @return 所有僚机贡献系数的总和
         */
        public float getTotalContribution() {
            // Sums the non-null contributions without adding the 1 or applying the floor, so it
            // can differ from multiplier − 1. For example, a single 0.375 contribution gives 0.375
            // while the multiplier is 1.5.
            float total = 0f;
            for (Float contribution : wingmanContributions) {
                if (contribution != null) {
                    total += contribution;
                }
            }
            return total;
        }
    }
}
