// Stand-in for Starsector's CampaignUIAPI: the campaign screen's messages.
package com.fs.starfarer.api.campaign;

import java.awt.Color;

public interface CampaignUIAPI {
    void addMessage(String text, Color color);
}
