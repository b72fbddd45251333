/*
 * Runs a rules-script command whose first parameter picks an action on the player fleet's cargo
 * and the dialog. The check actions disable options the player cannot afford. checkGacha also
 * stores the chosen commodity and its per-pull cost in static fields of the manager, and the later
 * gacha action reads those fields to run the pulls and deduct the cost, so checkGacha must run
 * first. Other actions print intro or limit text, open the shop, or grant test commodities.
 */
package com.fs.starfarer.api.impl.campaign.rulecmd;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.TextPanelAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.util.Misc;

import data.scripts.impl.Moci_GachaManager;

import java.util.List;
import java.util.Map;

public class Moci_GachaCommand extends BaseCommandPlugin {

    @Override

    public boolean execute(String ruleId, InteractionDialogAPI dialog, List<Misc.Token> params, Map<String, MemoryAPI> memoryMap) {
        CargoAPI cargo = Global.getSector().getPlayerFleet().getCargo();

        // With no parameters nothing happens and the command still returns true.
        if (!params.isEmpty()) {
            String action = params.get(0).getString(memoryMap);
            TextPanelAPI text = dialog.getTextPanel();

            if ("showGachaInfo".equals(action)) {
                // 首次接触时显示装置介绍，之后显示简短提示
                if (!Global.getSector().getPlayerPerson().getMemoryWithoutUpdate().getBoolean("$Moci_GachaContacted")) {
                    text.addPara(
                        "你坐在了这台被称为\"泽科诺瓦发生装置\"的仪器前，旁边写着已经模糊掉了的字样，" +
                        "但你的技术人员识别后得出了这个装置是通过名为\"涡族\"的虚空生命体体内掉落的珍珠状物体运行的。" +
                        "你对此感到震惊，你显然不能理解这种东西的存在，尤其是它与这些奇怪生物之间的关联。"
                    );

                    Global.getSector().getPlayerPerson().getMemoryWithoutUpdate().set("$Moci_GachaContacted", true);
                } else {
                    text.addPara(
                        "你带着狩猎获得的各种\"涡珠\"，准备启动\"泽科诺瓦发生装置\"来获取神秘的奖励。"
                    );
                }
            } else if ("checkCommodity".equals(action)) {
                String commodityId = params.get(1).getString(memoryMap);
                int num = params.get(2).getInt(memoryMap);
                String optionId = params.get(3).getString(memoryMap);
                // The parameters are commodity id, required amount and option id; the option is
                // only ever disabled here, never re-enabled.
                if (cargo.getCommodityQuantity(commodityId) < num) {
                    dialog.getOptionPanel().setEnabled(optionId, false);
                }
            } else if ("checkGacha".equals(action)) {
                String commodityId = params.get(1).getString(memoryMap);
                int num = params.get(2).getInt(memoryMap);
                float quantity = cargo.getCommodityQuantity(commodityId);
                Moci_GachaManager.gachaMemoryItem = commodityId;
                Moci_GachaManager.gachaMemoryItemNum = num;

                // Each pull costs num units, so a batch of n pulls needs n times num; for example,
                // with num 5 and 60 held, the 20, 50 and 100 options are disabled while 1 and 10
                // stay enabled.
                if (quantity < 100 * num) dialog.getOptionPanel().setEnabled("moci_gacha_gacha100", false);
                if (quantity < 50 * num) dialog.getOptionPanel().setEnabled("moci_gacha_gacha50", false);
                if (quantity < 20 * num) dialog.getOptionPanel().setEnabled("moci_gacha_gacha20", false);
                if (quantity < 10 * num) dialog.getOptionPanel().setEnabled("moci_gacha_gacha10", false);
                if (quantity < num) dialog.getOptionPanel().setEnabled("moci_gacha_gacha1", false);
            } else if ("gacha".equals(action)) {
                // Returning false on these errors skips the pull and leaves the cargo untouched.
                if (Moci_GachaManager.gachaMemoryItem == null) {
                    text.addPara("异常错误 未记录抽卡资源id");
                    return false;
                }
                int num = params.get(1).getInt(memoryMap);
                if (num == 0) {
                    text.addPara("异常错误 抽卡次数0");
                    return false;
                }
                // Pulls run before the cost is removed, and the balance is not checked here. The
                // amount removed is the pull count times the stored per-pull cost, so 10 pulls at
                // 5 each removes 50.
                Moci_GachaManager.getInstance().Gacha(cargo, text, num);
                cargo.removeCommodity(Moci_GachaManager.gachaMemoryItem, num * Moci_GachaManager.gachaMemoryItemNum);
                AddRemoveCommodity.addCommodityLossText(Moci_GachaManager.gachaMemoryItem, num * Moci_GachaManager.gachaMemoryItemNum, text);
            } else if ("DEV_Item".equals(action)) {
                // Grants fixed amounts of three commodities and prints a gain line for each.
                cargo.addCommodity("Moci_Vorttear", 2000);
                cargo.addCommodity("Moci_Mournscale", 500);
                cargo.addCommodity("Moci_Dracaryx", 100);
                AddRemoveCommodity.addCommodityGainText("Moci_Vorttear", 2000, text);
                AddRemoveCommodity.addCommodityGainText("Moci_Mournscale", 500, text);
                AddRemoveCommodity.addCommodityGainText("Moci_Dracaryx", 100, text);
            } else if ("showGachaShop".equals(action)) {
                Moci_GachaManager.getInstance().showGachaShop(dialog, cargo);
            } else if (action.equals("showNoSSRLimit")) {
                dialog.getTextPanel().addPara("*" + Moci_GachaManager.getInstance().getLimitText());
            }
        }
        return true;
    }
}
