// Stand-in for Starsector's CombatLayeredRenderingPlugin: an effect that advances and draws in some layers.
package com.fs.starfarer.api.combat;

import java.util.EnumSet;

public interface CombatLayeredRenderingPlugin {
    void init(CombatEntityAPI entity);
    void advance(float amount);
    EnumSet<CombatEngineLayers> getActiveLayers();
    boolean isExpired();
    float getRenderRadius();
    void render(CombatEngineLayers layer, ViewportAPI viewport);
}
