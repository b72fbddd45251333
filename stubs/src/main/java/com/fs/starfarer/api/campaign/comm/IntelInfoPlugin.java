// Stand-in for Starsector's IntelInfoPlugin: an intel item and its screen.
package com.fs.starfarer.api.campaign.comm;

import com.fs.starfarer.api.ui.CustomPanelAPI;
import com.fs.starfarer.api.ui.IntelUIAPI;
import com.fs.starfarer.api.ui.SectorMapAPI;

import java.util.Set;

public interface IntelInfoPlugin {
    String getSmallDescriptionTitle();
    boolean hasSmallDescription();
    boolean hasLargeDescription();
    void createLargeDescription(CustomPanelAPI panel, float width, float height);
    void buttonPressConfirmed(Object buttonId, IntelUIAPI ui);
    boolean doesButtonHaveConfirmDialog(Object buttonId);
    String getConfirmText(Object buttonId);
    String getIcon();
    Set<String> getIntelTags(SectorMapAPI map);
    boolean isHidden();
    boolean isPlayerVisible();
    boolean isImportant();
    void setImportant(Boolean important);
}
