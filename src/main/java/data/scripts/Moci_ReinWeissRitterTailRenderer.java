/*
 * Draws segmented tails for ships from a shared map of per-ship segment lists. This renderer
 * computes no motion: another holder of the same map writes each segment's position and angle, and
 * this plugin only draws them under the ships every frame. A segment's index picks its sprite:
 * indices 0 to 17 use the small sprite, 18 the medium one and 19 the large one, and anything
 * beyond gets no sprite. cleanup() drops every reference, after which render() returns at once.
 */
package data.scripts;

import com.fs.starfarer.api.combat.CombatEngineLayers;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.CombatLayeredRenderingPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ViewportAPI;
import com.fs.starfarer.api.graphics.SpriteAPI;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import org.lwjgl.util.vector.Vector2f;

public class Moci_ReinWeissRitterTailRenderer implements CombatLayeredRenderingPlugin {

    // 尾翼段数
    private static final int NUM_S_SEGMENTS = 18; // 18节小尾翼
    // 中尾翼和大尾翼
    private SpriteAPI spriteS;   // 小尾翼贴图
    private SpriteAPI spriteM;   // 中尾翼贴图
    private SpriteAPI spriteL;   // 大尾翼贴图

    /**
     * Per-size segment lengths, looked up by index through getSegmentLength.
     */
    private float lengthS;
    private float lengthM;
    private float lengthL;
    // 尾翼状态数据
    private Map<ShipAPI, TailState> tailStates;

    // 尾翼段数据类
    public static class SegmentData {
        /**
         * World point where the segment sprite's center is drawn.
         */
        public Vector2f position = new Vector2f();
        /**
         * Angle in degrees; render() subtracts 90 before setting it on the sprite.
         */
        public float angle = 0f;

        public SegmentData() {}
    }

    // 单个舰船的尾翼状态
    public static class TailState {
        /**
         * Index order decides the sprite: the first 18 are small, then one medium and one large.
         */
        public List<SegmentData> segments = new ArrayList<>();

        public TailState() {}
    }

    /**
     * 构造函数 - 传入所有需要的数据
     */
    public Moci_ReinWeissRitterTailRenderer(SpriteAPI spriteS, SpriteAPI spriteM, SpriteAPI spriteL,
                                       float lengthS, float lengthM, float lengthL,
                                       Map<ShipAPI, TailState> tailStates) {
        this.spriteS = spriteS;
        this.spriteM = spriteM;
        this.spriteL = spriteL;
        this.lengthS = lengthS;
        this.lengthM = lengthM;
        this.lengthL = lengthL;
        // The map is kept by reference, so changes its other holders make are seen on the next
        // render.
        this.tailStates = tailStates;
    }

    @Override
    public void init(CombatEntityAPI entity) {
        // 不需要在这里初始化，所有数据通过构造函数传入
    }

    @Override
    public void advance(float amount) {
        // 不需要在这里更新
    }

    /**
     * 根据索引获取对应的段长度
     */
    private float getSegmentLength(int index) {
        // Indices 0 to 17 give lengthS, 18 gives lengthM, 19 gives lengthL, and any other index
        // gives 0.
        if (index < NUM_S_SEGMENTS) {
            return lengthS; // 小尾翼长度
        } else if (index == NUM_S_SEGMENTS) {
            return lengthM; // 中尾翼长度
        } else if (index == NUM_S_SEGMENTS + 1) {
            return lengthL; // 大尾翼长度
        }
        return 0f;
    }
    private SpriteAPI getSegmentSprite(int index) {
        if (index < NUM_S_SEGMENTS) {
            return spriteS; // 小尾翼贴图
        } else if (index == NUM_S_SEGMENTS) {
            return spriteM; // 中尾翼贴图
        } else if (index == NUM_S_SEGMENTS + 1) {
            return spriteL; // 大尾翼贴图
        }
        return null;
    }

    @Override
    public void render(CombatEngineLayers layer, ViewportAPI viewport) {
        // 检查数据是否已加载
        if (spriteS == null || tailStates == null) return;
        // 如果没有尾翼状态，不渲染
        if (tailStates.isEmpty()) return;

        if (getActiveLayers().contains(layer)) {
            for (Map.Entry<ShipAPI, TailState> entry : tailStates.entrySet()) {
                ShipAPI ship = entry.getKey();
                TailState state = entry.getValue();

                // 检查舰船和状态是否有效
                if (!ship.isAlive() || state == null || state.segments == null || state.segments.isEmpty()) {
                    continue;
                }

                // 从后往前渲染所有尾翼段（使用单个 renderAtCenter）
                for (int i = state.segments.size() - 1; i >= 0; i--) {
                    SegmentData segment = state.segments.get(i);
                    if (segment == null) continue;

                    // 根据索引获取对应的贴图
                    SpriteAPI spriteS = getSegmentSprite(i);
                    // 渲染尾翼段
                    if (spriteS != null) {
                        spriteS.setAngle(segment.angle - 90);
                        // Each segment takes the hull sprite's color and the product of viewport
                        // and hull alpha, e.g. 1 × 0.5 gives 0.5, so the tail fades with the ship.
                        spriteS.setColor(ship.getSpriteAPI().getColor());
                        float alphaMult = viewport.getAlphaMult() * ship.getSpriteAPI().getAlphaMult();
                        spriteS.setAlphaMult(alphaMult);

                        spriteS.renderAtCenter(segment.position.x, segment.position.y);

                        if (i != 0 && i == state.segments.size() - 1) {
                        }
                    }
                }

            }
        }
    }

    @Override
    public float getRenderRadius() {
        // The maximum radius means the engine never culls this plugin by distance.
        return Float.MAX_VALUE; // 无限渲染半径，总是渲染
    }

    @Override
    public EnumSet<CombatEngineLayers> getActiveLayers() {
        return EnumSet.of(CombatEngineLayers.BELOW_SHIPS_LAYER);
    }

    @Override
    public boolean isExpired() {
        // It stays for the whole battle; after cleanup() it remains registered but draws nothing.
        return false; // 永不过期
    }

    /**
     * 清理资源
     */
    public void cleanup() {
        // 清理贴图引用
        spriteS = null;
        // With tailStates null, render() returns at its first check.
        spriteM = null;
        spriteL = null;
        tailStates = null;
    }
}
