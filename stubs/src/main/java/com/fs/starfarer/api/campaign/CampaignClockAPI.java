// Stand-in for Starsector's CampaignClockAPI: the sector's date.
package com.fs.starfarer.api.campaign;

public interface CampaignClockAPI {
    float convertToDays(float realSeconds);
    long getTimestamp();
    float getElapsedDaysSince(long timestamp);
}
