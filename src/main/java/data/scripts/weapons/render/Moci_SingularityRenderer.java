/*
 * Draws a sprite over each tracked projectile through one layered rendering plugin per combat
 * engine. getOrCreate keeps the renderer in the engine's custom data, so every later call in that
 * battle shares the same map. A projectile must go through trackProjectile before
 * configurePixelRadius takes effect. advance drops projectiles that have expired or left play, and
 * render draws the rest.
 */
package data.scripts.weapons.render;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.BaseCombatLayeredRenderingPlugin;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEngineLayers;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.ViewportAPI;
import com.fs.starfarer.api.graphics.SpriteAPI;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 奇点渲染器：每场战斗一个共享的分层渲染插件
 * 记录被追踪的奇点炮弹及其像素半径（核心半径、边缘宽度），炮弹存在期间逐个绘制
 */
public class Moci_SingularityRenderer extends BaseCombatLayeredRenderingPlugin {

    private static final String KEY = "Moci_SingularityRenderer";

    // 炮弹 -> {核心像素半径, 边缘像素宽度}
    private final Map<DamagingProjectileAPI, float[]> tracked = new LinkedHashMap<>();
    /**
     * Shared by every projectile: render sets its size before each draw, so no size carries over
     * from one projectile to the next.
     */
    private final SpriteAPI sprite;

    private Moci_SingularityRenderer() {
        sprite = Global.getSettings().getSprite("graphics/fx/Moci_singularity.png");
        layer = CombatEngineLayers.ABOVE_SHIPS_AND_MISSILES_LAYER;
    }

    /**
     * 获取本场战斗的渲染器，没有时创建并加入战斗
     */
    public static Moci_SingularityRenderer getOrCreate() {
        CombatEngineAPI engine = Global.getCombatEngine();
        // Outside combat there is no engine, so callers must handle a null renderer.
        if (engine == null) return null;
        Moci_SingularityRenderer renderer = (Moci_SingularityRenderer) engine.getCustomData().get(KEY);
        if (renderer == null) {
            renderer = new Moci_SingularityRenderer();
            engine.getCustomData().put(KEY, renderer);
            // The renderer is stored and registered together, only on creation, so repeat calls
            // never add it to the engine again.
            engine.addLayeredRenderingPlugin(renderer);
        }
        return renderer;
    }

    public boolean isTracked(DamagingProjectileAPI projectile) {
        return tracked.containsKey(projectile);
    }

    public void trackProjectile(DamagingProjectileAPI projectile) {
        // Tracking a projectile that is already tracked resets it to these defaults of a 10 px
        // core and a 2 px edge.
        tracked.put(projectile, new float[]{10f, 2f});
    }

    /**
     * 设置奇点的核心像素半径与边缘像素宽度
     */
    public void configurePixelRadius(DamagingProjectileAPI projectile, float coreRadius, float edgeWidth) {
        // Untracked projectiles are ignored, so trackProjectile must be called first.
        if (tracked.containsKey(projectile)) {
            tracked.put(projectile, new float[]{coreRadius, edgeWidth});
        }
    }

    @Override
    public void advance(float amount) {
        CombatEngineAPI engine = Global.getCombatEngine();
        Iterator<DamagingProjectileAPI> it = tracked.keySet().iterator();
        while (it.hasNext()) {
            DamagingProjectileAPI projectile = it.next();
            if (projectile.isExpired() || !engine.isEntityInPlay(projectile)) {
                // Removing through the iterator avoids a ConcurrentModificationException while
                // scanning the key set.
                it.remove();
            }
        }
    }

    @Override
    public float getRenderRadius() {
        // An unbounded radius keeps the engine from culling the plugin, since tracked projectiles
        // can be anywhere.
        return Float.MAX_VALUE;
    }

    @Override
    public void render(CombatEngineLayers layer, ViewportAPI viewport) {
        for (Map.Entry<DamagingProjectileAPI, float[]> e : tracked.entrySet()) {
            // The side length is the full diameter: a core of 10 and an edge of 2 give a 24 by 24
            // sprite.
            float size = 2f * (e.getValue()[0] + e.getValue()[1]);
            sprite.setSize(size, size);
            sprite.renderAtCenter(e.getKey().getLocation().x, e.getKey().getLocation().y);
        }
    }
}
