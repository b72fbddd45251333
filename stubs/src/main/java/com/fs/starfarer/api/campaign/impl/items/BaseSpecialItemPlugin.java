// Stand-in for Starsector's BaseSpecialItemPlugin: a special item named and priced by its spec, with no right-click action.
package com.fs.starfarer.api.campaign.impl.items;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CargoStackAPI;
import com.fs.starfarer.api.campaign.CargoTransferHandlerAPI;
import com.fs.starfarer.api.campaign.SpecialItemPlugin;
import com.fs.starfarer.api.campaign.SpecialItemSpecAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.econ.SubmarketAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import org.json.JSONException;

import java.util.Random;

public class BaseSpecialItemPlugin implements SpecialItemPlugin {
    protected CargoStackAPI stack;
    protected SpecialItemSpecAPI spec;

    public void init(CargoStackAPI stack) {
        this.stack = stack;
        this.spec = Global.getSettings().getSpecialItemSpec(stack.getSpecialDataIfSpecial().getId());
    }

    public void render(float x, float y, float w, float h, float alphaMult, float glowMult, SpecialItemRendererAPI renderer) {}
    public int getPrice(MarketAPI market, SubmarketAPI submarket) { return (int) (spec.getBasePrice() * getItemPriceMult()); }
    protected float getItemPriceMult() { return 1f; }
    public String getName() { return spec.getName(); }
    public String getDesignType() { return null; }
    /**
     * In this stub the tooltip holds only the item name, whereas the game's class also writes the
     * item's description.
     */
    public void createTooltip(TooltipMakerAPI tooltip, boolean expanded, CargoTransferHandlerAPI transferHandler, Object stackSource) {
        tooltip.addPara(getName(), 0f);
    }
    public boolean hasRightClickAction() { return false; }
    public boolean shouldRemoveOnRightClickAction() { return false; }
    public void performRightClickAction() {}
    public String resolveDropParamsToSpecificItemData(String params, Random random) throws JSONException { return null; }
}
