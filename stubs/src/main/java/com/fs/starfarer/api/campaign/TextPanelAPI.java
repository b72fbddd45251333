// Stand-in for Starsector's TextPanelAPI: the dialog's text.
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.ui.LabelAPI;

import java.awt.Color;

public interface TextPanelAPI {
    LabelAPI addPara(String text);
    LabelAPI addPara(String text, Color color);
    void addSkillPanel(PersonAPI person, boolean showAll);
}
