// Stand-in for Starsector's FactionAPI: a faction, its relations, people and UI colours.
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.characters.FullName;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.characters.RelationshipAPI;
import com.fs.starfarer.api.util.WeightedRandomPicker;

import java.awt.Color;

public interface FactionAPI {
    String getId();
    String getDisplayName();
    boolean isNeutralFaction();
    void setRelationship(String factionId, RepLevel level);
    void setRelationship(String factionId, float rel);
    float getRelationship(String factionId);
    RepLevel getRelationshipLevel(String factionId);
    RelationshipAPI getRelToPlayer();
    PersonAPI createRandomPerson();
    WeightedRandomPicker<String> getPortraits(FullName.Gender gender);
    Color getBaseUIColor();
    Color getDarkUIColor();
    Color getBrightUIColor();
    boolean knowsShip(String hullId);
    boolean knowsWeapon(String weaponId);
    boolean knowsFighter(String wingId);
    boolean knowsIndustry(String industryId);
}
