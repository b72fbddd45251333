// Stand-in for Starsector's CampaignFleetAIAPI: a fleet's AI.
package com.fs.starfarer.api.campaign;

public interface CampaignFleetAIAPI {
}
