/*
 * Draws a glow that follows one projectile. Every 0.3 seconds while the projectile is in play, it
 * spawns a visual EMP arc from the projectile to the closest live ship of a different owner within
 * range. The plugin is created for a weapon, and attachToProjectile then binds the projectile.
 * advance tracks the projectile's position and marks the plugin expired once the projectile leaves
 * play or expires.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.BaseCombatLayeredRenderingPlugin;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEngineLayers;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ViewportAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.graphics.SpriteAPI;
import com.fs.starfarer.api.util.IntervalUtil;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;

/**
 * 重力炮弹的辉光：跟随炮弹的分层渲染插件
 * 炮弹存在期间绘制紫色辉光，并周期性地向 MAX_ARC_RANGE 内最近的敌舰放出电弧（仅视觉）
 */
public class Moci_GravityCannonChargeGlow extends BaseCombatLayeredRenderingPlugin {

    // 电弧最大距离（奇点爆炸范围在此基础上再加50）
    public static final float MAX_ARC_RANGE = 250f;

    private static final Color GLOW_COLOR = new Color(180, 90, 255, 200);
    private static final Color ARC_CORE_COLOR = new Color(255, 255, 255, 255);

    private final WeaponAPI weapon;
    private final SpriteAPI glowSprite;
    private final IntervalUtil arcInterval = new IntervalUtil(0.3f, 0.3f);
    private DamagingProjectileAPI projectile;
    private boolean expired = false;

    public Moci_GravityCannonChargeGlow(WeaponAPI weapon) {
        this.weapon = weapon;
        this.glowSprite = Global.getSettings().getSprite("graphics/fx/Moci_singularity_glow.png");
        // Draws on the layer above ships and missiles.
        this.layer = CombatEngineLayers.ABOVE_SHIPS_AND_MISSILES_LAYER;
    }

    /**
     * 绑定到炮弹，辉光随炮弹移动
     */
    public void attachToProjectile(DamagingProjectileAPI projectile) {
        this.projectile = projectile;
        // entity is set only once the plugin is added to the engine, so binding before that skips
        // this copy; advance updates the position every frame afterwards.
        if (entity != null) {
            entity.getLocation().set(projectile.getLocation());
        }
    }

    @Override
    public void advance(float amount) {
        CombatEngineAPI engine = Global.getCombatEngine();
        // A plugin that was never attached expires on its first advance.
        if (projectile == null || !engine.isEntityInPlay(projectile) || projectile.isExpired()) {
            expired = true;
            return;
        }
        entity.getLocation().set(projectile.getLocation());

        arcInterval.advance(amount);
        if (arcInterval.intervalElapsed()) {
            ShipAPI nearest = null;
            float best = MAX_ARC_RANGE;
            for (ShipAPI ship : engine.getShips()) {
                if (!ship.isAlive() || ship.getOwner() == weapon.getShip().getOwner()) continue;
                // Distance is measured to the ship's edge through its collision radius, so a large
                // ship whose center lies beyond 250 can still be picked; any owner other than the
                // firing ship's owner is a candidate.
                float dist = Misc.getDistance(ship.getLocation(), projectile.getLocation()) - ship.getCollisionRadius();
                if (dist < best) {
                    best = dist;
                    nearest = ship;
                }
            }
            if (nearest != null) {
                engine.spawnEmpArcVisual(projectile.getLocation(), projectile, nearest.getLocation(), nearest, 10f, GLOW_COLOR, ARC_CORE_COLOR);
            }
        }
    }

    @Override
    public boolean isExpired() {
        return expired;
    }

    @Override
    public float getRenderRadius() {
        // Matches the arc reach, so the engine treats the plugin as visible across that whole
        // radius.
        return MAX_ARC_RANGE;
    }

    @Override
    public void render(CombatEngineLayers layer, ViewportAPI viewport) {
        // Draws a fixed 60 by 60 additive sprite at the projectile's current position.
        if (projectile == null) return;
        glowSprite.setColor(GLOW_COLOR);
        glowSprite.setSize(60f, 60f);
        glowSprite.setAdditiveBlend();
        glowSprite.renderAtCenter(projectile.getLocation().x, projectile.getLocation().y);
    }
}
