/*
 * Renders a radar effect above one ship, driven by state that advance() updates and render()
 * reads. advance() turns a pointer while the ship system is active or charging up or down, always
 * turns the scan wave, and runs the wave's two-second timer after triggerScanWave(). render()
 * loads the sprites lazily on its first call, then draws the wave and, while the system effects
 * are on, a panel and the rotating pointer. Drawn sizes are divided by the viewport's view
 * multiplier. The plugin expires once the ship is null or dead.
 */
package data.scripts;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.BaseCombatLayeredRenderingPlugin;
import com.fs.starfarer.api.combat.CombatEngineLayers;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ViewportAPI;
import com.fs.starfarer.api.graphics.SpriteAPI;

import java.awt.Color;
import java.util.EnumSet;

import org.lwjgl.opengl.GL11;
import org.lwjgl.util.vector.Vector2f;

/**
 * 雷达视觉效果插件
 * 在主系统激活时渲染雷达贴图效果
 */
public class Moci_RadarVisualPlugin extends BaseCombatLayeredRenderingPlugin {

    // 贴图参数
    private static final float RADAR_PANEL_SIZE = 120f;
    /**
     * Pointer length from the ship center outward; its width is a quarter of this.
     */
    private static final float RADAR_POINTER_SIZE = 100f;
    /**
     * Base scan wave size, also used as the viewport culling margin and as half the render radius.
     */
    private static final float SCAN_WAVE_MAX_SIZE = 300f;

    // 颜色参数
    private static final Color RADAR_PANEL_COLOR = new Color(100, 200, 255, 150);
    private static final Color RADAR_POINTER_COLOR = new Color(100, 255, 100, 200);
    private static final Color SCAN_WAVE_COLOR = new Color(100, 200, 255, 100);

    private final ShipAPI ship;
    private SpriteAPI radarPanelSprite;
    private SpriteAPI radarPointerSprite;
    private SpriteAPI scanWaveSprite;

    /**
     * Set only after all three getSprite calls return without throwing; if loading throws it stays
     * false and render() retries next frame.
     */
    private boolean spritesLoaded = false;
    /**
     * Degrees: the pointer turns 120 per second while the system is on, the wave 30 per second at
     * all times.
     */
    private float pointerAngle = 0f;
    private float waveAngle = 0f;
    /**
     * Growth factor of the scan wave, 1 at rest and up to 2 at the end of a wave.
     */
    private float waveScale = 1f;

    // 状态标志
    private boolean showActiveEffects = false;
    private boolean showScanWave = false;
    private float scanWaveTimer = 0f;

    public Moci_RadarVisualPlugin(ShipAPI ship) {
        this.ship = ship;
    }

    @Override
    public void advance(float amount) {
        // While paused the animation freezes, but render() still draws the last state.
        if (Global.getCombatEngine().isPaused()) return;

        if (ship == null || !ship.isAlive()) return;

        // 检查主系统状态
        if (ship.getSystem() != null) {
            boolean systemActive = ship.getSystem().isActive() || 
                                  ship.getSystem().isChargeup() || 
                                  ship.getSystem().isChargedown();

            showActiveEffects = systemActive;

            if (systemActive) {
                // 更新雷达指针旋转
                pointerAngle += 120f * amount;
                // One subtraction keeps the angle in range while a frame adds under 360 degrees,
                // e.g. 359 + 120 × 0.016 = 360.92 wraps to 0.92.
                if (pointerAngle > 360f) pointerAngle -= 360f;
            }
        }

        // 更新扫描波
        waveAngle += 30f * amount;
        if (waveAngle > 360f) waveAngle -= 360f;

        if (showScanWave) {
            scanWaveTimer += amount;
            // Grows 0.5 per second, so at timer 1 the scale is 1.5 and at timer 2 it is 2.
            waveScale = 1f + scanWaveTimer * 0.5f;

            // After two seconds the wave is hidden and its timer and scale return to the rest
            // values.
            if (scanWaveTimer > 2f) {
                showScanWave = false;
                scanWaveTimer = 0f;
                waveScale = 1f;
            }
        }
    }

    @Override
    public void render(CombatEngineLayers layer, ViewportAPI viewport) {
        // Only the layer returned by getActiveLayers() is drawn.
        if (layer != CombatEngineLayers.ABOVE_SHIPS_LAYER) return;
        if (ship == null || !ship.isAlive()) return;

        // Sprites are loaded on the first render call.
        if (!spritesLoaded) {
            loadSprites();
        }

        Vector2f shipLocation = ship.getLocation();

        // 检查视口
        if (!viewport.isNearViewport(shipLocation, SCAN_WAVE_MAX_SIZE)) return;

        // 渲染扫描波
        if (showScanWave && scanWaveSprite != null) {
            // The wave is drawn first so the panel and pointer appear on top of it.
            renderScanWave(shipLocation, viewport);
        }

        if (showActiveEffects) {
            // 渲染雷达面板
            if (radarPanelSprite != null) {
                renderRadarPanel(shipLocation, viewport);
            }

            // 渲染雷达指针
            if (radarPointerSprite != null) {
                renderRadarPointer(shipLocation, viewport);
            }
        }
    }

    private void loadSprites() {
        try {
            // 加载雷达视觉贴图
            radarPanelSprite = Global.getSettings().getSprite("graphics/fx/explosion_ring.png");
            radarPointerSprite = Global.getSettings().getSprite("graphics/fx/beam_start.png");
            scanWaveSprite = Global.getSettings().getSprite("graphics/fx/explosion_ring.png");

            spritesLoaded = true;

            Global.getLogger(getClass()).info("雷达视觉效果贴图加载完成");

        } catch (Exception e) {
            Global.getLogger(getClass()).error("雷达视觉效果贴图加载失败", e);
        }
    }

    private void renderRadarPanel(Vector2f location, ViewportAPI viewport) {
        // Push and pop keep this translation from affecting other rendering.
        GL11.glPushMatrix();

        GL11.glEnable(GL11.GL_TEXTURE_2D);
        GL11.glEnable(GL11.GL_BLEND);
        // Normal alpha blending for the panel, while the pointer and wave use additive blending
        // (source alpha, one).
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);

        GL11.glColor4f(
            RADAR_PANEL_COLOR.getRed() / 255f,
            RADAR_PANEL_COLOR.getGreen() / 255f,
            RADAR_PANEL_COLOR.getBlue() / 255f,
            RADAR_PANEL_COLOR.getAlpha() / 255f
        );

        GL11.glTranslatef(location.x, location.y, 0f);

        radarPanelSprite.bindTexture();

        // Divided by the view multiplier, e.g. at 2 the panel spans 60 units instead of 120.
        float size = RADAR_PANEL_SIZE / viewport.getViewMult();

        // Quad centered on the ship with the whole texture mapped across it.
        GL11.glBegin(GL11.GL_QUADS);
        GL11.glTexCoord2f(0f, 0f);
        GL11.glVertex2f(-size / 2f, -size / 2f);

        GL11.glTexCoord2f(1f, 0f);
        GL11.glVertex2f(size / 2f, -size / 2f);

        GL11.glTexCoord2f(1f, 1f);
        GL11.glVertex2f(size / 2f, size / 2f);

        GL11.glTexCoord2f(0f, 1f);
        GL11.glVertex2f(-size / 2f, size / 2f);
        GL11.glEnd();

        GL11.glPopMatrix();
    }

    private void renderRadarPointer(Vector2f location, ViewportAPI viewport) {
        GL11.glPushMatrix();

        GL11.glEnable(GL11.GL_TEXTURE_2D);
        GL11.glEnable(GL11.GL_BLEND);
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE);

        GL11.glColor4f(
            RADAR_POINTER_COLOR.getRed() / 255f,
            RADAR_POINTER_COLOR.getGreen() / 255f,
            RADAR_POINTER_COLOR.getBlue() / 255f,
            RADAR_POINTER_COLOR.getAlpha() / 255f
        );

        GL11.glTranslatef(location.x, location.y, 0f);
        // Rotation is applied after the translation, so the pointer spins around the ship center.
        GL11.glRotatef(pointerAngle, 0f, 0f, 1f);

        radarPointerSprite.bindTexture();

        float size = RADAR_POINTER_SIZE / viewport.getViewMult();

        GL11.glBegin(GL11.GL_QUADS);
        GL11.glTexCoord2f(0f, 0f);
        // The quad starts at the origin and runs along +y, so after rotation its base stays at the
        // ship center; size 100 gives a 25-wide, 100-long pointer.
        GL11.glVertex2f(-size / 8f, 0f);

        GL11.glTexCoord2f(1f, 0f);
        GL11.glVertex2f(size / 8f, 0f);

        GL11.glTexCoord2f(1f, 1f);
        GL11.glVertex2f(size / 8f, size);

        GL11.glTexCoord2f(0f, 1f);
        GL11.glVertex2f(-size / 8f, size);
        GL11.glEnd();

        GL11.glPopMatrix();
    }

    private void renderScanWave(Vector2f location, ViewportAPI viewport) {
        GL11.glPushMatrix();

        GL11.glEnable(GL11.GL_TEXTURE_2D);
        GL11.glEnable(GL11.GL_BLEND);
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE);

        // Fades linearly from full to zero over two seconds, e.g. timer 1 gives 0.5, which
        // multiplies the color's own alpha of 100/255.
        float alpha = Math.max(0f, 1f - scanWaveTimer / 2f);

        GL11.glColor4f(
            SCAN_WAVE_COLOR.getRed() / 255f,
            SCAN_WAVE_COLOR.getGreen() / 255f,
            SCAN_WAVE_COLOR.getBlue() / 255f,
            SCAN_WAVE_COLOR.getAlpha() / 255f * alpha
        );

        GL11.glTranslatef(location.x, location.y, 0f);
        GL11.glRotatef(waveAngle, 0f, 0f, 1f);

        scanWaveSprite.bindTexture();

        // E.g. timer 1 gives scale 1.5, so with view multiplier 1 the wave spans 450 units.
        float size = SCAN_WAVE_MAX_SIZE * waveScale / viewport.getViewMult();

        GL11.glBegin(GL11.GL_QUADS);
        GL11.glTexCoord2f(0f, 0f);
        GL11.glVertex2f(-size / 2f, -size / 2f);

        GL11.glTexCoord2f(1f, 0f);
        GL11.glVertex2f(size / 2f, -size / 2f);

        GL11.glTexCoord2f(1f, 1f);
        GL11.glVertex2f(size / 2f, size / 2f);

        GL11.glTexCoord2f(0f, 1f);
        GL11.glVertex2f(-size / 2f, size / 2f);
        GL11.glEnd();

        GL11.glPopMatrix();
    }

    /**
     * 触发扫描波效果
     */
    public void triggerScanWave() {
        // Restarts from the beginning even if a wave is already running.
        showScanWave = true;
        scanWaveTimer = 0f;
        waveScale = 1f;
    }

    @Override
    public float getRenderRadius() {
        // 600 units, twice the base wave size.
        return SCAN_WAVE_MAX_SIZE * 2f;
    }

    @Override
    public EnumSet<CombatEngineLayers> getActiveLayers() {
        return EnumSet.of(CombatEngineLayers.ABOVE_SHIPS_LAYER);
    }

    @Override
    public boolean isExpired() {
        // Becomes true once the ship is gone or dead, and render() draws nothing in that state
        // either.
        return ship == null || !ship.isAlive();
    }
}
