/*
 * Special-item plugin for cargo stacks whose special data string identifies a gacha item. Drawing,
 * naming and the item-specific tooltip are all handed to the Moci_GachaManager singleton, keyed by
 * that string. The plugin itself fixes the item's value at zero and turns off right-click use and
 * drop-parameter resolution.
 */
package data.scripts.campaign.impl.items;

import com.fs.starfarer.api.campaign.CargoStackAPI;
import com.fs.starfarer.api.campaign.CargoTransferHandlerAPI;
import com.fs.starfarer.api.campaign.SpecialItemPlugin;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.econ.SubmarketAPI;
import com.fs.starfarer.api.campaign.impl.items.BaseSpecialItemPlugin;
import com.fs.starfarer.api.ui.TooltipMakerAPI;

import data.scripts.impl.Moci_GachaManager;

import java.util.Random;

import org.json.JSONException;

public class MociSellShipBlueprintItemPlugin extends BaseSpecialItemPlugin {
    @Override
    public void init(CargoStackAPI stack) {
        super.init(stack);
    }

    @Override
    public void render(float x, float y, float w, float h, float alphaMult, float glowMult, SpecialItemPlugin.SpecialItemRendererAPI renderer) {
        // The special data string is the only per-item state here; getName and createTooltip look
        // up the same string again.
        String id = stack.getSpecialDataIfSpecial().getData();
        Moci_GachaManager.getInstance().renderGachaItem(x, y, w, h, alphaMult, glowMult, renderer, id);
    }

    /**
     * Both the direct price and the price multiplier return zero, so the item is worth nothing
     * whichever of the two a market consults.
     */
    @Override
    public int getPrice(MarketAPI market, SubmarketAPI submarket) {
        // 卖出价格固定为0
        return 0;
    }

    @Override
    protected float getItemPriceMult() {
        // 物品价格倍数设为0
        return 0f;
    }

    @Override
    public String getName() {
        return Moci_GachaManager.getInstance().getGachaItemName(stack.getSpecialDataIfSpecial().getData());
    }

    @Override
    public String getDesignType() {
        return null;
    }

    @Override
    public void createTooltip(TooltipMakerAPI tooltip, boolean expanded, CargoTransferHandlerAPI transferHandler, Object stackSource) {
        // The base tooltip is built first, then the manager appends its item-specific lines to the
        // same tooltip object.
        super.createTooltip(tooltip, expanded, transferHandler, stackSource);
        String id = stack.getSpecialDataIfSpecial().getData();
        Moci_GachaManager.getInstance().createGachaItemTooltip(tooltip, expanded, transferHandler, stackSource, id);
    }

    @Override
    public boolean hasRightClickAction() {
        return false;
    }

    @Override
    public boolean shouldRemoveOnRightClickAction() {
        return false;
    }

    @Override
    public void performRightClickAction() {
        // 右键点击不执行任何操作
    }

    /**
     * Returning null leaves drop-parameter specs without a resolved data string for this item.
     */
    @Override
    public String resolveDropParamsToSpecificItemData(String params, Random random) throws JSONException {
        // 不从掉落参数解析物品数据
        return null;
    }
}
