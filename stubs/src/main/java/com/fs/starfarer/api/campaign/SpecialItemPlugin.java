// Stand-in for Starsector's SpecialItemPlugin: what a special item shows and does.
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.econ.SubmarketAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import org.json.JSONException;

import java.awt.Color;
import java.util.Random;

public interface SpecialItemPlugin {
    /** Draws the ships, weapons and backgrounds an item's icon shows, between four corners. */
    interface SpecialItemRendererAPI {
        void renderWeaponWithCorners(String weaponId, float blX, float blY, float tlX, float tlY, float trX, float trY, float brX, float brY,
                                     float alphaMult, float glowMult, boolean withSpotlight);
        void renderShipWithCorners(String hullOrWingId, String fighterWingId, float blX, float blY, float tlX, float tlY, float trX, float trY,
                                   float brX, float brY, float alphaMult, float glowMult, boolean withSpotlight);
        void renderBGWithCorners(Color color, float blX, float blY, float tlX, float tlY, float trX, float trY, float brX, float brY,
                                 float alphaMult, float glowMult, boolean additive);
        void renderScanlinesWithCorners(float blX, float blY, float tlX, float tlY, float trX, float trY, float brX, float brY,
                                        float alphaMult, boolean additive);
    }

    void init(CargoStackAPI stack);
    void render(float x, float y, float w, float h, float alphaMult, float glowMult, SpecialItemRendererAPI renderer);
    int getPrice(MarketAPI market, SubmarketAPI submarket);
    String getName();
    String getDesignType();
    void createTooltip(TooltipMakerAPI tooltip, boolean expanded, CargoTransferHandlerAPI transferHandler, Object stackSource);
    boolean hasRightClickAction();
    boolean shouldRemoveOnRightClickAction();
    void performRightClickAction();
    String resolveDropParamsToSpecificItemData(String params, Random random) throws JSONException;
}
