/*
 * Renders one engine's exhaust below ships as three parts, all tinted one color and centered on
 * the engine point. A flame sprite is stretched by a smoothed thrust level, an additive glow fades
 * with that level, and a ring stays at a fixed size. advance eases the level toward 1 while the
 * ship accelerates, reverses or strafes, and toward 0.4 otherwise; render reads it. The setters
 * change the color and size multipliers, and the plugin expires once the ship dies or leaves play.
 */
package data.scripts.weapons.render;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.BaseCombatLayeredRenderingPlugin;
import com.fs.starfarer.api.combat.CombatEngineLayers;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipEngineControllerAPI;
import com.fs.starfarer.api.combat.ViewportAPI;
import com.fs.starfarer.api.graphics.SpriteAPI;

import java.awt.Color;
import java.util.EnumSet;

import org.lwjgl.util.vector.Vector2f;

/**
 * 单个引擎的尾焰模拟渲染：光晕、火焰与引擎口光圈
 * 加速时火焰变长，停止加速时回落
 */
public class Moci_Kratogen_EngineSimulator extends BaseCombatLayeredRenderingPlugin {

    private static final float BASE_FLAME_LENGTH = 40f;
    private static final float BASE_FLAME_WIDTH = 12f;
    private static final float BASE_GLOW_SIZE = 30f;

    private final ShipAPI ship;
    private final ShipEngineControllerAPI.ShipEngineAPI engine;
    private final SpriteAPI coreSprite;
    private final SpriteAPI glowSprite;
    private final SpriteAPI flameSprite;
    private final SpriteAPI circleSprite;

    private Color colorOverride = new Color(43, 149, 255, 210);
    private float lengthMult = 1f;
    private float widthMult = 1f;
    private float glowSizeMult = 1f;
    // 火焰强度 0~1，加速时升高
    private float flameLevel = 0f;

    public Moci_Kratogen_EngineSimulator(ShipAPI ship, ShipEngineControllerAPI.ShipEngineAPI engine, SpriteAPI coreSprite,
            SpriteAPI glowSprite, SpriteAPI flameSprite, SpriteAPI circleSprite) {
        this.ship = ship;
        this.engine = engine;
        this.coreSprite = coreSprite;
        this.glowSprite = glowSprite;
        this.flameSprite = flameSprite;
        this.circleSprite = circleSprite;
    }

    public void setColorOverride(Color colorOverride) {
        this.colorOverride = colorOverride;
    }

    public void setLengthMult(float lengthMult) {
        this.lengthMult = lengthMult;
    }

    public void setWidthMult(float widthMult) {
        this.widthMult = widthMult;
    }

    public void setGlowSizeMult(float glowSizeMult) {
        this.glowSizeMult = glowSizeMult;
    }

    @Override
    public void advance(float amount) {
        boolean thrusting = ship.getEngineController().isAccelerating() || ship.getEngineController().isStrafingLeft()
                || ship.getEngineController().isStrafingRight() || ship.getEngineController().isAcceleratingBackwards();
        // flameLevel starts at 0, so right after creation the flame grows in toward the 0.4 idle
        // level.
        float target = thrusting ? 1f : 0.4f;
        // Each frame closes amount * 5 of the gap, capped at the whole gap; at 60 frames per
        // second that is about 8 percent, so a jump from 0.4 to full thrust reaches 0.45 on the
        // first frame.
        flameLevel += (target - flameLevel) * Math.min(1f, amount * 5f);
    }

    @Override
    public EnumSet<CombatEngineLayers> getActiveLayers() {
        return EnumSet.of(CombatEngineLayers.BELOW_SHIPS_LAYER);
    }

    @Override
    public boolean isExpired() {
        return !ship.isAlive() || !Global.getCombatEngine().isEntityInPlay(ship);
    }

    @Override
    public void render(CombatEngineLayers layer, ViewportAPI viewport) {
        // A flamed-out ship draws nothing, while advance keeps easing the level.
        if (ship.getEngineController().isFlamedOut()) return;
        Vector2f loc = engine.getLocation();
        // The exhaust points opposite the ship's facing.
        float angle = ship.getFacing() + 180f;
        float length = BASE_FLAME_LENGTH * lengthMult * flameLevel;
        float width = BASE_FLAME_WIDTH * widthMult;
        float glow = BASE_GLOW_SIZE * glowSizeMult;

        // Only one flame is drawn: the core sprite when given, otherwise the flame sprite.
        SpriteAPI flame = coreSprite != null ? coreSprite : flameSprite;
        if (flame != null) {
            // setSize puts length on the sprite's height, and subtracting 90 turns that axis
            // toward the exhaust angle; the flame is centered on the engine point, so half of it
            // extends forward.
            flame.setAngle(angle - 90f);
            flame.setSize(width, length);
            flame.setColor(colorOverride);
            flame.setAdditiveBlend();
            flame.renderAtCenter(loc.x, loc.y);
        }
        if (glowSprite != null) {
            glowSprite.setSize(glow, glow);
            glowSprite.setColor(colorOverride);
            // Only the glow fades with the level; the flame changes length instead, and the ring
            // stays at width by width.
            glowSprite.setAlphaMult(flameLevel);
            glowSprite.setAdditiveBlend();
            glowSprite.renderAtCenter(loc.x, loc.y);
        }
        if (circleSprite != null) {
            circleSprite.setSize(width, width);
            circleSprite.setColor(colorOverride);
            circleSprite.renderAtCenter(loc.x, loc.y);
        }
    }
}
