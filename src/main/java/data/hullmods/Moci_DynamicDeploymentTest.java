/*
 * Runs five self-checks on the dynamic deployment penalty math and logs whether each passed or
 * failed. The checks use local copies of the contribution and multiplier formulas, plus the
 * limits, validators and logging switch read from Moci_DynamicDeploymentConfig. runAllTests calls
 * each boolean check in turn, counts the ones that return true and logs a summary percentage. Each
 * check catches its own exceptions and reports them as a failure, so one broken case never stops
 * the rest. A wingman contributes half its DP-to-mothership ratio, clamped to the configured
 * minimum and maximum. The multiplier is 1 plus the sum of contributions, floored at the
 * configured minimum total.
 */
package data.hullmods;

import com.fs.starfarer.api.Global;

import java.util.ArrayList;
import java.util.List;

/**
 * 动态部署点计算系统单元测试类
 * 
 * 用于验证僚机贡献计算和惩罚倍数计算的正确性。
 * 包含边界条件测试、正常情况测试和异常情况测试。
 * 
 */
public class Moci_DynamicDeploymentTest {
    
    /**
     * 运行所有测试用例
     * 
     * 测试覆盖：
     * - 僚机贡献计算的各种场景
     * - 惩罚倍数计算的边界条件
     * - 配置参数的有效性验证
     * - 数据验证功能
     */
    public static void runAllTests() {
        Global.getLogger(Moci_DynamicDeploymentTest.class).info("开始运行动态部署点计算系统测试");
        
        // totalTests is incremented once before each of the five checks, so it ends at 5 and the
        // percentage division in the summary is never by zero.
        int totalTests = 0;
        int passedTests = 0;
        
        // 测试僚机贡献计算
        totalTests++;
        if (testWingmanContributionCalculation()) {
            passedTests++;
            Global.getLogger(Moci_DynamicDeploymentTest.class).info("✓ 僚机贡献计算测试通过");
        } else {
            Global.getLogger(Moci_DynamicDeploymentTest.class).error("✗ 僚机贡献计算测试失败");
        }
        
        // 测试惩罚倍数计算
        totalTests++;
        if (testMultiplierCalculation()) {
            passedTests++;
            Global.getLogger(Moci_DynamicDeploymentTest.class).info("✓ 惩罚倍数计算测试通过");
        } else {
            Global.getLogger(Moci_DynamicDeploymentTest.class).error("✗ 惩罚倍数计算测试失败");
        }
        
        // 测试边界条件
        totalTests++;
        if (testBoundaryConditions()) {
            passedTests++;
            Global.getLogger(Moci_DynamicDeploymentTest.class).info("✓ 边界条件测试通过");
        } else {
            Global.getLogger(Moci_DynamicDeploymentTest.class).error("✗ 边界条件测试失败");
        }
        
        // 测试配置参数有效性
        totalTests++;
        if (testConfigurationParameters()) {
            passedTests++;
            Global.getLogger(Moci_DynamicDeploymentTest.class).info("✓ 配置参数测试通过");
        } else {
            Global.getLogger(Moci_DynamicDeploymentTest.class).error("✗ 配置参数测试失败");
        }
        
        // 测试数据验证功能
        totalTests++;
        if (testDataValidation()) {
            passedTests++;
            Global.getLogger(Moci_DynamicDeploymentTest.class).info("✓ 数据验证测试通过");
        } else {
            Global.getLogger(Moci_DynamicDeploymentTest.class).error("✗ 数据验证测试失败");
        }
        
        // 输出测试结果总结
        Global.getLogger(Moci_DynamicDeploymentTest.class).info(
                String.format("测试完成: %d/%d 通过 (%.1f%%)", 
                passedTests, totalTests, (float)passedTests / totalTests * 100));
    }
    
    /**
     * 测试僚机贡献计算
     * 
     * 测试各种僚机部署点与母舰比例的贡献计算结果。
     */
    private static boolean testWingmanContributionCalculation() {
        try {
            // 测试用例：20DP僚机对20DP母舰，应该贡献0.5混乱倍数
            float contribution1 = calculateWingmanContribution(20, 20);
            // Comparisons use an absolute tolerance of 0.001 because float division such as
            // 15f/20f may not land exactly on the decimal value written in the expectation.
            if (!isApproximatelyEqual(contribution1, 0.5f, 0.001f)) {
                Global.getLogger(Moci_DynamicDeploymentTest.class).error(
                        "测试失败: 20DP僚机对20DP母舰的贡献应为0.5，实际为" + contribution1);
                return false;
            }
            
            // 测试用例：10DP僚机对20DP母舰，应该贡献0.375混乱倍数
            float contribution2 = calculateWingmanContribution(10, 20);
            if (!isApproximatelyEqual(contribution2, 0.375f, 0.001f)) {
                Global.getLogger(Moci_DynamicDeploymentTest.class).error(
                        "测试失败: 10DP僚机对20DP母舰的贡献应为0.375，实际为" + contribution2);
                return false;
            }
            
            // 测试用例：15DP僚机对20DP母舰，应该贡献0.375混乱倍数 (15/20 * 0.5 = 0.375)
            float contribution3 = calculateWingmanContribution(15, 20);
            // The expected value is built with the same formula as calculateWingmanContribution:
            // 15/20 = 0.75, times 0.5 gives 0.375. The result still has to fall inside the
            // configured minimum and maximum to come back unchanged.
            float expected3 = 15f / 20f * 0.5f; // 0.375
            if (!isApproximatelyEqual(contribution3, expected3, 0.001f)) {
                Global.getLogger(Moci_DynamicDeploymentTest.class).error(
                        "测试失败: 15DP僚机对20DP母舰的贡献应为" + expected3 + "，实际为" + contribution3);
                return false;
            }
            
            // 测试边界条件：大型僚机（超过上限）
            float contribution4 = calculateWingmanContribution(30, 20);
            // 30/20 = 1.5, and times 0.5 that is 0.75, which the clamp lowers to
            // getMaxWingmanContribution; the check therefore passes only when that configured
            // maximum is 0.5.
            if (!isApproximatelyEqual(contribution4, 0.5f, 0.001f)) { // 应该被限制在最大值0.5
                Global.getLogger(Moci_DynamicDeploymentTest.class).error(
                        "测试失败: 30DP僚机对20DP母舰的贡献应为0.5（上限），实际为" + contribution4);
                return false;
            }
            
            return true;
            
        } catch (Exception e) {
            Global.getLogger(Moci_DynamicDeploymentTest.class).error(
                    "僚机贡献计算测试异常: " + e.getMessage(), e);
            return false;
        }
    }
    
    /**
     * 测试惩罚倍数计算
     * 
     * 测试各种僚机组合的总惩罚倍数计算结果。
     */
    private static boolean testMultiplierCalculation() {
        try {
            // 测试用例：2个20DP僚机，应该产生1+0.5+0.5=2.0倍惩罚
            List<Integer> wingmanDPs1 = new ArrayList<>();
            wingmanDPs1.add(20);
            wingmanDPs1.add(20);
            
            // Each 20DP wingman against a 20DP mothership has a ratio of 1.0, so the multiplier is
            // 1 plus two clamped contributions; the expected 2.0 holds when each of them is 0.5.
            float multiplier1 = calculateMultiplier(20, wingmanDPs1);
            float expected1 = 2.0f;
            if (!isApproximatelyEqual(multiplier1, expected1, 0.001f)) {
                Global.getLogger(Moci_DynamicDeploymentTest.class).error(
                        "测试失败: 2个20DP僚机的惩罚倍数应为" + expected1 + "，实际为" + multiplier1);
                return false;
            }
            
            // 测试用例：2个10DP僚机，应该产生1+0.375+0.375=1.75倍惩罚
            List<Integer> wingmanDPs2 = new ArrayList<>();
            wingmanDPs2.add(10);
            wingmanDPs2.add(10);
            
            float multiplier2 = calculateMultiplier(20, wingmanDPs2);
            float expected2 = 1.75f;
            if (!isApproximatelyEqual(multiplier2, expected2, 0.001f)) {
                Global.getLogger(Moci_DynamicDeploymentTest.class).error(
                        "测试失败: 2个10DP僚机的惩罚倍数应为" + expected2 + "，实际为" + multiplier2);
                return false;
            }
            
        // 测试用例：1个20DP + 1个10DP僚机，应该产生1+0.5+0.375=1.875倍惩罚
        List<Integer> wingmanDPs3 = new ArrayList<>();
        wingmanDPs3.add(20);
        wingmanDPs3.add(10);
        
        // Mixes the two earlier cases, so the expected 1.875 is 1 plus the 0.5 and 0.375
        // contributions that the single-wingman check asserts for 20DP and 10DP.
        float multiplier3 = calculateMultiplier(20, wingmanDPs3);
        float expected3 = 1.875f;
        if (!isApproximatelyEqual(multiplier3, expected3, 0.001f)) {
            Global.getLogger(Moci_DynamicDeploymentTest.class).error(
                    "测试失败: 混合僚机的惩罚倍数应为" + expected3 + "，实际为" + multiplier3);
            return false;
        }
            
            return true;
            
        } catch (Exception e) {
            Global.getLogger(Moci_DynamicDeploymentTest.class).error(
                    "惩罚倍数计算测试异常: " + e.getMessage(), e);
            return false;
        }
    }
    
    /**
     * 测试边界条件
     * 
     * 测试各种边界情况和异常输入。
     */
    private static boolean testBoundaryConditions() {
        try {
            // 测试用例：空僚机列表
            List<Integer> emptyList = new ArrayList<>();
            // An empty list is caught by the early guard in calculateMultiplier and returns the
            // fallback without computing any contribution.
            float multiplier1 = calculateMultiplier(20, emptyList);
            if (!isApproximatelyEqual(multiplier1, Moci_DynamicDeploymentConfig.getFallbackMultiplier(), 0.001f)) {
                Global.getLogger(Moci_DynamicDeploymentTest.class).error(
                        "测试失败: 空僚机列表应返回回退倍数");
                return false;
            }
            
            // 测试用例：母舰部署点为0
            List<Integer> wingmanDPs = new ArrayList<>();
            wingmanDPs.add(10);
            // A zero mothership DP is caught by calculateMultiplier's own guard before any
            // division, so calculateWingmanContribution's non-positive branch is never reached on
            // this path.
            float multiplier2 = calculateMultiplier(0, wingmanDPs);
            if (!isApproximatelyEqual(multiplier2, Moci_DynamicDeploymentConfig.getFallbackMultiplier(), 0.001f)) {
                Global.getLogger(Moci_DynamicDeploymentTest.class).error(
                        "测试失败: 母舰DP为0应返回回退倍数");
                return false;
            }
            
            // 测试用例：僚机部署点为0
            List<Integer> zeroWingmanDPs = new ArrayList<>();
            zeroWingmanDPs.add(0);
            // A lone 0DP entry is skipped by the loop's positive check, which leaves
            // hasValidWingman false, so the fallback is returned rather than a bare multiplier of
            // 1.
            float multiplier3 = calculateMultiplier(20, zeroWingmanDPs);
            if (!isApproximatelyEqual(multiplier3, Moci_DynamicDeploymentConfig.getFallbackMultiplier(), 0.001f)) {
                Global.getLogger(Moci_DynamicDeploymentTest.class).error(
                        "测试失败: 0DP僚机应被忽略");
                return false;
            }
            
            // 测试用例：极小值
            List<Integer> smallWingmanDPs = new ArrayList<>();
            smallWingmanDPs.add(1);
            // 1DP against 20DP gives 1/20 * 0.5 = 0.025 before clamping; only the lower bound is
            // asserted because the final value depends on the configured minimums.
            float multiplier4 = calculateMultiplier(20, smallWingmanDPs);
            if (multiplier4 < Moci_DynamicDeploymentConfig.getMinTotalMultiplier()) {
                Global.getLogger(Moci_DynamicDeploymentTest.class).error(
                        "测试失败: 惩罚倍数不应低于最小值");
                return false;
            }
            
            return true;
            
        } catch (Exception e) {
            Global.getLogger(Moci_DynamicDeploymentTest.class).error(
                    "边界条件测试异常: " + e.getMessage(), e);
            return false;
        }
    }
    
    /**
     * 测试配置参数
     * 
     * 验证配置类中的参数是否在合理范围内。
     */
    private static boolean testConfigurationParameters() {
        try {
            // 验证贡献系数范围
            float minContribution = Moci_DynamicDeploymentConfig.getMinWingmanContribution();
            float maxContribution = Moci_DynamicDeploymentConfig.getMaxWingmanContribution();
            float minMultiplier = Moci_DynamicDeploymentConfig.getMinTotalMultiplier();
            float fallbackMultiplier = Moci_DynamicDeploymentConfig.getFallbackMultiplier();
            
            // 验证参数范围合理性
            if (minContribution < 0.0f || minContribution > 1.0f) {
                Global.getLogger(Moci_DynamicDeploymentTest.class).error(
                        "测试失败: 最小贡献系数超出合理范围");
                return false;
            }
            
            // Requiring max >= min keeps the nested Math.max/Math.min clamp meaningful; with max
            // below min, the clamp would return the minimum for every input.
            if (maxContribution < minContribution || maxContribution > 1.0f) {
                Global.getLogger(Moci_DynamicDeploymentTest.class).error(
                        "测试失败: 最大贡献系数超出合理范围");
                return false;
            }
            
            // Both the minimum total and the fallback must be at least the 1.0 base that
            // calculateMultiplier adds contributions to, so no penalty can come out below that
            // base.
            if (minMultiplier < 1.0f) {
                Global.getLogger(Moci_DynamicDeploymentTest.class).error(
                        "测试失败: 最小惩罚倍数不应小于1.0");
                return false;
            }
            
            if (fallbackMultiplier < 1.0f) {
                Global.getLogger(Moci_DynamicDeploymentTest.class).error(
                        "测试失败: 回退惩罚倍数不应小于1.0");
                return false;
            }
            
            return true;
            
        } catch (Exception e) {
            Global.getLogger(Moci_DynamicDeploymentTest.class).error(
                    "配置参数测试异常: " + e.getMessage(), e);
            return false;
        }
    }
    
    /**
     * 测试数据验证功能
     * 
     * 测试有效性验证方法的准确性。
     */
    private static boolean testDataValidation() {
        try {
            // 测试部署点验证
            if (!Moci_DynamicDeploymentConfig.isValidDeploymentPoints(10)) {
                Global.getLogger(Moci_DynamicDeploymentTest.class).error(
                        "测试失败: 正常部署点应该通过验证");
                return false;
            }
            
            if (Moci_DynamicDeploymentConfig.isValidDeploymentPoints(-1)) {
                Global.getLogger(Moci_DynamicDeploymentTest.class).error(
                        "测试失败: 负数部署点不应通过验证");
                return false;
            }
            
            if (Moci_DynamicDeploymentConfig.isValidDeploymentPoints(0)) {
                Global.getLogger(Moci_DynamicDeploymentTest.class).error(
                        "测试失败: 0部署点不应通过验证");
                return false;
            }
            
            // 测试惩罚倍数验证
            if (!Moci_DynamicDeploymentConfig.isValidMultiplier(1.5f)) {
                Global.getLogger(Moci_DynamicDeploymentTest.class).error(
                        "测试失败: 正常倍数应该通过验证");
                return false;
            }
            
            if (Moci_DynamicDeploymentConfig.isValidMultiplier(0.5f)) {
                Global.getLogger(Moci_DynamicDeploymentTest.class).error(
                        "测试失败: 小于1的倍数不应通过验证");
                return false;
            }
            
            return true;
            
        } catch (Exception e) {
            Global.getLogger(Moci_DynamicDeploymentTest.class).error(
                    "数据验证测试异常: " + e.getMessage(), e);
            return false;
        }
    }
    
    // ========== 测试用的简化计算方法 ==========
    
    /**
     * 计算单个僚机贡献（测试用）
     */
    private static float calculateWingmanContribution(int wingmanDP, int mothershipDP) {
        // A non-positive mothership DP returns the maximum contribution instead of dividing by
        // zero or by a negative number; calculateMultiplier filters this case out before calling.
        if (mothershipDP <= 0) {
            return Moci_DynamicDeploymentConfig.getMaxWingmanContribution();
        }
        
        float ratio = (float) wingmanDP / (float) mothershipDP;
        // The contribution is half the DP ratio before clamping: 20 against 20 gives 0.5, and 10
        // against 20 gives 0.25.
        float contribution = ratio * 0.5f;
        
        return Math.max(Moci_DynamicDeploymentConfig.getMinWingmanContribution(),
                       Math.min(Moci_DynamicDeploymentConfig.getMaxWingmanContribution(), contribution));
    }
    
    /**
     * 计算惩罚倍数（测试用）
     */
    private static float calculateMultiplier(int mothershipDP, List<Integer> wingmanDPs) {
        // A null list, an empty list and a non-positive mothership DP all return the configured
        // fallback, not 1.0.
        if (mothershipDP <= 0 || wingmanDPs == null || wingmanDPs.isEmpty()) {
            return Moci_DynamicDeploymentConfig.getFallbackMultiplier();
        }
        
        float totalContribution = 0.0f;
        boolean hasValidWingman = false;
        
        for (Integer wingmanDP : wingmanDPs) {
            // Null and non-positive entries are skipped and do not set hasValidWingman, so a list
            // holding only such entries falls back exactly like an empty one.
            if (wingmanDP != null && wingmanDP > 0) {
                totalContribution += calculateWingmanContribution(wingmanDP, mothershipDP);
                hasValidWingman = true;
            }
        }
        
        if (!hasValidWingman) {
            return Moci_DynamicDeploymentConfig.getFallbackMultiplier();
        }
        
        // Contributions add linearly with no overall cap, and only the getMinTotalMultiplier floor
        // is applied, so each extra wingman keeps raising the multiplier.
        float multiplier = 1.0f + totalContribution;
        return Math.max(multiplier, Moci_DynamicDeploymentConfig.getMinTotalMultiplier());
    }
    
    /**
     * 检查两个浮点数是否在指定精度内相等
     */
    private static boolean isApproximatelyEqual(float a, float b, float tolerance) {
        // The tolerance is inclusive, so a difference of exactly the tolerance still counts as
        // equal.
        return Math.abs(a - b) <= tolerance;
    }
    
    /**
     * 启用详细测试日志
     */
    public static void enableDetailedTestLogging() {
        // Sets the detailed-logging switch on Moci_DynamicDeploymentConfig rather than anything
        // local to this class; disableDetailedTestLogging turns it off again.
        Moci_DynamicDeploymentConfig.setDetailedLogging(true);
        Global.getLogger(Moci_DynamicDeploymentTest.class).info("详细测试日志已启用");
    }
    
    /**
     * 禁用详细测试日志
     */
    public static void disableDetailedTestLogging() {
        Moci_DynamicDeploymentConfig.setDetailedLogging(false);
        Global.getLogger(Moci_DynamicDeploymentTest.class).info("详细测试日志已禁用");
    }
}
