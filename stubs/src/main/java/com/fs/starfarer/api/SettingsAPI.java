// Stand-in for Starsector's SettingsAPI: the game's settings and the specs loaded from the data files.
package com.fs.starfarer.api;

import com.fs.starfarer.api.combat.ShipHullSpecAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import org.lwjgl.util.vector.Vector2f;
import com.fs.starfarer.api.characters.SkillSpecAPI;
import com.fs.starfarer.api.combat.ShipVariantAPI;
import com.fs.starfarer.api.graphics.SpriteAPI;
import com.fs.starfarer.api.loading.FighterWingSpecAPI;
import com.fs.starfarer.api.loading.WeaponSpecAPI;

public interface SettingsAPI {
    String getSpriteName(String category, String id);
    ShipHullSpecAPI getHullSpec(String hullId);
    ShipVariantAPI getVariant(String variantId);
    WeaponSpecAPI getWeaponSpec(String weaponId);
    SpriteAPI getSprite(String category, String id);
    FighterWingSpecAPI getFighterWingSpec(String wingId);
    ModManagerAPI getModManager();
    int getInt(String key);
    SkillSpecAPI getSkillSpec(String skillId);
    SpriteAPI getSprite(String path);
    float getTargetingRadius(Vector2f from, CombatEntityAPI target, boolean considerShield);
    ShipVariantAPI createEmptyVariant(String variantId, ShipHullSpecAPI hullSpec);
    org.json.JSONArray loadCSV(String path) throws java.io.IOException, org.json.JSONException;
    com.fs.starfarer.api.campaign.econ.CommoditySpecAPI getCommoditySpec(String commodityId);
    com.fs.starfarer.api.campaign.SpecialItemSpecAPI getSpecialItemSpec(String itemId);
    com.fs.starfarer.api.loading.IndustrySpecAPI getIndustrySpec(String industryId);
    void loadTexture(String path) throws java.io.IOException;
}
