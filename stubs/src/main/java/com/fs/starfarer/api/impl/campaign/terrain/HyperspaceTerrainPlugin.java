// Stand-in for Starsector's HyperspaceTerrainPlugin: hyperspace's clouds, kept as the arcs cleared of them.
package com.fs.starfarer.api.impl.campaign.terrain;

import com.fs.starfarer.api.campaign.CampaignTerrainPlugin;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import org.lwjgl.util.vector.Vector2f;

import java.util.ArrayList;
import java.util.List;

public class HyperspaceTerrainPlugin implements CampaignTerrainPlugin {
    /** x, y, inner radius, outer radius, start angle, end angle */
    public final List<float[]> clearedArcs = new ArrayList<>();
    private final SectorEntityToken entity;

    public HyperspaceTerrainPlugin(SectorEntityToken entity) {
        this.entity = entity;
    }

    public SectorEntityToken getEntity() { return entity; }

    /** Whether a point has been cleared of clouds. */
    public boolean isCleared(Vector2f p) {
        for (float[] a : clearedArcs) {
            float d = Vector2f.sub(p, new Vector2f(a[0], a[1]), null).length();
            float angle = (float) ((Math.toDegrees(Math.atan2(p.y - a[1], p.x - a[0])) + 360) % 360);
            if (d >= a[2] && d <= a[3] && (a[5] - a[4] >= 360 || (angle >= a[4] && angle <= a[5]))) return true;
        }
        return false;
    }
}
