// Stand-in for Starsector's MissileRenderDataAPI: a loaded missile drawn on its rack.
package com.fs.starfarer.api.combat;

import com.fs.starfarer.api.graphics.SpriteAPI;

public interface MissileRenderDataAPI {
    SpriteAPI getSprite();
}
