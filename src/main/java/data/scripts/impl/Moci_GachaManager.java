/*
 * Runs a randomized reward draw and a limited-stock exchange shop for the player, both served by
 * one manager object kept in sector memory. Reward rows from one CSV go into a shared id-to-data
 * map and into three weighted pickers split by rarity. Officer rows from a second CSV go into
 * per-category maps. The draw and the shop both read these structures and bump a shared per-entry
 * counter, and an entry leaves the pickers once that counter reaches its use limit. Chosen rewards
 * are grouped by entry, each unit's quantity is rolled, and the totals go into the given cargo or
 * fleet; the remaining methods name, describe and draw the shop's stacks.
 */
package data.scripts.impl;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.CargoPickerListener;
import com.fs.starfarer.api.campaign.CargoStackAPI;
import com.fs.starfarer.api.campaign.CargoTransferHandlerAPI;
import com.fs.starfarer.api.campaign.CustomCampaignEntityAPI;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.SpecialItemData;
import com.fs.starfarer.api.campaign.SpecialItemPlugin.SpecialItemRendererAPI;
import com.fs.starfarer.api.campaign.SpecialItemSpecAPI;
import com.fs.starfarer.api.campaign.TextPanelAPI;
import com.fs.starfarer.api.campaign.econ.CommoditySpecAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.characters.FullName;
import com.fs.starfarer.api.characters.MutableCharacterStatsAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.graphics.SpriteAPI;
import com.fs.starfarer.api.impl.campaign.ids.Factions;
import com.fs.starfarer.api.impl.campaign.rulecmd.AddRemoveCommodity;
import com.fs.starfarer.api.loading.FighterWingSpecAPI;
import com.fs.starfarer.api.loading.IndustrySpecAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;
import com.fs.starfarer.api.util.WeightedRandomPicker;

import java.awt.Color;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Instance state is per manager, which getInstance keeps as one object in sector memory; the
 * substitute-item pickers are static and so are shared by every instance.
 */
public class Moci_GachaManager {
    /**
     * Sector memory key under which getInstance stores and finds the single manager.
     */
    private static final String MemKey = "$moci_gacha_manager";
    /**
     * Reward id to its data. Entries removed from the pickers with forGacha true stay here, so the
     * shop listener, tooltips and icon rendering can still resolve ids of exhausted entries.
     */
    private final Map<String, Moci_GachaData> dataMap = new HashMap<>();
    /**
     * Units of each reward id handed out so far, by draws and shop purchases together, so both
     * consume the same max_uses budget. It is never cleared, even on reload.
     */
    private final Map<String, Integer> Gacha_Recorder = new HashMap<>();
    /**
     * Ids of every officer loaded so far, used by the loader to skip rows it has already seen.
     * Drawing an officer removes it from Officer_Map but not from this set.
     */
    private final Set<String> Officer_Recorder = new HashSet<>();
    /**
     * Officer category to a map of officer id to data; an OFFICER reward's itemID names the
     * category it draws from.
     */
    private final Map<String, Map<String, officerData>> Officer_Map = new HashMap<>();
    /**
     * Fallback commodities handed out when an officer category is missing or empty. Each picker
     * holds one entry, so pick returns that id.
     */
    private static final WeightedRandomPicker<String> R_Officer_Instead_Item = new WeightedRandomPicker<>();
    private static final WeightedRandomPicker<String> SR_Officer_Instead_Item = new WeightedRandomPicker<>();
    private static final WeightedRandomPicker<String> SSR_Officer_Instead_Item = new WeightedRandomPicker<>();
    /**
     * Weighted pools of reward ids by rarity; addItem fills them and removeItem takes exhausted or
     * invalid ids out.
     */
    private final WeightedRandomPicker<String> R_Picker = new WeightedRandomPicker<>();
    private final WeightedRandomPicker<String> SR_Picker= new WeightedRandomPicker<>();
    private final WeightedRandomPicker<String> SSR_Picker = new WeightedRandomPicker<>();
    private static final Logger log = Global.getLogger(Moci_GachaManager.class);

    public static String gachaMemoryItem = null;
    public static int gachaMemoryItemNum = 0;
    /**
     * One roll r in [0,1) per draw: r < 0.005 picks SSR, r < 0.025 picks SR, anything else picks
     * R, giving 0.5%, 2% and 97.5% when all three pools have items.
     */
    private static final float SSR_CHANCE = 0.005f;
    private static final float SR_CHANCE = 0.02f;
    /**
     * Upper bound of the no-SSR counter: getLimitText subtracts the counter from it, and Gacha
     * resets the counter once it goes past this value.
     */
    public static final int NO_SSR_LIMIT = 100;//保底抽数
    public static final boolean HAS_Gacha_Pity_System = false; //启用保底系统

    static {
        // Fills each fallback picker with its single commodity id for the R, SR and SSR officer
        // tiers.
        R_Officer_Instead_Item.add("Moci_Vorttear");
        SR_Officer_Instead_Item.add("Moci_Mournscale");
        SSR_Officer_Instead_Item.add("Moci_Dracaryx");
    }
    /**
     * Places a "moci_gacha_entity" custom entity in the player's current star system and moves it
     * to the fleet's position.
     */
    public static void addTestObj(){
        CampaignFleetAPI player = Global.getSector().getPlayerFleet();
        CustomCampaignEntityAPI entity = player.getStarSystem().addCustomEntity("moci_gacha_entity_test", null, "moci_gacha_entity", "neutral");
        entity.getLocation().set(player.getLocation());
    }
    /**
     * Opens the exchange dialog. It builds a temporary shop cargo from the three pickers, then
     * lets the listener below check costs, grant the picked rewards and deduct the currencies.
     */
    public void showGachaShop(InteractionDialogAPI dialog, CargoAPI playerCargo){
        CargoAPI TraderCargo = Global.getFactory().createCargo(true);
        addShopCargo(TraderCargo,R_Picker);
        addShopCargo(TraderCargo,SR_Picker);
        addShopCargo(TraderCargo,SSR_Picker);

        // Every shop stack is a special item whose data is a reward id, which is how the listener
        // methods map picked stacks back to dataMap entries.
        dialog.showCargoPickerDialog("兑换", "确认", "取消", true, 300F, TraderCargo, new CargoPickerListener() {
            public void pickedCargo(CargoAPI cargo) {
                // An empty pick ends here, so nothing is granted and nothing is charged.
                if(cargo.isEmpty()) {
                    dialog.getTextPanel().addPara("未兑换商品");
                    return;
                }
                // Merges picked stacks by reward id; non-special stacks are ignored. For example,
                // stacks of 2 and 3 of one id become 5.
                Map<String, Integer> resultMap = new HashMap<>();
                for (CargoStackAPI stack:cargo.getStacksCopy()) {
                    if(!stack.isSpecialStack()) continue;
                    String id = stack.getSpecialDataIfSpecial().getData();
                    int num = (int) stack.getSize();
                    if(resultMap.containsKey(id)) num += resultMap.get(id);
                    resultMap.put(id,num);
                }
                TextPanelAPI text = dialog.getTextPanel();
                Map<String, Integer> costMap = new HashMap<>();
                Map<String, Integer> reqMap = new HashMap<>();
                // Every entry is checked before anything changes, so a shortfall on any one
                // currency aborts the whole exchange with nothing granted or removed.
                boolean hasInsufficientResources = false;

                if(!resultMap.isEmpty()){
                    // 检查资源是否足够
                    for (String id : resultMap.keySet()) {
                        // The id is expected to be in dataMap because addShopCargo lists only ids
                        // it found there.
                        Moci_GachaData data = dataMap.get(id);
                        int requestedQuantity = resultMap.get(id);
                        // reqMap keeps a running total per currency id, so entries sharing a
                        // currency are checked against their combined cost. For example, 3 units
                        // at 10 and then 2 units at 5 check 30, then 40.
                        int requiredCost = data.sellReqItemNum * requestedQuantity;
                        if(reqMap.containsKey(data.sellReqItemId)) requiredCost += reqMap.get(data.sellReqItemId);
                        reqMap.put(data.sellReqItemId, requiredCost);

                        // 检查资源类型
                        if (Global.getSettings().getCommoditySpec(data.sellReqItemId) != null) {
                            // 商品类型资源
                            int currentQuantity = (int) playerCargo.getCommodityQuantity(data.sellReqItemId);
                            // A currency id that resolves to a commodity spec is checked against
                            // the player's stock of that commodity. Any other id is treated as
                            // credits in the else branch.
                            if (currentQuantity < requiredCost) {
                                text.addPara("资源不足，无法兑换 " + data.name + " (需要 " + requiredCost + " 个 " +
                                        Global.getSettings().getCommoditySpec(data.sellReqItemId).getName() + "，当前拥有 " +
                                        currentQuantity + " 个)", Misc.getNegativeHighlightColor());
                                hasInsufficientResources = true;
                            }
                        } else {
                            // 星币资源
                            float currentCredits = playerCargo.getCredits().get();
                            // The credits path compares the same running total against the
                            // player's credit balance.
                            if (currentCredits < requiredCost) {
                                text.addPara("星币不足，无法兑换 " + data.name + " (需要 " + requiredCost + " 星币，当前拥有 " + (int)currentCredits + " 星币)", Misc.getNegativeHighlightColor());
                                hasInsufficientResources = true;
                            }
                        }
                    }

                    // One summary line is added after the per-entry shortage lines, and the method
                    // returns before the grant loop runs.
                    if (hasInsufficientResources) {
                        text.addPara("兑换失败：资源不足", Misc.getNegativeHighlightColor());
                        return;
                    }

                    // 所有资源检查通过，开始兑换
                    for (String id : resultMap.keySet()) {
                        // Second pass, reached only when every currency was sufficient: record
                        // usage, total the cost, then grant.
                        Moci_GachaData data = dataMap.get(id);
                        int count = resultMap.get(id);
                        // Purchases count toward the same budget as draws. For example, with
                        // maxUse 3, a prior record of 1 and a buy of 2, the record reaches 3 and
                        // the id leaves the pickers while its data stays.
                        int record = 0;
                        if (Gacha_Recorder.containsKey(id)) {
                            record = Gacha_Recorder.get(id);
                        }
                        record = record + count;
                        if((dataMap.get(id).maxUse > 0) && (record >= dataMap.get(id).maxUse)) removeItem(id,true);
                        Gacha_Recorder.put(id,record);

                        // Costs are summed per currency here and deducted once each after all
                        // grants.
                        int cost = data.sellReqItemNum * count;
                        if(costMap.containsKey(data.sellReqItemId))cost += costMap.get(data.sellReqItemId);
                        costMap.put(data.sellReqItemId,cost);
                        // 获取兑换物品
                        int num = 0;
                        // Each unit bought rolls getItemValue separately, and the results are
                        // summed. For example, 2 units of an entry with min 5 and max 5 give 10.
                        while (count > 0) {
                            count--;
                            num += data.getItemValue();
                        }
                        text.addPara("兑换了：" + data.name, Misc.getPositiveHighlightColor());
                        // Only the five types that addShopCargo lists can reach this dispatch;
                        // Credits and OFFICER entries never appear in the shop.
                        if (data.type == GachaType.Commodity) {
                            AddRemoveCommodity.addCommodityGainText(data.itemID, num, text);
                            playerCargo.addCommodity(data.itemID, num);
                        } else if (data.type == GachaType.Weapon) {
                            playerCargo.addWeapons(data.itemID, num);
                            AddRemoveCommodity.addWeaponGainText(data.itemID, num, text);
                        } else if (data.type == GachaType.Fighter) {
                            playerCargo.addFighters(data.itemID, num);
                            AddRemoveCommodity.addFighterGainText(data.itemID, num, text);
                        } else if (data.type == GachaType.SpecialItem) {
                            SpecialItemData specialItem = new SpecialItemData(data.itemID, data.param);
                            AddRemoveCommodity.addItemGainText(specialItem, num, text);
                            playerCargo.addSpecial(specialItem, num);
                        } else if (data.type == GachaType.ShipID) {
                            log.info("商店兑换舰船: ID=" + data.id + ", ItemID=" + data.itemID);
                            // A ship needs a known hull and a resolvable variant. num copies of
                            // that variant are then added to the cargo's fleet data.
                            if (Global.getSettings().getHullSpec(data.itemID) != null) {
                                String variantId = findValidVariantId(data.itemID);
                                if (variantId != null) {
                                    for (int i = 0; i < num; i++) playerCargo.getFleetData().addFleetMember(variantId);
                                    log.info("商店兑换成功生成舰船: HullID=" + data.itemID + ", VariantID=" + variantId);
                                } else {
                                    text.addPara("未知错误,舰船变体不存在：" + data.itemID);
                                    log.error("商店兑换舰船变体不存在: HullID=" + data.itemID);
                                }
                            } else {
                                text.addPara("未知错误,抽到非法舰船：" + data.id);
                                log.error("商店兑换非法舰船: ID=" + data.id + ", ItemID=" + data.itemID);
                            }
                        } else {
                            // Fallback message for a type with no branch above.
                            text.addPara("不支持直接出售的奖品：" + data.id);
                        }
                    }
                }
                // 扣除消耗品
                if (!costMap.isEmpty()) {
                    // Deducts each currency once, using the totals built in the grant loop and the
                    // same commodity-or-credits rule as the check.
                    for (String id : costMap.keySet()) {
                        int num = costMap.get(id);
                        if( Global.getSettings().getCommoditySpec(id) != null){
                            playerCargo.removeCommodity(id, num);
                            AddRemoveCommodity.addCommodityLossText(id, num, text);
                        } else {
                            playerCargo.getCredits().subtract(num);
                            AddRemoveCommodity.addCreditsLossText(num, text);
                        }
                    }
                }
            }

            // Cancelling only prints a note; the shop cargo was temporary and nothing was charged.
            public void cancelledCargoSelection() {
                dialog.getTextPanel().addPara("取消兑换");
            }

            // Rebuilds the side panel after each change in the picker. It shows current holdings
            // of the three exchange commodities and credits, the total cost of the whole
            // selection, and the cost change of the stack being moved.
            public void recreateTextPanel(TooltipMakerAPI panel, CargoAPI cargo, CargoStackAPI pickedUp, boolean pickedUpFromSource, CargoAPI combined) {
                panel.addPara("当前拥有的兑换物品:", 20);
                // Each exchange commodity is shown with its icon when its spec exists, and as
                // plain text otherwise.
                int vorttear = (int) playerCargo.getCommodityQuantity("Moci_Vorttear");
                if(Global.getSettings().getCommoditySpec("Moci_Vorttear") != null){
                    TooltipMakerAPI vorttearImage = panel.beginImageWithText(Global.getSettings().getCommoditySpec("Moci_Vorttear").getIconName(), 30);
                    vorttearImage.addPara("涡珠 x " + vorttear, 10);
                    panel.addImageWithText(3);
                }else panel.addPara("涡珠 x " + vorttear,10);
                int mournscale = (int) playerCargo.getCommodityQuantity("Moci_Mournscale");
                if(Global.getSettings().getCommoditySpec("Moci_Mournscale") != null){
                    TooltipMakerAPI mournscaleImage = panel.beginImageWithText(Global.getSettings().getCommoditySpec("Moci_Mournscale").getIconName(), 30);
                    mournscaleImage.addPara("涡鳞珠 x " + mournscale, 10);
                    panel.addImageWithText(3);
                }else panel.addPara("涡鳞珠 x " + mournscale,10);
                int dracaryx = (int) playerCargo.getCommodityQuantity("Moci_Dracaryx");
                if(Global.getSettings().getCommoditySpec("Moci_Dracaryx") != null){
                    TooltipMakerAPI dracaryxImage = panel.beginImageWithText(Global.getSettings().getCommoditySpec("Moci_Dracaryx").getIconName(), 30);
                    dracaryxImage.addPara("涡龙珠 x " + dracaryx, 10);
                    panel.addImageWithText(3);
                }else panel.addPara("涡龙珠 x " + dracaryx,10);
                int credits = (int)playerCargo.getCredits().get();
                panel.addPara("星币: " + credits, 10);
                panel.addPara("", 10);
                panel.addPara("购买开销", 20);
                // Keyed by the data object; dataMap returns one instance per id, so stacks of one
                // id still merge.
                Map<Moci_GachaData, Integer> resultMap = new HashMap<>();
                if(combined != null) {
                    for (CargoStackAPI stack : combined.getStacksCopy()){
                        if(stack == null) continue;
                        if (stack.isSpecialStack()) {
                            Moci_GachaData data = dataMap.get(stack.getSpecialDataIfSpecial().getData());
                            int num = (int)stack.getSize();
                            if(resultMap.containsKey(data)) num += resultMap.get(data);
                            resultMap.put(data,num);
                        }
                    }
                }
                Map<String, Integer> costMap = new HashMap<>();
                if(!resultMap.isEmpty()){
                    for (Moci_GachaData data : resultMap.keySet()) {
                        int count = resultMap.get(data);
                        int cost = data.sellReqItemNum * count;
                        if(costMap.containsKey(data.sellReqItemId))cost += costMap.get(data.sellReqItemId);
                        costMap.put(data.sellReqItemId,cost);
                    }
                }
                // Each total turns to the negative highlight color when the player's holdings are
                // below it, and a single shortage note follows the list.
                if (!costMap.isEmpty()) {
                    boolean hasShortage = false;
                    for (String id : costMap.keySet()) {
                        Color color = Misc.getHighlightColor();
                        int num = costMap.get(id);
                        CommoditySpecAPI spec = Global.getSettings().getCommoditySpec(id);
                        if(spec == null) {
                            if (playerCargo.getCredits().get() < num) {
                                color = Misc.getNegativeHighlightColor();
                                hasShortage = true;
                            }
                            panel.addPara("星币 x " + num, color, 10);
                        } else {
                            if (playerCargo.getCommodityQuantity(id) < num) {
                                color = Misc.getNegativeHighlightColor();
                                hasShortage = true;
                            }
                            TooltipMakerAPI image = panel.beginImageWithText(Global.getSettings().getCommoditySpec(id).getIconName(), 30);
                            image.addPara(" x " + num, color, 10);
                            panel.addImageWithText(5);
                        }
                    }
                    if(hasShortage) panel.addPara("持有的兑换物不足 仅能兑换部分选中物品",Misc.getNegativeHighlightColor(),10);
                }

                // Shows the cost change of the stack in hand. A stack taken from the shop shows "
                // + " in the negative color, and one put back shows " - ". For example, 2 units at
                // 15 give 30.
                if(pickedUp != null && pickedUp.isSpecialStack() && pickedUp.getSpecialDataIfSpecial() != null){
                    panel.addPara("当前操作：",10);
                    String id = pickedUp.getSpecialDataIfSpecial().getData();
                    Moci_GachaData data = dataMap.get(id);
                    id = data.sellReqItemId;
                    CommoditySpecAPI spec = Global.getSettings().getCommoditySpec(id);
                    String add = " + ";
                    Color color = Misc.getNegativeHighlightColor();
                    if (!pickedUpFromSource) {
                        add = " - ";
                        color = Misc.getHighlightColor();
                    }
                    if(spec == null){
                        panel.addPara("星币" + add + data.sellReqItemNum*(int)pickedUp.getSize(),color,5);
                    } else {
                        TooltipMakerAPI image = panel.beginImageWithText(Global.getSettings().getCommoditySpec(id).getIconName(), 30);
                        image.addPara(add + data.sellReqItemNum*(int)pickedUp.getSize(),color,5);
                        panel.addImageWithText(5);
                    }
                }
            }
        });
    }

    /**
     * Lists one special stack per remaining entry in the picker. Entries need a positive maxUse
     * and a non-empty currency id. The quantity is maxUse minus units already handed out; for
     * example, maxUse 5 with a record of 2 lists 3.
     */
    public void addShopCargo(CargoAPI shop, WeightedRandomPicker<String> picker){
        if (picker.isEmpty()) return;
        for (String id : picker.getItems()) {
            if(dataMap.containsKey(id)){
                Moci_GachaData data = dataMap.get(id);
                if (data == null) continue;
                // maxUse of zero or less means unlimited for draws, but such entries are never
                // sold.
                if((data.maxUse <= 0) || data.sellReqItemId == null) continue;
                if (data.sellReqItemId.isEmpty()) continue;
                // 计算显示数量
                int num = data.maxUse;
                if (Gacha_Recorder.containsKey(id)) {
                    num -= Gacha_Recorder.get(id);
                }
                // Entries whose draws and purchases have used up their budget are left out, even
                // if they are still in a picker.
                if (num <= 0) continue;

                // 只显示可以出售的商品类型
                switch(data.type) {
                    case ShipID:
                    case Weapon:
                    case Commodity:
                    case Fighter:
                    case SpecialItem:
                        // 使用SpecialItem来代表可出售物品
                        shop.addSpecial(new SpecialItemData("moci_sell_item", id), num);
                        break;
                    default:
                        // 不支持直接出售的类型
                        break;
                }
            }
        }
    }

    /**
     * Returns the manager stored in sector memory, creating and storing an empty one on first use;
     * loadGachaData fills it separately.
     */
    public static Moci_GachaManager getInstance(){
        if(Global.getSector().getMemoryWithoutUpdate().contains(MemKey)){
            return (Moci_GachaManager) Global.getSector().getMemoryWithoutUpdate().get(MemKey);
        }
        Moci_GachaManager manager = new Moci_GachaManager();
        Global.getSector().getMemoryWithoutUpdate().set(MemKey,manager);
        return manager;
    }

    /**
     * Writes each pool and its weights to the text panel. SSR and SR lines show the entry's itemID
     * via dataMap, while R lines show the raw reward id.
     */
    public void outPutPool(TextPanelAPI text){
        text.addPara("/////卡池状况///////");
        if(SSR_Picker.isEmpty()) text.addPara("SSR卡池：空");
        else{
            text.addPara("SSR卡池：");
            for (String s : SSR_Picker.getItems()) {
                text.addPara(dataMap.get(s).itemID + " 权重：" + SSR_Picker.getWeight(s));
            }
        }
        if(SR_Picker.isEmpty()) text.addPara("SR卡池：空");
        else{
            text.addPara("SR卡池：");
            for (String s : SR_Picker.getItems()) {
                text.addPara(dataMap.get(s).itemID + " 权重：" + SR_Picker.getWeight(s));
            }
        }
        if(R_Picker.isEmpty()) text.addPara("R池：空");
        else{
            text.addPara("R卡池：");
            for (String s : R_Picker.getItems()) {
                text.addPara(s + " 权重：" + R_Picker.getWeight(s));
            }
        }
    }

    /**
     * Reads the no-SSR counter from the player person's memory, returning 0 when it has never been
     * set.
     */
    public static int getNoSSRNum(){
        int noSSR = 0;
        if(Global.getSector().getPlayerPerson().getMemoryWithoutUpdate().contains("$Moci_GachaNoSSRTime")){
            noSSR = Global.getSector().getPlayerPerson().getMemoryWithoutUpdate().getInt("$Moci_GachaNoSSRTime");
        }
        return noSSR;
    }

    /**
     * Remaining draws shown as NO_SSR_LIMIT minus the counter. For example, a counter of 37 shows
     * 63. Because Gacha resets the counter above 100, a value of 0 gets its own message.
     */
    public String getLimitText(){
        if(SSR_Picker.isEmpty()) return "SSR道具已经全部获得";
        int noSSR = getNoSSRNum();
        
        int num = NO_SSR_LIMIT - noSSR;
        if(num == 0) return "下次抽奖必得稀有道具";
        return "剩余保底次数 " + num;
    }

    /**
     * Performs time draws. Each draw picks an id by rarity, updates the no-SSR counter and the
     * usage record, and tallies the result. After the loop, all tallied rewards are granted and
     * one flavor line is printed.
     */
    public void Gacha(CargoAPI cargo, @NotNull TextPanelAPI text, int time) {
        Map<Moci_GachaData,Integer> resultMap = new HashMap<>();
        int noSSR = getNoSSRNum();
        String id;
        while (time > 0){
            // One roll is tested against cumulative thresholds, so an empty pool passes its share
            // down. With no SSR items, r < 0.005 also satisfies the SR test, giving SR 2.5%. With
            // SR empty too, every roll goes to R.
            double random = Math.random();
            time--;
            if (!SSR_Picker.isEmpty() && random < SSR_CHANCE) {
                id = SSR_Picker.pick();
                // An SSR draw resets the counter, and SR and R draws increment it.
                noSSR = 0;
            } else if (!SR_Picker.isEmpty() && random < (SSR_CHANCE + SR_CHANCE)) {
                id = SR_Picker.pick();
                noSSR++;
            } else if (!R_Picker.isEmpty()) {
                id = R_Picker.pick();
                noSSR++;
            } else {
                text.addPara("异常错误！奖品池中没有物品");
                // Reached only when all three pools are empty, so the remaining draws are
                // abandoned.
                break;
            }
            // The counter runs from 0 to 100. For example, 100 plus one more non-SSR draw gives
            // 101, which resets to 0.
            if(noSSR > NO_SSR_LIMIT) noSSR = 0;//重置保底计数器

            // Known ids are tallied and recorded. Once maxUse is positive and reached, the id
            // leaves the pickers, so later draws in this same call can no longer pick it.
            if(dataMap.containsKey(id)){
                Moci_GachaData data = dataMap.get(id);
                int num = 1;
                if(resultMap.containsKey(data)) num += resultMap.get(data);
                resultMap.put(data,num);

                int record = 0;
                if(Gacha_Recorder.containsKey(id)) record = Gacha_Recorder.get(id);
                record ++;
                if((dataMap.get(id).maxUse > 0) && (record >= dataMap.get(id).maxUse)) {
                    removeItem(id,true);
                }
                Gacha_Recorder.put(id,record);
            } else {
                // An id with no data is dropped from the pickers and dataMap, and the draw yields
                // nothing.
                text.addPara("未知错误,奖品池中存在没有数据的非法物资id：" + id +" 已移出卡池");
                removeItem(id,false);
            }
            // Written after every draw, so the stored counter stays current even if a later draw
            // breaks out of the loop.
            Global.getSector().getPlayerPerson().getMemoryWithoutUpdate().set("$Moci_GachaNoSSRTime",noSSR);
        }
        if (!resultMap.isEmpty()){
            String CreditText = null;
            String Text = null;
            String UniqueText = null;
            for (Moci_GachaData data : resultMap.keySet()) {
                int count = resultMap.get(data);
                int num = 0;
                // One getItemValue roll per unit drawn, summed. For example, 3 draws of an entry
                // with min 1 and max 1 give 3.
                while (count > 0){
                    count--;
                    num += data.getItemValue();
                }
                // 添加文本
                if(data.type == GachaType.Commodity){
                    AddRemoveCommodity.addCommodityGainText(data.itemID,num,text);
                    cargo.addCommodity(data.itemID,num);
                } else if(data.type == GachaType.Credits){
                    // Credits entries ignore itemID and param; the rolled total is added straight
                    // to the cargo's credits.
                    cargo.getCredits().add(num);
                    AddRemoveCommodity.addCreditsGainText(num,text);
                } else if(data.type == GachaType.Weapon){
                    cargo.addWeapons(data.itemID,num);
                    AddRemoveCommodity.addWeaponGainText(data.itemID,num,text);
                } else if(data.type == GachaType.Fighter){
                    cargo.addFighters(data.itemID,num);
                    AddRemoveCommodity.addFighterGainText(data.itemID,num,text);
                } else if(data.type == GachaType.SpecialItem){
                    SpecialItemData specialItem = new SpecialItemData(data.itemID, data.param);
                    AddRemoveCommodity.addItemGainText(specialItem,num,text);
                    cargo.addSpecial(specialItem,num);
                } else if(data.type == GachaType.ShipID){
                    log.info("抽卡获得舰船: ID=" + data.id + ", ItemID=" + data.itemID + ", 稀有度=" + data.rare);
                    // 检查舰船是否有效
                    if (Global.getSettings().getHullSpec(data.itemID) != null) {
                        String variantId = findValidVariantId(data.itemID);
                        if (variantId != null) {
                            for (int i = 0; i < num; i++) cargo.getFleetData().addFleetMember(variantId);
                            log.info("成功生成舰船: HullID=" + data.itemID + ", VariantID=" + variantId);
                        } else {
                            text.addPara("未知错误,舰船变体不存在：" + data.itemID);
                            log.error("舰船变体不存在: HullID=" + data.itemID);
                        }
                    } else {
                        text.addPara("未知错误,抽到非法舰船：" + data.id);
                        log.error("抽到非法舰船: ID=" + data.id + ", ItemID=" + data.itemID);
                    }
                } else if (data.type == GachaType.OFFICER){
                    for (int i = 0; i < num; i++) {
                        log.info("抽卡获得军官: ID=" + data.id + ", ItemID=" + data.itemID + ", 稀有度=" + data.rare);
                        // A fresh picker per unit, so the officer list reflects removals made by
                        // earlier units in this loop.
                        WeightedRandomPicker<String> picker = new WeightedRandomPicker<>();
                        Map<String, officerData> officers = null;
                        // 是否转换为替代物品
                        boolean out = false;
                        String coreType = null;
                        // 检查军官池是否存在且有效
                        officers = Officer_Map.get(data.itemID);
                        if(officers == null || officers.isEmpty()) {
                            out = true;
                            log.info("军官池为空或不存在，转换为涡珠: " + data.itemID);
                            // 如果军官池不存在，使用对应的替代物品
                            if("SSR_Officer".equals(data.itemID)){
                                picker = SSR_Officer_Instead_Item;
                                coreType = "涡龙珠";
                            }else if ("SR_Officer".equals(data.itemID)){
                                picker = SR_Officer_Instead_Item;
                                coreType = "涡鳞珠";
                            } else {
                                picker = R_Officer_Instead_Item;
                                coreType = "涡珠";
                            }
                        }else{
                            // 将可用的军官添加到选择器中
                            picker.addAll(officers.keySet());
                            log.info("可用军官池: " + data.itemID + ", 数量=" + officers.size() + ", 军官ID列表=" + officers.keySet());
                        }
                    
                        String pickedId = picker.pick();
                        log.info("选中的ID: " + pickedId + ", 是否转换为核心=" + out);
                    
                        if(out){
                            text.addPara("获得已有军官，自动转化为" + coreType, Misc.getHighlightColor());
                            AddRemoveCommodity.addCommodityGainText(pickedId,1,text);
                            // The fallback gives exactly one unit of the picked commodity per
                            // officer unit.
                            cargo.addCommodity(pickedId,1);
                            log.info("转换为涡珠完成: " + coreType + ", 物品ID=" + pickedId);
                        }else {
                            officerData officerInfo = officers.get(pickedId);
                            // The officer goes to the player fleet's officers rather than to the
                            // cargo argument. It is then removed from its category so it cannot be
                            // drawn again, and once the category is empty, further draws give the
                            // fallback commodity.
                            PersonAPI officer = officerInfo.genOfficer();
                            String hire = officerInfo.hireText;
                            log.info("生成军官: OfficerDataID=" + pickedId + ", 生成的军官名=" + officer.getNameString() + 
                                    ", 等级=" + officer.getStats().getLevel() + ", 性格=" + officer.getPersonalityAPI().getId());
                            if(hire != null) {
                                text.addPara(officer.getNameString() + ":" + hire);
                            }
                            Global.getSector().getPlayerFleet().getFleetData().addOfficer(officer);
                            AddRemoveCommodity.addOfficerGainText(officer,text);
                            // 从官员池中移除已抽中的官员，避免重复抽取
                            officers.remove(pickedId);
                            log.info("军官已添加到舰队，从池中移除: " + pickedId);
                        }
                    }
                } else text.addPara("未知类型奖品：" + data.id);

                // Picks the flavor line. The text of the last SSR entry seen wins. Otherwise the
                // first non-empty non-credits text is used, and otherwise the first credits text.
                // An entry without text resets Text to empty, which a later entry can still fill.
                if(data.text == null || data.text.isEmpty())Text = "";
                else{
                    if("SSR".equals(data.rare)) UniqueText = data.text;
                    else if(data.type == GachaType.Credits){
                        if(CreditText == null)CreditText = data.text;
                    }else{
                        if(Text == null || Text.isEmpty()) Text = data.text;
                    }
                }
            }
            // Only one flavor line is printed per call, whatever the number of entries drawn.
            if(UniqueText != null) text.addPara(UniqueText);
            else if(Text != null && !Text.isEmpty()) text.addPara(Text);
            else if(CreditText != null && !CreditText.isEmpty()) text.addPara(CreditText);
        }
    }

    /**
     * True for any id in dataMap, including entries already exhausted and removed from the
     * pickers; the loader relies on this to skip rows.
     */
    public boolean hasItem(String id){
        return dataMap.containsKey(id);
    }

    public boolean hasOfficer(String id){
        return Officer_Recorder.contains(id);
    }

    /**
     * Rarity strings other than "SR" and "SSR" go to the R pool. The data is stored under the same
     * id in every case.
     */
    public void addItem(String id, Moci_GachaData data, float weight, String rare){
        if("SR".equals(rare)) {
            SR_Picker.add(id,weight);
            dataMap.put(id,data);
        }
        else if("SSR".equals(rare)) {
            SSR_Picker.add(id,weight);
            dataMap.put(id,data);
        } else {
            R_Picker.add(id,weight);
            dataMap.put(id,data);
        }
    }

    /**
     * Creates the category map on first use. A repeated id in the same category replaces the
     * earlier data.
     */
    private void addOfficer(String category, String id, officerData data){
        if(!Officer_Map.containsKey(category)){
            Officer_Map.put(category,new HashMap<>());
        }
        Map<String, officerData> map = Officer_Map.get(category);
        map.put(id,data);
        Officer_Recorder.add(id);
    }

    /**
     * forGacha true only takes the id out of the pickers and keeps its data for the shop, tooltips
     * and rendering; false deletes the data too.
     */
    public void removeItem(String id, boolean forGacha){
        R_Picker.remove(id);
        SR_Picker.remove(id);
        SSR_Picker.remove(id);
        if (!forGacha) dataMap.remove(id);
    }

    /**
     * Removes the id from every category map as well as from the loaded-officer set.
     */
    public void removeOfficer(String id){
        for (Map<String, officerData> map : Officer_Map.values()) {
            map.remove(id);
        }
        Officer_Recorder.remove(id);
    }

    /**
     * Reward kinds. The loader maps the CSV strings to them, including "ShipId" to ShipID and
     * "Officer" to OFFICER.
     */
    public enum GachaType{
        Commodity,
        SpecialItem,
        ShipID,
        Credits, //只支持value不支持param
        Weapon,
        Fighter,
        OFFICER,
    }

    /**
     * Immutable description of one reward row. The private fields are read directly by the
     * enclosing manager for use limits, rarity and shop pricing.
     */
    public static class Moci_GachaData {
        public final String id;
        public final String name;
        public final GachaType type;
        public final String itemID;
        public final String param;
        public final float min;
        public final float max;
        public final String text;
        private final int maxUse;
        private final String rare;
        private final String sellReqItemId;
        private final int sellReqItemNum;

        // id 名字 类型 内容 参数 最小值 最大值 文本 最大抽到次数 稀有度 出售需求物品ID 出售需求物品数量
        public Moci_GachaData(String id, String name, GachaType type, String itemID, String param, float min, float max, String text, int maxUse, String rare, String sellReqItemId, int sellReqItemNum) {
            this.id = id;
            this.name = name;
            this.type = type;
            this.itemID = itemID;
            this.maxUse = maxUse;
            this.rare = rare;
            // An empty param becomes null, so SpecialItemData is built with no param rather than
            // an empty one.
            if(param != null && param.isEmpty())
                this.param = null;
            else
                this.param = param;
            this.min = min;
            this.max = max;
            this.text = text;
            this.sellReqItemId = sellReqItemId;
            this.sellReqItemNum = sellReqItemNum;
        }

        /**
         * Returns 1 when max is 0, and max when max equals min. Otherwise it returns min +
         * random*(|max-min|+1), truncated and at least 1. For example, min 2 and max 5 give 2 to
         * 5. A max below min, such as 5 and 2, gives 5 to 8.
         */
        public int getItemValue(){
            if(max != 0){
                if(max == min) return (int)max;
                else return Math.max(1, (int) (min + Math.random() * (Math.abs(max - min) + 1)));
            }
            return 1;
        }
    }

    /**
     * Loads reward rows and then officer rows into the manager. Rows with a blank id or one
     * starting with '#' are skipped. Rows whose id is already loaded are skipped unless
     * update_when_load is true, in which case they are removed and re-added. Usage records are
     * left untouched.
     */
    public static void loadGachaData(Moci_GachaManager manager) throws JSONException, IOException {
        Logger log = Global.getLogger(Moci_GachaManager.class);
        String file = "data/config/Moci_Gacha.csv";
        JSONArray csv = Global.getSettings().loadCSV(file);
        for (int x = 0; x < csv.length(); x++) {
            //不加载空行
            String id = csv.getJSONObject(x).getString("id");
            if (id == null || id.isEmpty() || id.startsWith("#")) continue;
            boolean override = csv.getJSONObject(x).optBoolean("update_when_load", false);
            // An existing id without the override flag keeps its current data. With the flag, the
            // old entry is fully removed so addItem starts fresh.
            if(manager.hasItem(id)) {
                //有id的情况下 没有覆写 不管
                if (!override) continue;
                //有id的情况 并且是覆写则需要更新
                manager.removeItem(id, false);
            }

            String typeString = csv.getJSONObject(x).getString("type");
            if(typeString == null || typeString.isEmpty()){
                log.error("loadGachaData - Empty Type - id: " + id);
                continue;
            }
            GachaType type;

            // Type strings must match exactly; an unrecognized one logs an error and skips the
            // row.
            switch (typeString){
                case "Commodity":
                    type = GachaType.Commodity;
                    break;
                case "SpecialItem":
                    type = GachaType.SpecialItem;
                    break;
                case "ShipId":
                    type = GachaType.ShipID;
                    break;
                case "Credits":
                    type = GachaType.Credits;
                    break;
                case "Weapon":
                    type = GachaType.Weapon;
                    break;
                case "Fighter":
                    type = GachaType.Fighter;
                    break;
                case "Officer":
                    type = GachaType.OFFICER;
                    break;
                default:
                    log.error("loadGachaData - Unknow Type - id: " + id);
                    continue;
            }

            String itemid = csv.getJSONObject(x).getString("item_id");
            // Only Credits rows may leave item_id empty, since only they never use it.
            if(itemid.isEmpty() && type != GachaType.Credits){
                log.error("loadGachaData - Empty ItemID - id: " + id);
                continue;
            }
            // Any officer whose id equals this reward id is removed from every category.
            manager.removeOfficer(id);
            String param = csv.getJSONObject(x).getString("param");
            if(param.isEmpty()) param = null;
            String text = csv.getJSONObject(x).getString("text");

            // Missing numeric columns default to 1. A missing require_item_in_shop defaults to
            // empty, which keeps the entry out of the shop.
            int min = csv.getJSONObject(x).optInt("min_value",1);
            int max = csv.getJSONObject(x).optInt("max_value",1);
            float weight = (float) csv.getJSONObject(x).optDouble("weight",1);
            int maxUse = csv.getJSONObject(x).optInt("max_uses",1);
            String rare = csv.getJSONObject(x).getString("rare");
            // Any rarity other than "SSR" or "SR" is stored as "R", matching addItem's default
            // pool.
            if(!("SSR".equals(rare) || "SR".equals(rare))) rare = "R";
            String name = csv.getJSONObject(x).optString("name");
            String sellReqItemId = csv.getJSONObject(x).optString("require_item_in_shop","");
            int sellReqItemNum = csv.getJSONObject(x).optInt("shop_require_num",1);

            manager.addItem(id,new Moci_GachaData(id,name,type,itemid,param,min,max,text,maxUse,rare,sellReqItemId,sellReqItemNum),weight,rare);
        }

        // Officer rows need both an id and a category. The category must match an OFFICER reward's
        // item_id for those officers to be drawn.
        file = "data/config/Moci_Gacha_Officer.csv";
        csv = Global.getSettings().loadCSV(file);
        for (int x = 0; x < csv.length(); x++) {
            //不加载空行
            String id = csv.getJSONObject(x).getString("id");
            if (id == null || id.isEmpty() || id.startsWith("#")) continue;
            String category = csv.getJSONObject(x).getString("category");
            if (category == null || category.isEmpty() || category.startsWith("#")) continue;
            //有id的情况下 没有覆写 不管
            if(manager.hasOfficer(id) && !csv.getJSONObject(x).optBoolean("update_when_load", false)) continue;

            String name = csv.getJSONObject(x).optString("name","无效姓名");
            String lastName = csv.getJSONObject(x).optString("last_name","无效姓名");
            // A non-empty sprite path is loaded as a texture now, so the portrait is ready when an
            // officer is generated.
            String spriteName = csv.getJSONObject(x).optString("sprite",null);
            if(spriteName.isEmpty()) spriteName = null;
            else Global.getSettings().loadTexture(spriteName);
            FullName.Gender gender = FullName.Gender.MALE;
            String genderString = csv.getJSONObject(x).optString("gender","MALE");
            // Only the exact strings "FEMAIL" and "ANY" change the gender; every other value
            // leaves MALE.
            if ("FEMAIL".equals(genderString)) gender = FullName.Gender.FEMALE;
            if ("ANY".equals(genderString)) gender = FullName.Gender.ANY;

            int level = csv.getJSONObject(x).optInt("level",1);
            // -1 means no cap: genOfficer writes the caps to memory only when they are positive.
            int maxLevel = csv.getJSONObject(x).optInt("max_level",-1);
            int maxElite = csv.getJSONObject(x).optInt("max_elite",-1);

            Set<String> skills = getStringSet(csv.getJSONObject(x).optString("skills",""));
            Set<String> eliteSkills =  getStringSet(csv.getJSONObject(x).optString("elite_skills",""));

            String personality = csv.getJSONObject(x).optString("personality","steady");
            // Personality is kept only when it is one of these four values; anything else becomes
            // "steady".
            if(!("cautious".equals(personality) || "timid".equals(personality) || "reckless".equals(personality) || "aggressive".equals(personality))){
                personality = "steady";
            }
            String hireText = csv.getJSONObject(x).optString("hire_text");
            // An empty hire text becomes null, so Gacha prints no hire line for that officer.
            if(hireText != null && hireText.isEmpty()) hireText = null;
            officerData data = new officerData(id, lastName, name, spriteName, gender, level, maxLevel, maxElite, skills, eliteSkills, personality, hireText);
            manager.addOfficer(category,id,data);
        }
    }

    /**
     * Splits on commas, strips leading and trailing space characters, and drops empty pieces. For
     * example, "a, b ,,c" gives {a, b, c}. A null or empty input gives an empty set, never null.
     */
    public static Set<String> getStringSet(String string) {
        Set<String> set = null;
        if (string != null && !string.isEmpty()) {
            set = new HashSet<>();
            String[] parts = string.split(",");
            String[] arr = parts;
            int len = parts.length;

            for(int i = 0; i < len; ++i) {
                String s = arr[i];

                for(; s.startsWith(" "); s = s.substring(1)) {
                }

                for(; s.endsWith(" "); s = s.substring(0, s.length() - 1)) {
                }

                if (!s.isEmpty()) {
                    set.add(s);
                }
            }
        } else {
            set = new HashSet<>();
        }

        return set;
    }


    // 军官数据内部类
    private static class officerData {
        /**
         * Also written as the generated person's id, so every copy of this officer carries the
         * same id.
         */
        private final String id;
        private final String lastName;
        private final String name;
        private final String spriteName;
        private final FullName.Gender gender;
        private final int level;
        private final int maxLevel;
        private final int maxElite;
        private final Set<String> skills;
        private final Set<String> eliteSkills;
        private final String personality;
        private final String hireText;

        private officerData(String id, String lastName, String name, String spriteName, FullName.Gender gender, int level, int maxLevel, int maxElite,
                            Set<String> skills, Set<String> eliteSkills, String personality, String hireText) throws IOException {
            this.id = id;
            this.lastName = lastName;
            this.name = name;
            this.spriteName = spriteName;
            this.gender = gender;
            this.level = level;
            this.maxLevel = maxLevel;
            this.maxElite = maxElite;
            this.skills = skills;
            this.eliteSkills = eliteSkills;
            this.personality = personality;
            this.hireText = hireText;
        }


        /**
         * Starts from a random independent-faction person, then overwrites the name, personality,
         * portrait, id and level. Regular skills are set to level 1 and elite skills after them to
         * level 2, so a skill listed in both ends elite. The caps go into the person's memory.
         */
        public PersonAPI genOfficer() {
            PersonAPI person = Global.getSector().getFaction(Factions.INDEPENDENT).createRandomPerson();
            person.setName(new FullName(this.name, this.lastName, this.gender));
            person.setPersonality(personality);
            person.setPortraitSprite(spriteName);
            person.setId(id);

            //等级
            MutableCharacterStatsAPI stats = person.getStats();
            stats.setLevel(level);
            //技能
            if(!skills.isEmpty()){
                for(String skill : skills){
                    stats.setSkillLevel(skill,1);
                }
            }
            if(!eliteSkills.isEmpty()){
                for(String skill : eliteSkills){
                    stats.setSkillLevel(skill,2);
                }
            }
            //等级与精英技能上限
            MemoryAPI memory = person.getMemoryWithoutUpdate();
            if(maxLevel > 0) memory.set("$officerMaxLevel",maxLevel);
            if(maxElite > 0) memory.set("$officerMaxEliteSkills",maxElite);
            return person;
        }
    }

    /**
     * Falls back to a "missing item" text when the id is unknown, and to a "nameless item" text
     * when the name is empty.
     */
    public String getGachaItemName (String id) {
        Moci_GachaData data = dataMap.get(id);
        if(data == null){
            return "不存在的商品： " + id;
        }
        if(data.name != null && !data.name.isEmpty()){
            return data.name;
        }
        return "无名商品： " + id;
    }

    /**
     * Shows the reward name, then a price section only when a currency id is set. The price is in
     * credits when the id has no commodity spec, and as the commodity's icon, name and amount
     * otherwise.
     */
    public void createGachaItemTooltip(TooltipMakerAPI tooltip, boolean expanded, CargoTransferHandlerAPI transferHandler, Object stackSource, String id) {
        float pad = 3;
        tooltip.addPara(getGachaItemName(id), pad);
        Moci_GachaData data = dataMap.get(id);
        if(data.sellReqItemId == null || data.sellReqItemId.isEmpty()) return;
        tooltip.addPara("售价", 10);
        id = data.sellReqItemId;
        CommoditySpecAPI spec = Global.getSettings().getCommoditySpec(id);
        if(spec == null){
            tooltip.addPara("星币: " + data.sellReqItemNum, 10);
        } else {
            TooltipMakerAPI image = tooltip.beginImageWithText(Global.getSettings().getCommoditySpec(id).getIconName(), 40);
            image.addPara(spec.getName() + " " + data.sellReqItemNum + " 单位", 10);
            tooltip.addImageWithText(10);
        }
    }


    /**
     * Draws the shop stack's icon across the whole cell by reward type. A fallback sprite is used
     * when a commodity, special item or fighter wing cannot be resolved. Credits and OFFICER
     * entries draw nothing.
     */
    @SuppressWarnings("ConstantConditions")
    public void renderGachaItem(float x, float y, float w, float h, float alphaMult, float glowMult, SpecialItemRendererAPI renderer, String id) {
        float X = w/2, Y = h/2, cx = x + X,cy = y + Y;
        float blX = x, blY = y;
        float tlX = x, tlY = y+h;
        float trX = x+w, trY = y+h;
        float brX = x+w, brY = y;
        Moci_GachaData data = dataMap.get(id);
        SpriteAPI nothing = Global.getSettings().getSprite("default_sell_Item","bpOverlayShip");
        if(data.type == GachaType.Weapon){
            // 渲染武器
            String weaponId = data.itemID;
            renderer.renderWeaponWithCorners(weaponId, blX, blY, tlX, tlY, trX, trY, brX, brY, alphaMult, glowMult * 0.5f, false);
        }else if (data.type == GachaType.Fighter) {
            // 渲染战机 - 用战机变体的舰体来渲染
            FighterWingSpecAPI spec = Global.getSettings().getFighterWingSpec(data.itemID);
            if (spec == null) {
                nothing.renderWithCorners(blX, blY, tlX, tlY, trX, trY, brX, brY);
            } else {
                // Fighters are drawn as the hull of the wing's variant.
                String hullId = spec.getVariant().getHullSpec().getHullId();
                renderer.renderShipWithCorners(hullId, null, blX, blY, tlX, tlY, trX, trY, brX, brY, alphaMult, glowMult * 0.5f, false);
            }
        }else if (data.type == GachaType.ShipID) {
            // 渲染舰船
            String hullId = data.itemID;
            renderer.renderShipWithCorners(hullId, null, blX, blY, tlX, tlY, trX, trY, brX, brY, alphaMult, glowMult * 0.5f, false);
        }else if (data.type == GachaType.Commodity) {
            // 渲染物品栏物品
            CommoditySpecAPI spec = Global.getSettings().getCommoditySpec(data.itemID);
            // A commodity draws its own icon when its spec exists, and the fallback sprite
            // otherwise.
            if(spec != null) nothing = Global.getSettings().getSprite(spec.getIconName());
            nothing.renderWithCorners(blX, blY, tlX, tlY, trX, trY, brX, brY);
        }else if(data.type == GachaType.SpecialItem){
            SpecialItemSpecAPI spec = Global.getSettings().getSpecialItemSpec(data.itemID);
            if(spec != null) nothing = Global.getSettings().getSprite(spec.getIconName());
            nothing.renderWithCorners(blX, blY, tlX, tlY, trX, trY, brX, brY);
            //蓝图类特殊道具额外渲染蓝图内容
            if(spec != null){
                if(spec.getId().equals("ship_bp")){
                    renderShipBP(x, y, w, h, alphaMult, glowMult,renderer, data.param);
                }

                else if(spec.getId().equals("weapon_bp")){
                    renderWeaponBP(x, y, w, h, alphaMult, glowMult, renderer, data.param);
                }

                else if(spec.getId().equals("fighter_bp")){
                    renderFighterBP(x, y, w, h, alphaMult, glowMult, renderer, data.param);
                }

                else if(spec.getId().equals("industry_bp")){
                    renderIndustryBP(x, y, w, h, alphaMult, glowMult, renderer, data.param);
                }
            }
        }
    }

    /**
     * 查找有效的变体ID
     * 优先级：_Standard > _Base > 原舰船ID > null
     */
    private static String findValidVariantId(String hullId) {
        // 首先尝试 _Standard 后缀
        String standardVariant = hullId + "_Standard";
        // For a hull "x", the lookups are "x_Standard", "x_Base" and then "x". Callers print an
        // error when null comes back.
        if (Global.getSettings().getVariant(standardVariant) != null) {
            return standardVariant;
        }
        
        // 否则尝试 _Base 后缀
        String baseVariant = hullId + "_Base";
        if (Global.getSettings().getVariant(baseVariant) != null) {
            return baseVariant;
        }
        
        // 最后尝试原舰船ID作为变体
        if (Global.getSettings().getVariant(hullId) != null) {
            return hullId;
        }
        
        // 都找不到返回null
        return null;
    }


    /**
     * Draws a ship blueprint inside a skewed quad fixed around the cell center. Layers go
     * background, ship, scanlines, then a half-alpha black layer when known, then the overlay. An
     * unknown hull is drawn through the renderer's last flag, which is set to !known.
     */
    public void renderShipBP(float x, float y, float w, float h, float alphaMult, float glowMult, SpecialItemRendererAPI renderer, String hullId) {
        float cx = x + w/2, cy = y + h/2;
        float blX = cx - 30, blY = cy - 15;
        float tlX = cx - 20, tlY = cy + 26;
        float trX = cx + 23, trY = cy + 26;
        float brX = cx + 15, brY = cy - 18;

        boolean known = Global.getSector().getPlayerFaction().knowsShip(hullId);
        float mult = 1f;
        Color bgColor = Global.getSector().getPlayerFaction().getDarkUIColor();
        bgColor = Misc.setAlpha(bgColor, 255);
        renderer.renderBGWithCorners(bgColor, blX, blY, tlX, tlY, trX, trY, brX, brY, alphaMult * mult, glowMult * 0.5f * mult, false);

        renderer.renderShipWithCorners(hullId, null, blX, blY, tlX, tlY, trX, trY, brX, brY, alphaMult * mult, glowMult * 0.5f * mult, !known);

        SpriteAPI overlay = Global.getSettings().getSprite("ui", "bpOverlayShip");
        // The second setColor replaces the first, so the overlay takes the faction's bright UI
        // color.
        overlay.setColor(Color.green);
        overlay.setColor(Global.getSector().getPlayerFaction().getBrightUIColor());
        overlay.setAlphaMult(alphaMult);
        overlay.setNormalBlend();

        renderer.renderScanlinesWithCorners(blX, blY, tlX, tlY, trX, trY, brX, brY, alphaMult, false);

        if (known) {
            renderer.renderBGWithCorners(Color.black, blX, blY, tlX, tlY, trX, trY, brX, brY, alphaMult * 0.5f, 0, false);
        }

        overlay.renderWithCorners(blX, blY, tlX, tlY, trX, trY, brX, brY);
    }

    /**
     * Same layering as the ship blueprint, with slightly different corner offsets, the weapon
     * renderer and the weapon overlay sprite.
     */
    public void renderWeaponBP(float x, float y, float w, float h, float alphaMult, float glowMult, SpecialItemRendererAPI renderer, String weaponId) {
        float cx = x + w/2, cy = y + h/2;
        float blX = cx - 31, blY = cy - 16;
        float tlX = cx - 22, tlY = cy + 27;
        float trX = cx + 23, trY = cy + 27;
        float brX = cx + 15, brY = cy - 19;

        boolean known = Global.getSector().getPlayerFaction().knowsWeapon(weaponId);
        float mult = 1f;
        Color bgColor = Global.getSector().getPlayerFaction().getDarkUIColor();
        bgColor = Misc.setAlpha(bgColor, 255);
        renderer.renderBGWithCorners(bgColor, blX, blY, tlX, tlY, trX, trY, brX, brY, alphaMult * mult, glowMult * 0.5f * mult, false);

        renderer.renderWeaponWithCorners(weaponId, blX, blY, tlX, tlY, trX, trY, brX, brY, alphaMult * mult, glowMult * 0.5f * mult, !known);

        SpriteAPI overlay = Global.getSettings().getSprite("ui", "bpOverlayWeapon");
        overlay.setColor(Color.green);
        overlay.setColor(Global.getSector().getPlayerFaction().getBrightUIColor());
        overlay.setAlphaMult(alphaMult);
        overlay.setNormalBlend();

        renderer.renderScanlinesWithCorners(blX, blY, tlX, tlY, trX, trY, brX, brY, alphaMult, false);

        if (known) {
            renderer.renderBGWithCorners(Color.black, blX, blY, tlX, tlY, trX, trY, brX, brY, alphaMult * 0.5f, 0, false);
        }

        overlay.renderWithCorners(blX, blY, tlX, tlY, trX, trY, brX, brY);
    }

    public void renderFighterBP(float x, float y, float w, float h, float alphaMult, float glowMult, SpecialItemRendererAPI renderer, String wingId) {
        float cx = x + w/2, cy = y + h/2;
        // w and h are set after the center is computed, so they do not affect the corners.
        w = 40;
        h = 40;
        float blX = cx - 24, blY = cy - 17;
        float tlX = cx - 14, tlY = cy + 26;
        float trX = cx + 28, trY = cy + 25;
        float brX = cx + 20, brY = cy - 18;

        // Same layering as the ship blueprint, with the known check against fighters and the
        // fighter overlay sprite.
        boolean known = Global.getSector().getPlayerFaction().knowsFighter(wingId);
        float mult = 1f;
        Color bgColor = Global.getSector().getPlayerFaction().getDarkUIColor();
        bgColor = Misc.setAlpha(bgColor, 255);
        renderer.renderBGWithCorners(bgColor, blX, blY, tlX, tlY, trX, trY, brX, brY, alphaMult * mult, glowMult * 0.5f * mult, false);

        renderer.renderShipWithCorners(wingId, null, blX, blY, tlX, tlY, trX, trY, brX, brY, alphaMult * mult, glowMult * 0.5f * mult, !known);


        SpriteAPI overlay = Global.getSettings().getSprite("ui", "bpOverlayFighter");
        overlay.setColor(Color.green);
        overlay.setColor(Global.getSector().getPlayerFaction().getBrightUIColor());
        overlay.setAlphaMult(alphaMult);
        overlay.setNormalBlend();

        renderer.renderScanlinesWithCorners(blX, blY, tlX, tlY, trX, trY, brX, brY, alphaMult, false);

        if (known) {
            renderer.renderBGWithCorners(Color.black, blX, blY, tlX, tlY, trX, trY, brX, brY, alphaMult * 0.5f, 0, false);
        }

        overlay.renderWithCorners(blX, blY, tlX, tlY, trX, trY, brX, brY);
    }

    /**
     * Draws the industry's image in its own quad, with an extra additive pass scaled by glowMult
     * when it is positive. The image is dimmed with half-alpha black when the industry is known,
     * and scanlines come last with no overlay sprite.
     */
    public void renderIndustryBP(float x, float y, float w, float h, float alphaMult, float glowMult, SpecialItemRendererAPI renderer, String industryId) {
        float cx = x + w/2, cy = y + h/2;
        float blX = cx - 25, blY = cy - 14;
        float tlX = cx - 30, tlY = cy + 16;
        float trX = cx + 24, trY = cy + 22;
        float brX = cx + 30, brY = cy - 6;

        IndustrySpecAPI industry = Global.getSettings().getIndustrySpec(industryId);
        SpriteAPI sprite = Global.getSettings().getSprite(industry.getImageName());

        boolean known = Global.getSector().getPlayerFaction().knowsIndustry(industryId);
        float mult = 1f;
        sprite.setAlphaMult(alphaMult * mult);
        sprite.setNormalBlend();
        sprite.renderWithCorners(blX, blY, tlX, tlY, trX, trY, brX, brY);
        if (glowMult > 0) {
            sprite.setAlphaMult(alphaMult * glowMult * 0.5f * mult);
            sprite.setAdditiveBlend();
            sprite.renderWithCorners(blX, blY, tlX, tlY, trX, trY, brX, brY);
        }

        if (known) {
            renderer.renderBGWithCorners(Color.black, blX, blY, tlX, tlY, trX, trY, brX, brY, alphaMult * 0.5f, 0, false);
        }

        renderer.renderScanlinesWithCorners(blX, blY, tlX, tlY, trX, trY, brX, brY, alphaMult, false);
    }
}
