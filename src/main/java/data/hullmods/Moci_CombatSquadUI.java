/*
 * Builds the tooltip text and short status strings for the CombatSquad pilot system. It reads
 * on/off and mode settings from Moci_CombatSquadPilotIntegration and Moci_CombatSquadPilotConfig,
 * squad data from Moci_PilotManager, and commander ratings from Moci_CommanderEffects.
 * addCombatSquadDescription lays out the full block: a heading, the mode lines, squad details for
 * a real captain, and a closing explanation section. addSquadTooltip is a compact version for a
 * fleet member, and the two String methods give one-line summaries. Every PilotManager lookup is
 * keyed by the captain's id plus a persistent flag that is true whenever Global.getSector() is
 * non-null.
 */
package data.hullmods;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.ui.Alignment;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;

/**
 * CombatSquadUI
 * - 战斗小队系统的UI组件
 * - 提供详细的机师信息显示和TOOLTIP功能
 * - 与风船集成的UI扩展
 */
public class Moci_CombatSquadUI {

    // UI颜色定义
    private static final Color HEADER_COLOR = new Color(100, 165, 255);
    /**
     * These colour references are fetched from Misc once, when the class is initialized, and are
     * reused by every call.
     */
    private static final Color TEXT_COLOR = Misc.getTextColor();
    private static final Color POSITIVE_COLOR = Misc.getPositiveHighlightColor();
    private static final Color NEGATIVE_COLOR = Misc.getNegativeHighlightColor();
    private static final Color HIGHLIGHT_COLOR = Misc.getHighlightColor();
    private static final Color GRAY_COLOR = Misc.getGrayColor();

    /**
     * 添加战斗小队系统的详细描述到Tooltip
     */
    public static void addCombatSquadDescription(TooltipMakerAPI tooltip, ShipAPI ship, float width, boolean isForModSpec) {
        // pad spaces out sections and smallPad spaces lines within a section. Both are passed down
        // to the helper methods so spacing stays consistent.
        float pad = 10f;
        float smallPad = 3f;

        boolean systemEnabled = Moci_CombatSquadPilotIntegration.isPilotSystemEnabled();
        boolean useDynamicPilots = Moci_CombatSquadPilotConfig.useDynamicPilots();

        tooltip.addSectionHeading("=== CombatSquad 机师系统 ===", Alignment.MID, pad);

        // When the system is disabled, the method returns after two lines, so the mode lines,
        // squad details and explanation section are never added.
        if (!systemEnabled) {
            tooltip.addPara("机师系统当前已禁用。CombatSquad僚机将没有专属机师。",
                pad, NEGATIVE_COLOR);
            tooltip.addPara("可通过LunaLib设置或配置代码启用机师系统。",
                smallPad, GRAY_COLOR);
            return;
        }

        // 系统模式说明
        if (useDynamicPilots) {
            tooltip.addPara("当前模式: %s", pad, POSITIVE_COLOR, "动态机师模式");
            tooltip.addPara("- 机师会在战斗中获得经验并升级", smallPad, TEXT_COLOR);
            tooltip.addPara("- 指挥官技能影响整个编队表现", smallPad, TEXT_COLOR);
        } else {
            tooltip.addPara("当前模式: %s", pad, HIGHLIGHT_COLOR, "固定军官模式");
            tooltip.addPara("- 使用预设的固定军官配置", smallPad, TEXT_COLOR);
        }

        // 显示编队信息
        if (ship != null && ship.getCaptain() != null && !ship.getCaptain().isDefault()) {
            addSquadDetailedInfo(tooltip, ship, useDynamicPilots, pad, smallPad);
        } else {
            // An empty paragraph acts as a vertical spacer of height pad.
            tooltip.addPara("", pad);
            tooltip.addPara("需要为舰船分配指挥官才能建立机师编队。", smallPad, GRAY_COLOR);
        }

        // 系统说明
        addSystemExplanation(tooltip, pad, smallPad);
    }

    /**
     * 添加编队详细信息
     */
    private static void addSquadDetailedInfo(TooltipMakerAPI tooltip, ShipAPI ship, boolean useDynamicPilots, float pad, float smallPad) {
        PersonAPI commander = ship.getCaptain();
        String commanderId = commander.getId();
        // This flag is passed unchanged to every PilotManager call here and in addPilotStatistics,
        // so all lookups for one tooltip use the same setting.
        boolean persistent = Global.getSector() != null;

        if (useDynamicPilots) {
            // 检查是否已有编队
            int squadSize = Moci_PilotManager.getCurrentSquadSize(commanderId, persistent);
            // A size of zero or less is treated as no squad yet.
            if (squadSize > 0) {
                String squadName = Moci_PilotManager.getSquadName(commanderId, persistent);
                String commanderRating = Moci_CommanderEffects.getCommanderRating(commander);

                tooltip.addPara("", pad);
                tooltip.addPara("编队信息:", smallPad, HEADER_COLOR);
                tooltip.addPara("编队名称: %s", smallPad, new Color[]{POSITIVE_COLOR}, squadName);
                tooltip.addPara("指挥官: %s (%s)", smallPad, new Color[]{HIGHLIGHT_COLOR, POSITIVE_COLOR},
                    commander.getNameString(), commanderRating);
                tooltip.addPara("编队规模: %s 机", smallPad, HIGHLIGHT_COLOR, String.valueOf(squadSize));

                // 机师等级统计
                addPilotStatistics(tooltip, commanderId, squadSize, persistent, smallPad);

            } else {
                tooltip.addPara("", pad);
                tooltip.addPara("尚未建立机师编队。战斗开始时将自动创建。", smallPad, GRAY_COLOR);
            }
        } else {
            tooltip.addPara("", pad);
            tooltip.addPara("使用固定军官配置，CombatSquad僚机将配备标准军官。", smallPad, TEXT_COLOR);
        }
    }

    /**
     * 添加机师统计信息
     */
    private static void addPilotStatistics(TooltipMakerAPI tooltip, String commanderId, int squadSize, boolean persistent, float smallPad) {
        // The loop visits indices 0 to squadSize-1. Null pilots add nothing but still count in the
        // average's divisor. Example: size 4 with levels 6, 3, 5 and one null gives total 14, an
        // average of 3.5, and 2 elite pilots.
        int totalLevel = 0;
        int elitePilots = 0;
        float totalExperience = 0f;

        for (int i = 0; i < squadSize; i++) {
            PersonAPI pilot = Moci_PilotManager.getPilot(commanderId, i, persistent);
            if (pilot != null) {
                totalLevel += pilot.getStats().getLevel();
                totalExperience += Moci_PilotManager.getExperience(commanderId, i, persistent);
                // 5级及以上视为精英机师
                if (pilot.getStats().getLevel() >= 5) {
                    elitePilots++;
                }
            }
        }

        // The only caller passes a positive size, but this guard keeps the division safe if that
        // changes.
        float avgLevel = squadSize > 0 ? (float) totalLevel / squadSize : 0f;

        tooltip.addPara("机师统计:", smallPad, HEADER_COLOR);
        tooltip.addPara("平均等级: %s", smallPad, HIGHLIGHT_COLOR, String.format("%.1f", avgLevel));
        // The threshold uses integer division. With 5 pilots, squadSize/2 is 2, so 2 elite pilots
        // out of 5 already shows in the positive colour.
        tooltip.addPara("精英机师: %s/%s", smallPad,
            elitePilots >= squadSize / 2 ? POSITIVE_COLOR : TEXT_COLOR,
            String.valueOf(elitePilots), String.valueOf(squadSize));
        tooltip.addPara("总经验值: %s", smallPad, GRAY_COLOR, String.format("%.0f", totalExperience));
    }

    /**
     * 添加系统说明
     */
    private static void addSystemExplanation(TooltipMakerAPI tooltip, float pad, float smallPad) {
        tooltip.addSectionHeading("系统说明", Alignment.MID, smallPad);

        tooltip.addPara("- 可在LunaLib设置中切换机师模式", smallPad, TEXT_COLOR);
        tooltip.addPara("- 详细编队管理请查看 %s", smallPad, new Color[]{HIGHLIGHT_COLOR},
            "情报界面的CombatSquad管理");
    }

    /**
     * 为舰队成员添加简洁的编队信息tooltip
     */
    public static void addSquadTooltip(TooltipMakerAPI tooltip, FleetMemberAPI fleetMember) {
        // Unlike the full description, nothing at all is added for a null member or a captain
        // whose isDefault() is true.
        if (fleetMember == null) return;

        PersonAPI commander = fleetMember.getCaptain();
        if (commander == null || commander.isDefault()) return;

        if (!Moci_CombatSquadPilotIntegration.isPilotSystemEnabled()) {
            tooltip.addPara("CombatSquad机师系统: %s", 3f, NEGATIVE_COLOR, "已禁用");
            return;
        }

        boolean persistent = Global.getSector() != null;
        String commanderId = commander.getId();

        int squadSize = Moci_PilotManager.getCurrentSquadSize(commanderId, persistent);
        if (squadSize <= 0) {
            tooltip.addPara("CombatSquad编队: %s", 3f, GRAY_COLOR, "未建立");
            return;
        }

        String squadName = Moci_PilotManager.getSquadName(commanderId, persistent);
        String commanderRating = Moci_CommanderEffects.getCommanderRating(commander);

        tooltip.addPara("", 5f);
        tooltip.addPara("CombatSquad编队: %s", 3f, HEADER_COLOR, squadName);
        tooltip.addPara("指挥官: %s (%s)", 3f, TEXT_COLOR,
            commander.getNameString(), commanderRating);
        tooltip.addPara("编队规模: %s 机", 3f, TEXT_COLOR, String.valueOf(squadSize));

        // 简洁的机师信息
        StringBuilder pilotSummary = new StringBuilder("机师: ");
        // At most the first three indices are read, and null pilots are skipped. A comma goes
        // before every entry after index 0.
        for (int i = 0; i < Math.min(squadSize, 3); i++) { // 只显示前3个机师
            PersonAPI pilot = Moci_PilotManager.getPilot(commanderId, i, persistent);
            if (pilot != null) {
                String callsign = Moci_PilotManager.getCallsign(commanderId, i, persistent);
                int level = pilot.getStats().getLevel();
                if (i > 0) pilotSummary.append(", ");
                pilotSummary.append(callsign).append("(L").append(level).append(")");
            }
        }
        // The ellipsis depends only on size. A squad of 5 shows up to three entries followed by
        // "...".
        if (squadSize > 3) {
            pilotSummary.append("...");
        }

        tooltip.addPara(pilotSummary.toString(), 3f, TEXT_COLOR);
    }

    /**
     * 获取系统状态描述
     */
    public static String getSystemStatusDescription() {
        // The disabled check comes first, so the mode setting only matters while the system is
        // enabled.
        if (!Moci_CombatSquadPilotIntegration.isPilotSystemEnabled()) {
            return "机师系统已禁用";
        } else if (Moci_CombatSquadPilotConfig.useDynamicPilots()) {
            return "动态机师模式";
        } else {
            return "固定军官模式";
        }
    }

    /**
     * 获取编队简要统计
     */
    public static String getSquadBriefStats(FleetMemberAPI fleetMember) {
        // The guards run in the same order as in addSquadTooltip, but each failure returns a
        // descriptive string instead of adding nothing.
        if (fleetMember == null) return "无舰船信息";

        PersonAPI commander = fleetMember.getCaptain();
        if (commander == null || commander.isDefault()) return "无指挥官";

        if (!Moci_CombatSquadPilotIntegration.isPilotSystemEnabled()) {
            return "机师系统已禁用";
        }

        boolean persistent = Global.getSector() != null;
        String commanderId = commander.getId();
        int squadSize = Moci_PilotManager.getCurrentSquadSize(commanderId, persistent);

        if (squadSize <= 0) {
            return "未建立编队";
        }

        String squadName = Moci_PilotManager.getSquadName(commanderId, persistent);
        // For example, a squad named Alpha with 4 pilots yields "Alpha (4机)".
        return String.format("%s (%d机)", squadName, squadSize);
    }
}
