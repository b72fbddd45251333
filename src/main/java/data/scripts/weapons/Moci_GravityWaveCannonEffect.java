/*
 * Draws purely visual effects for a charging beam weapon through two engine callbacks. The weapon
 * callback raises effectLevel from 0 toward 1 while the weapon reports firing with zero cooldown.
 * On each such frame it draws layered flares at the fire point, adding a wave distortion once
 * charge passes 0.8. Every 0.06 s it also draws EMP arc visuals toward weapons in LIGHT_ slots, or
 * a radial spray of arcs if there are none. The beam callback adds ripple distortions along the
 * beam every 0.1 s while its brightness is at least 0.8. effectLevel is the state shared by the
 * charge helpers, so it is updated before they read it.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.BeamAPI;
import com.fs.starfarer.api.combat.BeamEffectPlugin;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.util.IntervalUtil;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import org.dark.shaders.distortion.DistortionShader;
import org.dark.shaders.distortion.RippleDistortion;
import org.dark.shaders.distortion.WaveDistortion;
import org.lazywizard.lazylib.MathUtils;
import org.lwjgl.util.vector.Vector2f;
import org.magiclib.util.MagicLensFlare;

/**
 * 重力砲の演出エフェクト
 *
 * 【効果】
 * - チャージ中は発射点に Core フレアが蓄積し、満充電付近で重力歪みが発生
 * - 発射点と LIGHT 武器の間にアーク
 * - Beam 照射中はビームに沿って重力波エフェクト
 *
 * 【カバーするタイミング】
 * 1. チャージ中（charging）: フレア、重力歪み、Light 武器とのアーク
 * 2. ビーム照射中（beaming）: スペースタイム歪みの表示
 */
public class Moci_GravityWaveCannonEffect implements EveryFrameWeaponEffectPlugin, BeamEffectPlugin {

    // ====== チャージ中の重力アーク（Lightweapon → Core） ======
    private static final float CHARGE_ARC_INTERVAL = 0.06f;         // アーク発生間隔
    /**
     * effectLevel gains amount / 1.2 per charging frame, so at 60 fps (amount ≈ 0.0167) it reaches
     * 1 after about 72 frames.
     */
    private static final float CHARGE_DURATION = 1.2f;              // 1.2 秒で満充電

    // ====== 発射時の重力エフェクト ======
    private static final int FIRE_ARC_COUNT = 16;                   // 16 本放射状アーク
    private static final float FIRE_EFFECT_RANGE = 80f;

    // ====== EMP アーク設定 ======
    private static final float ARC_THICKNESS_MIN = 3f;
    /**
     * Arc thickness moves linearly between these with effectLevel; at 0.5 it is 3 + 9 × 0.5 = 7.5.
     */
    private static final float ARC_THICKNESS_MAX = 12f;
    /**
     * The four gravity colours are used in two pairs as interpolateColor endpoints: the arc colour
     * blends GRAVITY_DARK to GRAVITY_LIGHT and the arc core blends the CORE pair, both with the
     * same ratio.
     */
    private static final Color GRAVITY_DARK = new Color(75, 0, 130, 200);    // 深い紫
    private static final Color GRAVITY_LIGHT = new Color(138, 43, 226, 180); // 明るい紫
    private static final Color GRAVITY_CORE_DARK = new Color(100, 20, 150, 240); // 濃い紫
    private static final Color GRAVITY_CORE_LIGHT = new Color(180, 100, 255, 220); // 淡い紫

    // ====== チャージ中の Core フレア ======
    private static final Color FLARE_OUTER = new Color(75, 0, 130, 140);   // 濃い紫
    private static final Color FLARE_MIDDLE = new Color(138, 43, 226, 180); // 明るい紫
    private static final Color FLARE_INNER = new Color(255, 255, 255, 255); // 白
    /**
     * Flare length grows from 40 at no charge to 120 at full charge; the outer layer draws at 1.3
     * times this, so 156 at full.
     */
    private static final float FLARE_BASE_SIZE = 40f;
    private static final float FLARE_MAX_SIZE = 120f;

    // ====== 重力波（スペースタイム歪み） ======
    private static final float DISTORTION_INTERVAL = 0.1f;
    /**
     * Each ripple randomises these: intensity lands between 12.5 and 25, size between 42 and 78.
     */
    private static final float DISTORTION_INTENSITY = 25f;
    private static final float DISTORTION_SIZE = 60f;

    // ====== 内部状態 ======
    private float effectLevel = 0f;                           // エフェクト強度（0-1）
    /**
     * With equal minimum and maximum the interval is a fixed 0.06 s rather than a random one.
     */
    private final IntervalUtil chargeArcTimer = new IntervalUtil(CHARGE_ARC_INTERVAL, CHARGE_ARC_INTERVAL);
    private final IntervalUtil distortionTimer = new IntervalUtil(DISTORTION_INTERVAL, DISTORTION_INTERVAL);
    /**
     * Lets the charge reset happen once, on the first frame after charging stops.
     */
    private boolean wasCharging = false;                      // 前フレームのチャージ状態

    /**
     * EveryFrameWeaponEffectPlugin インターフェースの実装
     * チャージ中の重力効果を処理
     */
    @Override
    public void advance(float amount, com.fs.starfarer.api.combat.CombatEngineAPI engine, WeaponAPI weapon) {
        // Returning while paused keeps effectLevel from growing and stops effects from piling up
        // during a pause.
        if (engine.isPaused() || weapon == null || weapon.getShip() == null) {
            return;
        }

        ShipAPI ship = weapon.getShip();
        // Charging means the weapon reports firing while its cooldown is exactly zero; as soon as
        // a cooldown starts, the else branch runs and the charge resets.
        boolean isCharging = weapon.isFiring() && weapon.getCooldownRemaining() == 0f;

        // ====== チャージ中エフェクト ======
        if (isCharging) {
            // エフェクト強度を時間経過で増加（0 → 1.0 へ）
            effectLevel = Math.min(1f, effectLevel + amount / CHARGE_DURATION);

            // チャージ Core フレア
            createGravityChargingFlare(engine, weapon, effectLevel);

            // Light 武器と Core 間のアーク
            chargeArcTimer.advance(amount);
            // intervalElapsed is true at most once per call, after 0.06 s have built up.
            if (chargeArcTimer.intervalElapsed()) {
                createGravityChargingArcs(engine, weapon, ship);
            }

            // The non-charging branch also zeroes the arc timer on every frame, so a new charge
            // waits a full 0.06 s before its first arc.
            wasCharging = true;
        } else {
            // チャージ終了または発射後
            if (wasCharging) {
                // チャージ状態をリセット
                effectLevel = 0f;
                wasCharging = false;
            }

            // タイマーリセット
            chargeArcTimer.setElapsed(0f);
        }
    }

    /**
     * BeamEffectPlugin インターフェースの実装
     * ビーム照射中のスペースタイム歪みエフェクト
     */
    @Override
    public void advance(float amount, com.fs.starfarer.api.combat.CombatEngineAPI engine, BeamAPI beam) {
        if (engine.isPaused() || beam == null) return;

        float brightness = beam.getBrightness();
        // Below 0.8 brightness, e.g. while the beam fades in or out, nothing is drawn and the
        // distortion timer does not advance, so it resumes where it stopped.
        if (brightness < 0.8f) return;  // ビーム明度が低い場合はスキップ

        // ビーム照射中：ビーム本体に沿ってスペースタイムを歪ませる
        distortionTimer.advance(amount);
        // One batch of ripples is added roughly every 0.1 s.
        if (distortionTimer.intervalElapsed()) {
            createBeamDistortionEffect(beam, engine);
        }
    }

    /**
     * ビーム本体に沿ってスペースタイムを歪ませるエフェクト
     */
    private void createBeamDistortionEffect(BeamAPI beam, CombatEngineAPI engine) {
        Vector2f from = beam.getFrom();
        Vector2f to = beam.getRayEndPrevFrame();
        // Positions come from the previous frame's ray end and length.
        float length = beam.getLengthPrevFrame();

        // Beams shorter than 20 units get no ripples at all.
        if (length < 20f) return;

        // ビーム長さに応じて複数の波を発生
        int distortionCount = (int) (length / 100f) + 1;

        // The count is (int)(length / 100) + 1. For length 250 that is 3 ripples at ratios 0, 0.5
        // and 1 (start, middle, end). For length 80 it is a single ripple, at ratio 0 / max(1, 0)
        // = 0, which is the beam start.
        for (int i = 0; i < distortionCount; i++) {
            // ビーム上の複数位置に波を配置
            float ratio = (float) i / Math.max(1, distortionCount - 1);

            // The point is linearly interpolated from the start to the end of the beam, then
            // jittered within a radius of 20.
            Vector2f distortionPos = new Vector2f(
                from.x + (to.x - from.x) * ratio,
                from.y + (to.y - from.y) * ratio
            );

            // 若干ずらす（重力の渦を表現）
            Vector2f randomOffset = org.lazywizard.lazylib.MathUtils.getRandomPointInCircle(
                new Vector2f(0, 0), 20f
            );
            // Adds the offset in place into distortionPos.
            Vector2f.add(distortionPos, randomOffset, distortionPos);

            // RippleDistortion で重力波を表現
            RippleDistortion ripple = new RippleDistortion();
            ripple.setLocation(distortionPos);
            ripple.setIntensity(DISTORTION_INTENSITY * (0.5f + 0.5f * (float) Math.random()));
            // A 0.8 s life with a new batch every 0.1 s means about eight batches can overlap
            // along a steady beam.
            ripple.setLifetime(0.8f);
            ripple.setFrameRate(75f);        // アニメーションフレーム率
            ripple.setCurrentFrame(0f);      // 開始フレーム
            ripple.setSize(DISTORTION_SIZE * (0.7f + 0.6f * (float) Math.random()));
            ripple.fadeInSize(0.2f);
            ripple.fadeOutIntensity(0.8f);
            // About half the ripples are flipped, mixing both distortion directions.
            ripple.flip(Math.random() > 0.5);
            
            DistortionShader.addDistortion(ripple);
        }
    }

    /**
     * チャージ中の Core フレア（重力エネルギーの蓄積）
     */
    private void createGravityChargingFlare(CombatEngineAPI engine, WeaponAPI weapon, float chargeLevel) {
        // Uses the first fire point, or the weapon's location if there is none.
        Vector2f firePoint = weapon.getFirePoint(0);
        if (firePoint == null) firePoint = weapon.getLocation();

        // フレアサイズを充電量に応じて増加（40 → 120）
        float flareSize = FLARE_BASE_SIZE + (FLARE_MAX_SIZE - FLARE_BASE_SIZE) * chargeLevel;

        // 外側フレア（充電量に応じて alpha 増加）
        float outerAlpha = Math.min(255f, FLARE_OUTER.getAlpha() + (100f * chargeLevel));
        // 中間フレア（充電量に応じて alpha 増加）
        float middleAlpha = Math.min(255f, FLARE_MIDDLE.getAlpha() + (75f * chargeLevel));

        // Alpha rises with charge and is capped at 255 so the Color constructor stays in range. At
        // full charge the outer layer gets 140 + 100 = 240 and the middle layer 180 + 75 = 255.
        Color outerColor = new Color(
            FLARE_OUTER.getRed(),
            FLARE_OUTER.getGreen(),
            FLARE_OUTER.getBlue(),
            (int) outerAlpha
        );
        Color middleColor = new Color(
            FLARE_MIDDLE.getRed(),
            FLARE_MIDDLE.getGreen(),
            FLARE_MIDDLE.getBlue(),
            (int) middleAlpha
        );
        Color innerColor = FLARE_INNER;

        // 複数レイヤーのフレア（外側・中間・白い核）
        MagicLensFlare.createSharpFlare(
            engine,
            weapon.getShip(),
            firePoint,
            10f,              // 外側の太さ
            flareSize * 1.3f, // 外側の長さ
            weapon.getCurrAngle() + 90f,
            outerColor,
            outerColor
        );

        // All three layers share one point and an angle 90° off the weapon's facing. At full
        // charge their lengths are 156, 108 and 60, drawn outermost to innermost. New flares are
        // spawned on every charging frame rather than one flare growing.
        MagicLensFlare.createSharpFlare(
            engine,
            weapon.getShip(),
            firePoint,
            8f,               // 中間の太さ
            flareSize * 0.9f, // 中間の長さ
            weapon.getCurrAngle() + 90f,
            middleColor,
            middleColor
        );

        MagicLensFlare.createSharpFlare(
            engine,
            weapon.getShip(),
            firePoint,
            6f,               // コアの太さ
            flareSize * 0.5f, // コアの長さ
            weapon.getCurrAngle() + 90f,
            innerColor,
            innerColor
        );

        // 充電量が 80% を超えたら特別なエフェクト
        if (chargeLevel > 0.8f) {
            // With a 1.2 s charge, this starts after about 0.96 s of charging.
            createChargingDistortion(firePoint, chargeLevel);
        }
    }

    /**
     * 充電の最終段階での重力歪みエフェクト
     */
    private void createChargingDistortion(Vector2f firePoint, float chargeLevel) {
        // WaveDistortion を使用
        WaveDistortion wave = new WaveDistortion(
            firePoint,
            new Vector2f(0, 0)
        );
        // Only called above 0.8 charge, so size runs from 96 to 120 and intensity from 24 to 30.
        wave.setSize(120f * chargeLevel);
        wave.setIntensity(30f * chargeLevel);
        wave.setArc(0f, 360f);
        wave.flip(true);
        // Each wave lives and fades over 0.1 s; a new one is added every charging frame, so they
        // overlap into a steady pulse.
        wave.setLifetime(DISTORTION_INTERVAL);
        wave.fadeOutIntensity(DISTORTION_INTERVAL);
        
        DistortionShader.addDistortion(wave);
    }

    /**
     * 発射点と Light 武器の間のアーク（重力エネルギーの集中）
     */
    private void createGravityChargingArcs(CombatEngineAPI engine, WeaponAPI sourceWeapon, ShipAPI ship) {
        // Same fire point fallback as the flare.
        Vector2f firePoint = sourceWeapon.getFirePoint(0);
        if (firePoint == null) firePoint = sourceWeapon.getLocation();

        // Light 武器をスロット ID で検索
        List<WeaponAPI> lightWeapons = findLightWeapons(ship);

        // With no LIGHT_ slot weapons, the ship gets the radial arc spray instead.
        if (lightWeapons.isEmpty()) {
            // Light 武器が無い場合は発射点からの放射状アークで代替
            createFallbackGravityEffect(engine, sourceWeapon, firePoint);
            return;
        }

        // fire ポイントから各 Light 武器へアークを放つ
        for (WeaponAPI lightWeapon : lightWeapons) {
            Vector2f targetPoint = lightWeapon.getLocation();

            // エフェクト強度に応じて色を変化
            float colorRatio = effectLevel + org.lazywizard.lazylib.MathUtils.getRandomNumberInRange(-0.3f, 0.3f);
            // The colour ratio is effectLevel jittered by ±0.3 and clamped to 0–1; at effectLevel
            // 0.9 it falls between 0.6 and 1.0.
            colorRatio = Math.max(0f, Math.min(1f, colorRatio));

            Color arcColor = interpolateColor(GRAVITY_DARK, GRAVITY_LIGHT, colorRatio);
            Color coreColor = interpolateColor(GRAVITY_CORE_DARK, GRAVITY_CORE_LIGHT, colorRatio);

            // Thickness depends only on effectLevel, not on the jittered ratio.
            float thickness = ARC_THICKNESS_MIN + (ARC_THICKNESS_MAX - ARC_THICKNESS_MIN) * effectLevel;

            engine.spawnEmpArcVisual(
                firePoint,
                sourceWeapon.getShip(),
                targetPoint,
                ship,
                thickness,
                arcColor,
                coreColor
            );

            // 強度が高い場合は追加の分岐アーク
            if (effectLevel > 0.6f) {
                // Above 0.6 charge, a thinner side arc also runs to a point up to 40 units off the
                // midpoint, on either side. It has no target entity.
                Vector2f midPoint = getMidPointWithOffset(firePoint, targetPoint, MathUtils.getRandomNumberInRange(-40f, 40f));
                
                // The branch keeps the interpolated RGB but fixes alpha at 140 for the arc and 170
                // for the core.
                engine.spawnEmpArcVisual(
                    firePoint,
                    sourceWeapon.getShip(),
                    midPoint,
                    null,
                    thickness * 0.7f,
                    new Color(arcColor.getRed(), arcColor.getGreen(), arcColor.getBlue(), 140),
                    new Color(coreColor.getRed(), coreColor.getGreen(), coreColor.getBlue(), 170)
                );
            }
        }
    }

    /**
     * 武器の LIGHT_ スロット名から Light 武器を検索
     */
    private List<WeaponAPI> findLightWeapons(ShipAPI ship) {
        // Rebuilt on every arc tick rather than cached, and kept in getAllWeapons order.
        List<WeaponAPI> lightWeapons = new ArrayList<>();
        
        for (WeaponAPI weapon : ship.getAllWeapons()) {
            // Weapons without a slot or slot id are skipped instead of being matched.
            if (weapon.getSlot() == null || weapon.getSlot().getId() == null) continue;
            
            String slotId = weapon.getSlot().getId();
            if (slotId.startsWith("LIGHT_")) {
                lightWeapons.add(weapon);
            }
        }
        
        return lightWeapons;
    }

    /**
     * Light 武器が見つからない場合のフォールバックエフェクト（放射状アーク）
     */
    private void createFallbackGravityEffect(CombatEngineAPI engine, WeaponAPI weapon, Vector2f firePoint) {
        // 放射状アーク（6-14 本）
        int arcCount = 6 + (int) (8 * effectLevel);
        
        // The arc count is 6 + (int)(8 × effectLevel): 6 at no charge, 10 at 0.5, 14 at full.
        for (int i = 0; i < arcCount; i++) {
            // Arcs are spread evenly around the circle with ±25° jitter; 10 arcs sit 36° apart.
            float angle = (360f / arcCount) * i + org.lazywizard.lazylib.MathUtils.getRandomNumberInRange(-25f, 25f);
            // Arc reach grows from 50 to 80 units with effectLevel.
            float distance = 50f + (30f * effectLevel);
            
            Vector2f arcEnd = org.lazywizard.lazylib.MathUtils.getPointOnCircumference(firePoint, distance, angle);
            
            // Each arc draws its own random colour ratio, independent of effectLevel.
            float colorRatio = org.lazywizard.lazylib.MathUtils.getRandomNumberInRange(0f, 1f);
            Color arcColor = interpolateColor(GRAVITY_DARK, GRAVITY_LIGHT, colorRatio);
            Color coreColor = interpolateColor(GRAVITY_CORE_DARK, GRAVITY_CORE_LIGHT, colorRatio);
            
            // Thickness grows from 3 to 7 with effectLevel.
            engine.spawnEmpArcVisual(
                firePoint,
                weapon.getShip(),
                arcEnd,
                weapon.getShip(),
                ARC_THICKNESS_MIN + (4f * effectLevel),
                arcColor,
                coreColor
            );
        }
    }

    /**
     * 2 色間を線形補間
     */
    private Color interpolateColor(Color color1, Color color2, float ratio) {
        // Clamping keeps every channel between the two endpoints, so the result stays within
        // 0–255.
        ratio = Math.max(0f, Math.min(1f, ratio));
        
        // Each channel is truncated after blending. Halfway between GRAVITY_DARK and GRAVITY_LIGHT
        // this gives (106, 21, 178, 190).
        int r = (int) (color1.getRed() + ratio * (color2.getRed() - color1.getRed()));
        int g = (int) (color1.getGreen() + ratio * (color2.getGreen() - color1.getGreen()));
        int b = (int) (color1.getBlue() + ratio * (color2.getBlue() - color1.getBlue()));
        int a = (int) (color1.getAlpha() + ratio * (color2.getAlpha() - color1.getAlpha()));
        
        return new Color(r, g, b, a);
    }

    /**
     * 2 点間の中点から横方向にオフセットした位置を計算
     */
    private Vector2f getMidPointWithOffset(Vector2f start, Vector2f end, float offset) {
        Vector2f midPoint = new Vector2f(
            (start.x + end.x) / 2f,
            (start.y + end.y) / 2f
        );
        
        // 直交方向のベクトルを計算
        Vector2f direction = Vector2f.sub(end, start, null);
        // Rotates the direction 90° counter-clockwise; a negative offset lands on the other side.
        Vector2f perpendicular = new Vector2f(-direction.y, direction.x);
        perpendicular.normalise();
        perpendicular.scale(offset);
        
        // Returns a new vector and leaves start and end unchanged.
        return Vector2f.add(midPoint, perpendicular, null);
    }
}
