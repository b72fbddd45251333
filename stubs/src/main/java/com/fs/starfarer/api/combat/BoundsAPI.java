// Stand-in for Starsector's BoundsAPI: a ship's outline as segments.
package com.fs.starfarer.api.combat;

import org.lwjgl.util.vector.Vector2f;

import java.util.List;

public interface BoundsAPI {
    interface SegmentAPI {
        Vector2f getP1();
    }

    List<SegmentAPI> getSegments();
}
