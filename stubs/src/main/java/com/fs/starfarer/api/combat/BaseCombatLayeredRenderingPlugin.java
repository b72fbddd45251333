// Stand-in for Starsector's BaseCombatLayeredRenderingPlugin: drawn in one layer, never expires until overridden.
package com.fs.starfarer.api.combat;

import java.util.EnumSet;

public class BaseCombatLayeredRenderingPlugin implements CombatLayeredRenderingPlugin {
    protected CombatEntityAPI entity;
    protected CombatEngineLayers layer = CombatEngineLayers.ABOVE_SHIPS_LAYER;

    public void init(CombatEntityAPI entity) { this.entity = entity; }
    public void advance(float amount) {}
    public EnumSet<CombatEngineLayers> getActiveLayers() { return EnumSet.of(layer); }
    public boolean isExpired() { return false; }
    public boolean shouldPause() { return false; }
    public float getRenderRadius() { return 100f; }
    public void render(CombatEngineLayers layer, ViewportAPI viewport) {}
}
