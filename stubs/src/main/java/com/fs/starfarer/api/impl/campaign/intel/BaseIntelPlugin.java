// Stand-in for Starsector's BaseIntelPlugin: an intel item that the sector also advances as a script.
package com.fs.starfarer.api.impl.campaign.intel;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.campaign.comm.IntelInfoPlugin;
import com.fs.starfarer.api.ui.CustomPanelAPI;
import com.fs.starfarer.api.ui.IntelUIAPI;
import com.fs.starfarer.api.ui.SectorMapAPI;

import java.util.LinkedHashSet;
import java.util.Set;

public class BaseIntelPlugin implements IntelInfoPlugin, EveryFrameScript {
    protected Boolean important;

    /**
     * Always false here, and advance does nothing; Starsector's BaseIntelPlugin advance calls
     * advanceImpl, and its isDone turns true once the intel has ended.
     */
    public boolean isDone() { return false; }
    public boolean runWhilePaused() { return false; }
    public void advance(float amount) {}

    public String getSmallDescriptionTitle() { return null; }
    public boolean hasSmallDescription() { return true; }
    public boolean hasLargeDescription() { return false; }
    public void createLargeDescription(CustomPanelAPI panel, float width, float height) {}
    public void buttonPressConfirmed(Object buttonId, IntelUIAPI ui) {}
    public boolean doesButtonHaveConfirmDialog(Object buttonId) { return false; }
    public String getConfirmText(Object buttonId) { return "Are you sure?"; }
    public String getIcon() { return null; }

    public Set<String> getIntelTags(SectorMapAPI map) {
        Set<String> tags = new LinkedHashSet<>();
        if (isImportant()) tags.add("Important");
        return tags;
    }

    public boolean isHidden() { return false; }
    public boolean isPlayerVisible() { return !isHidden(); }
    public boolean isImportant() { return important != null && important; }
    public void setImportant(Boolean important) { this.important = important; }
}
