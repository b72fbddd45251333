// Stand-in for Starsector's NebulaEditor: edits hyperspace's storm clouds, here by clearing arcs of it.
package com.fs.starfarer.api.impl.campaign.procgen;

import com.fs.starfarer.api.impl.campaign.terrain.HyperspaceTerrainPlugin;

public class NebulaEditor {
    private final HyperspaceTerrainPlugin terrain;

    public NebulaEditor(HyperspaceTerrainPlugin terrain) {
        this.terrain = terrain;
    }

    /** Clears the clouds between the two radii and angles around x, y. */
    public void clearArc(float x, float y, float innerRadius, float outerRadius, float startAngle, float endAngle, float noiseThreshold) {
        // noiseThreshold is ignored in this stub, unlike Starsector's editor, which uses it.
        terrain.clearedArcs.add(new float[]{x, y, innerRadius, outerRadius, startAngle, endAngle});
    }
}
