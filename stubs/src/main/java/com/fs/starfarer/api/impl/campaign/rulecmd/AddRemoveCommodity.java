// Stand-in for Starsector's AddRemoveCommodity: the dialog lines that say what the player gained or lost.
package com.fs.starfarer.api.impl.campaign.rulecmd;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.SpecialItemData;
import com.fs.starfarer.api.campaign.SpecialItemSpecAPI;
import com.fs.starfarer.api.campaign.TextPanelAPI;
import com.fs.starfarer.api.campaign.econ.CommoditySpecAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.combat.ShipVariantAPI;
import com.fs.starfarer.api.util.Misc;

public class AddRemoveCommodity {
    private static String commodity(String id) {
        CommoditySpecAPI spec = Global.getSettings().getCommoditySpec(id);
        return spec == null ? id : spec.getName();
    }

    public static void addCommodityGainText(String commodityId, int quantity, TextPanelAPI text) {
        text.addPara("Gained " + quantity + " × " + commodity(commodityId), Misc.getPositiveHighlightColor());
    }

    public static void addCommodityLossText(String commodityId, int quantity, TextPanelAPI text) {
        text.addPara("Lost " + quantity + " × " + commodity(commodityId), Misc.getNegativeHighlightColor());
    }

    /**
     * This stub prints the raw weapon id, where the game's method names the weapon from its spec.
     */
    public static void addWeaponGainText(String weaponId, int quantity, TextPanelAPI text) {
        text.addPara("Gained " + quantity + " × weapon " + weaponId, Misc.getPositiveHighlightColor());
    }

    /**
     * This stub prints the raw wing id, where the game's method names the wing from its spec.
     */
    public static void addFighterGainText(String wingId, int quantity, TextPanelAPI text) {
        text.addPara("Gained " + quantity + " × fighter wing " + wingId, Misc.getPositiveHighlightColor());
    }

    public static void addItemGainText(SpecialItemData item, int quantity, TextPanelAPI text) {
        SpecialItemSpecAPI spec = Global.getSettings().getSpecialItemSpec(item.getId());
        text.addPara("Gained " + quantity + " × " + (spec == null ? item.getId() : spec.getName()) + (item.getData() == null ? "" : " (" + item.getData() + ")"),
                Misc.getPositiveHighlightColor());
    }

    public static void addCreditsGainText(int credits, TextPanelAPI text) {
        text.addPara("Gained " + credits + " credits", Misc.getPositiveHighlightColor());
    }

    public static void addCreditsLossText(int credits, TextPanelAPI text) {
        text.addPara("Lost " + credits + " credits", Misc.getNegativeHighlightColor());
    }

    public static void addOfficerGainText(PersonAPI officer, TextPanelAPI text) {
        text.addPara("Gained officer " + officer.getNameString() + ", level " + officer.getStats().getLevel(), Misc.getPositiveHighlightColor());
    }

    public static void addFleetMemberGainText(ShipVariantAPI variant, TextPanelAPI text) {
        text.addPara("Gained ship " + variant.getHullSpec().getHullNameWithDashClass() + " (" + variant.getHullVariantId() + ")", Misc.getPositiveHighlightColor());
    }
}
