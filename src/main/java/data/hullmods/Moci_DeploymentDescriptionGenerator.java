/*
 * Builds the deployment-cost penalty text shown for this hullmod, either in a tooltip or as plain
 * strings. addDynamicDeploymentDescription shows a per-wingman breakdown from Moci_CombatSquadV2's
 * calculation details only when three things hold: dynamic deployment is enabled in config, the
 * ship's captain is non-default, and at least one squad slot holds a custom wingman. Otherwise it
 * shows a fixed line derived from DEPLOYMENT_COST_MULT. An exception on the dynamic path falls
 * back to the fixed line plus a warning note. generateShortDescription and
 * generateDetailedCalculation query the same squad class but return strings instead of writing to
 * a tooltip.
 */
package data.hullmods;

import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;
import java.util.List;

/**
 * 动态部署点描述生成器
 *
 * 职责：
 * - 为船插安装界面生成动态的部署点描述
 * - 根据僚机配置情况显示不同的计算详情
 * - 提供详细的部署点计算公式展示
 */
public class Moci_DeploymentDescriptionGenerator {
    
    /**
     * 为描述面板添加动态部署点描述
     * 
     * @param tooltip 工具提示接口
     * @param ship 当前显示的舰船
     * @param width 描述面板宽度
     * @param isForModSpec 是否用于hullmod列表显示
     */
    public static void addDynamicDeploymentDescription(TooltipMakerAPI tooltip, ShipAPI ship, float width, boolean isForModSpec) {
        // A null tooltip draws nothing. A null ship is still allowed through:
        // hasCustomWingmanConfiguration returns false for it, so the fixed penalty is shown.
        if (tooltip == null) {
            return;
        }
        
        // Detail lines below the headline use half of this padding.
        float pad = 10f; // 内边距
        Color highlight = Misc.getHighlightColor();
        Color good = Misc.getPositiveHighlightColor();
        Color bad = Misc.getNegativeHighlightColor();
        
        try {
            // 检查是否启用动态部署点计算
            if (!Moci_DynamicDeploymentConfig.isDynamicDeploymentEnabled()) {
                addFixedPenaltyDescription(tooltip, pad, bad);
                return;
            }
            
            // 检查是否有自定义僚机配置
            boolean hasCustomWingman = hasCustomWingmanConfiguration(ship);
            
            // The dynamic breakdown needs a custom wingman to be present; a squad made only of
            // default wingmen still gets the fixed line.
            if (hasCustomWingman) {
                // 获取部署点计算详情
                Moci_DynamicDeploymentCalculator.CalculationDetails details = 
                    Moci_CombatSquadV2.getDeploymentCalculationDetails(ship);
                
                // Details can come back null or marked non-dynamic even with custom wingmen, and
                // both cases fall back to the fixed line.
                if (details != null && details.isDynamicCalculation()) {
                    addDynamicCalculationDescription(tooltip, details, pad, highlight, bad);
                } else {
                    addFixedPenaltyDescription(tooltip, pad, bad);
                }
            } else {
                addFixedPenaltyDescription(tooltip, pad, bad);
            }
            
        } catch (Exception e) {
            // 异常情况回退到固定惩罚显示
            addFixedPenaltyDescription(tooltip, pad, bad);
            // In the exception case the tooltip ends with two paragraphs: the fixed penalty, then
            // this note.
            addErrorDescription(tooltip, pad, bad);
        }
    }
    
    /**
     * 添加动态计算详情描述
     */
    private static void addDynamicCalculationDescription(TooltipMakerAPI tooltip, 
            Moci_DynamicDeploymentCalculator.CalculationDetails details, 
            float pad, Color highlight, Color bad) {
        
        // 显示最终倍数（惩罚百分比）
        float multiplier = details.multiplier;
        // The int cast truncates, so a multiplier of 1.375 gives 37.5, shown as "+37%".
        int penaltyPercent = (int)((multiplier - 1.0f) * 100);
        
        // 显示标签和数值紧挨着
        tooltip.addPara("安装此船插的舰船部署点消耗 %s 。", pad, bad, "+" + penaltyPercent + "%");
        
        // 显示详细的计算信息
        if (!details.wingmanDPs.isEmpty()) {
            // The per-wingman block is skipped when there are no wingman DP entries; the
            // explanation line below is added regardless.
            addCalculationDetails(tooltip, details, pad * 0.5f, highlight);
        }
        
        // 添加机制说明
        addCalculationExplanation(tooltip, pad * 0.5f, highlight);
    }
    
    /**
     * 添加固定惩罚描述
     */
    private static void addFixedPenaltyDescription(TooltipMakerAPI tooltip, float pad, Color bad) {
        // Uses the same truncating conversion as the dynamic path, but applies it to the constant
        // multiplier.
        int penaltyPercent = (int)((Moci_CombatSquadV2.DEPLOYMENT_COST_MULT - 1.0f) * 100);
        tooltip.addPara("安装此船插的舰船部署点消耗 %s 。", pad, bad, "+" + penaltyPercent + "%");
    }
    
    /**
     * 添加计算详情
     */
    private static void addCalculationDetails(TooltipMakerAPI tooltip, 
            Moci_DynamicDeploymentCalculator.CalculationDetails details, 
            float pad, Color highlight) {
        
        // 僚机部署点详情标题
        tooltip.addPara("僚机部署点贡献详情:", pad, highlight);
        
        // 使用StringBuilder来构建多行文本，但用单个addPara显示
        StringBuilder detailsText = new StringBuilder();
        
        // 逐个显示僚机贡献
        List<Integer> wingmanDPs = details.wingmanDPs;
        List<Float> contributions = details.wingmanContributions;
        
        // The bound is the shorter of the two lists, so a length mismatch drops the extra entries
        // instead of throwing.
        for (int i = 0; i < Math.min(wingmanDPs.size(), contributions.size()); i++) {
            int wingmanDP = wingmanDPs.get(i);
            float contribution = contributions.get(i);
            // Contributions are fractions of a whole: 0.25 becomes 25, printed as "+25%".
            int contributionPercent = (int)(contribution * 100);
            
            // 将每个僚机信息添加到详情文本中
            detailsText.append(String.format("僚机%d: %dDP → +%d%% ", i + 1, wingmanDP, contributionPercent));
            
            // 如果不是最后一个，添加换行符
            if (i < Math.min(wingmanDPs.size(), contributions.size()) - 1) {
                // A newline goes only between entries, so the block has no trailing blank line.
                detailsText.append("\n");
            }
        }
        
        // The builder stays empty when the contributions list is empty, and then no paragraph is
        // added.
        if (detailsText.length() > 0) {
            tooltip.addPara(detailsText.toString(), pad, highlight);
        }
        
        // 总贡献
        float totalContribution = details.getTotalContribution();
        // The total is truncated on its own, so it can differ from the sum of the shown lines: two
        // contributions of 0.125 each show 12% twice but a total of 25%.
        int totalPercent = (int)(totalContribution * 100);
        tooltip.addPara("总僚机贡献: %s", pad, highlight, "+" + totalPercent + "%");
    }
    
    /**
     * 添加计算说明
     */
    private static void addCalculationExplanation(TooltipMakerAPI tooltip, float pad, Color highlight) {
        // The three highlighted strings fill the %s placeholders in order.
        tooltip.addPara("计算规则: 每个僚机贡献其部署点的 %s 作为惩罚，最小 %s ，最大 %s 。", 
            pad, highlight, "50%", "37.5%","50%");
    }
    
    /**
     * 添加错误描述
     */
    private static void addErrorDescription(TooltipMakerAPI tooltip, float pad, Color bad) {
        tooltip.addPara("注意: 动态计算出现异常，使用固定惩罚。", pad, bad);
    }
    
    /**
     * 为船插列表生成简短描述
     * 
     * @param ship 舰船实例
     * @return 简短的惩罚描述
     */
    public static String generateShortDescription(ShipAPI ship) {
        // Any exception from the multiplier lookup falls back to the constant-based percent, so
        // the caller always gets a string.
        try {
            // 获取当前部署点倍数
            float multiplier = Moci_CombatSquadV2.getCurrentDeploymentMultiplier(ship);
            int penaltyPercent = (int)((multiplier - 1.0f) * 100);
            return "+" + penaltyPercent + "%";
        } catch (Exception e) {
            int defaultPercent = (int)((Moci_CombatSquadV2.DEPLOYMENT_COST_MULT - 1.0f) * 100);
            return "+" + defaultPercent + "%";
        }
    }
    
    /**
     * 生成详细的计算步骤描述
     * 
     * @param ship 舰船实例
     * @return 详细的计算步骤字符串
     */
    public static String generateDetailedCalculation(ShipAPI ship) {
        if (ship == null) {
            return "Ship is null";
        }
        
        try {
            Moci_DynamicDeploymentCalculator.CalculationDetails details = 
                Moci_CombatSquadV2.getDeploymentCalculationDetails(ship);
            
            if (details == null) {
                return "No calculation details available";
            }
            
            StringBuilder result = new StringBuilder();
            result.append("=== 动态部署点计算详情 ===\n");
            result.append("母舰部署点: ").append(details.mothershipDP).append("\n");
            // Two decimals here, while the per-wingman lines print raw fractions with three
            // decimals and no percent sign.
            result.append("最终倍数: ").append(String.format("%.2f", details.multiplier)).append("\n");
            
            if (details.isDynamicCalculation()) {
                result.append("使用动态计算\n");
                result.append("僚机详情:\n");
                
                for (int i = 0; i < Math.min(details.wingmanDPs.size(), details.wingmanContributions.size()); i++) {
                    int wingmanDP = details.wingmanDPs.get(i);
                    float contribution = details.wingmanContributions.get(i);
                    result.append(String.format("  僚机%d: %dDP → %.3f贡献\n", i + 1, wingmanDP, contribution));
                }
                
                result.append("总贡献: ").append(String.format("%.3f", details.getTotalContribution())).append("\n");
            } else {
                result.append("使用固定惩罚\n");
            }
            
            return result.toString();
            
        } catch (Exception e) {
            // Errors come back inside the returned text instead of being thrown; the message part
            // may read "null" for exceptions without one.
            return "计算详情生成失败: " + e.getMessage();
        }
    }
    
    /**
     * 检查舰船是否有自定义僚机配置
     */
    private static boolean hasCustomWingmanConfiguration(ShipAPI ship) {
        if (ship == null) {
            return false;
        }
        
        try {
            // 首先检查是否有非默认军官
            if (ship.getCaptain() == null || ship.getCaptain().isDefault()) {
                // 使用默认配置，不启用动态分配
                return false;
            }
            
            // 检查是否有编队配置
            String commanderId = ship.getCaptain().getId();
            // Squad size is looked up by captain id, which is the same key used for custom wingman
            // slots below.
            int squadSize = Moci_PilotManager.getSquadSize(commanderId);
            
            // 如果没有编队配置，不启用动态计算
            if (squadSize <= 0) {
                return false;
            }
            
            // 检查是否有自定义僚机配置
            for (int i = 0; i < squadSize; i++) {
                Moci_CustomWingmanManager.CustomWingmanShip customShip = 
                    Moci_CustomWingmanManager.getCustomWingmanShip(commanderId, i);
                // The first slot found with a custom ship ends the scan; slots are numbered 0 to
                // squadSize - 1.
                if (customShip != null) {
                    return true;
                }
            }
            
            // 即使有编队但没有自定义配置，也不启用动态计算
            // 动态计算必须基于用户实际配置的自定义僚机
            return false;
            
        } catch (Exception e) {
            // Lookup failures count as having no custom wingmen, so the tooltip quietly shows the
            // fixed penalty.
            return false;
        }
    }
    
    /**
     * 验证输入参数
     */
    private static boolean validateInputs(TooltipMakerAPI tooltip, ShipAPI ship) {
        // Returns true only when both arguments are non-null.
        return tooltip != null && ship != null;
    }
}
