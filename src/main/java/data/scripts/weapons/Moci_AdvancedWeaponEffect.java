/*
 * Drives the charge, firing and mine effects of one weapon in combat. While the weapon fires with
 * no cooldown left, advance raises effectLevel from 0 to 1 over one second. During that time it
 * draws a growing three-layer flare and, every 0.08 s, arcs to the ship's LIGHT_ slot weapons, or
 * a ring of random arcs when there are none. When that charge phase ends, hasFired is set. Every
 * 0.8 s of the following cooldown, each live projectile of this weapon drops a mine, placed toward
 * a nearby enemy missile, fighter or drone within 100 units when one exists. onFire draws twelve
 * blue-to-purple arcs around each shot, plays a sound and restarts the mine timer; advance and
 * onFire share the instance's timers, flags and charge level.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.OnFireEffectPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.util.IntervalUtil;
import com.fs.starfarer.api.util.Misc;
import com.fs.starfarer.api.util.WeightedRandomPicker;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.lazywizard.lazylib.MathUtils;
import org.lwjgl.util.vector.Vector2f;
import org.magiclib.util.MagicLensFlare;

/**
 * 旗舰副炮组特殊效果
 * 包含：
 * 1. 蓄力魔力聚集效果 - 射击前能量匠聚
 * 2. 冷蓝紫流动魔力线条 - 开火瞬间效果
 * 3. 裂缝地雷搜寻系统 - 射击后投放
 */
public class Moci_AdvancedWeaponEffect implements EveryFrameWeaponEffectPlugin, OnFireEffectPlugin {

    // ============ 常量配置 ============
    
    // 蓄力特效常量
    private static final float CHARGE_ARC_INTERVAL = 0.08f;
    /**
     * Seconds of continuous charging for effectLevel to climb from 0 to 1; advance adds amount
     * divided by this each charging frame, so after 0.25 s of charge the level is 0.25.
     */
    private static final float CHARGE_DURATION = 1.0f;
    
    // 射击特效常量
    private static final int FIRE_ARC_COUNT = 12;
    private static final float FIRE_EFFECT_RANGE = 60f;
    /**
     * Charge arcs interpolate thickness from this minimum at effectLevel 0 to the maximum at 1 (5
     * at level 0.5), while onFire picks a thickness uniformly in between.
     */
    private static final float ARC_THICKNESS_MIN = 2f;
    private static final float ARC_THICKNESS_MAX = 8f;
    
    // 颜色配置
    private static final Color BLUE_COLOR = new Color(100, 150, 255, 180);
    /**
     * Arc colours are blended between the blue and purple pairs by interpolateColor, one pair for
     * the arc's outer colour and one for its core.
     */
    private static final Color PURPLE_COLOR = new Color(200, 100, 255, 180);
    private static final Color BLUE_CORE = new Color(150, 200, 255, 220);
    private static final Color PURPLE_CORE = new Color(255, 150, 255, 220);
    
    // 紫/蓝/白三层光效颜色
    private static final Color FLARE_OUTER = new Color(200, 100, 255, 120);
    /**
     * Only the RGB of the outer and middle flare colours is reused; createChargingFlare supplies
     * its own alpha for them, while the inner white is used as is.
     */
    private static final Color FLARE_MIDDLE = new Color(100, 150, 255, 160);
    private static final Color FLARE_INNER = new Color(255, 255, 255, 255);
    
    // 光效尺寸
    private static final float FLARE_BASE_SIZE = 30f;
    /**
     * Flare size grows linearly from the base to the max size with the charge level.
     */
    private static final float FLARE_MAX_SIZE = 80f;
    
    // 裂缝地雷搜寻系统
    private static final float RIFT_TARGET_RANGE = 100f;
    /**
     * Mines land at most this far from their projectile, whether aimed or random; the target
     * search radius is the separate RIFT_TARGET_RANGE.
     */
    private static final float RIFT_SPAWN_RANGE = 50f;
    /**
     * Projectile spec id passed to spawnProjectile; the spawned object is cast to MissileAPI.
     */
    private static final String RIFT_MINE_ID = "Moci_rift_mine";
    private static final float RIFT_SPAWN_INTERVAL = 0.8f; // 射击后地雷生成间隔

    // ============ 成员变量 ============

    private float effectLevel = 0f;
    /**
     * Both timers use equal min and max, so their intervals are fixed: arcs every 0.08 s while
     * charging, mines every 0.8 s during cooldown.
     */
    private final IntervalUtil chargeArcTimer = new IntervalUtil(CHARGE_ARC_INTERVAL, CHARGE_ARC_INTERVAL);
    private final IntervalUtil riftMineTimer = new IntervalUtil(RIFT_SPAWN_INTERVAL, RIFT_SPAWN_INTERVAL);
    /**
     * wasCharging lets advance detect the first non-charging frame after a charge; hasFired
     * enables mine spawning from then on and stays true until the next charging frame clears it.
     */
    private boolean wasCharging = false;
    private boolean hasFired = false;

    // ============ 主循环 ============

    @Override
    public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
        // A paused engine, a null weapon or a weapon with no ship skips all work, so neither timer
        // nor effectLevel advances in those frames.
        if (engine.isPaused() || weapon == null || weapon.getShip() == null) return;

        ShipAPI ship = weapon.getShip();
        
        // 检测蓄力状态
        boolean isCharging = weapon.isFiring() && weapon.getCooldownRemaining() == 0;

        // Charging is read as firing with zero cooldown remaining; the flare is redrawn on every
        // charging frame, but arcs only each time the 0.08 s timer elapses.
        if (isCharging) {
            // 蓄力阶段
            effectLevel = Math.min(1f, effectLevel + amount / CHARGE_DURATION);
            
            // 创建蓄力光效
            createChargingFlare(engine, weapon, effectLevel);
            
            chargeArcTimer.advance(amount);
            if (chargeArcTimer.intervalElapsed()) {
                createChargingArcs(engine, weapon, ship);
            }
            
            wasCharging = true;
            hasFired = false;
        } else {
            // Only the first frame after charging drops the level to 0 and enables mines; later
            // non-charging frames skip this block.
            if (wasCharging) {
                effectLevel = 0f;
                wasCharging = false;
                hasFired = true;
            }
            // Clearing the arc timer makes each new charge wait a full 0.08 s before its first arc
            // batch.
            chargeArcTimer.setElapsed(0f);
        }
        
        // 裂缝地雷生成（仅当已射击且有冷却时间时）
        if (hasFired && weapon.getCooldownRemaining() > 0) {
            // Mines spawn only while cooldown is running; once cooldown reaches 0 this stops,
            // though hasFired stays set.
            handleRiftMineGeneration(amount, engine, weapon);
        }
    }

    /**
     * 创建蓄力光效（使用MagicLib三层光效）
     */
    private void createChargingFlare(CombatEngineAPI engine, WeaponAPI weapon, float chargeLevel) {
        // Barrel 0 is used, falling back to the weapon location when it has no fire point.
        Vector2f firePoint = weapon.getFirePoint(0);
        if (firePoint == null) firePoint = weapon.getLocation();
        
        // 根据蓄力程度调整光效大小
        float flareSize = FLARE_BASE_SIZE + (FLARE_MAX_SIZE - FLARE_BASE_SIZE) * chargeLevel;
        
        // 根据蓄力程度调整光效强度
        float outerAlpha = Math.min(255, 120 + 100 * chargeLevel);
        // Worked values: at charge 0.5 the size is 30 + 50*0.5 = 55, outer alpha 170 and middle
        // alpha 200; at full charge they reach 80, 220 and 240, so the 255 cap is not reached
        // within 0..1.
        float middleAlpha = Math.min(255, 160 + 80 * chargeLevel);
        
        // 创建三层锐利光效（不模糊）
        Color outerColor = new Color(FLARE_OUTER.getRed(), FLARE_OUTER.getGreen(), FLARE_OUTER.getBlue(), (int)outerAlpha);
        Color middleColor = new Color(FLARE_MIDDLE.getRed(), FLARE_MIDDLE.getGreen(), FLARE_MIDDLE.getBlue(), (int)middleAlpha);
        // The three layers shrink from 1.2 to 0.4 of flareSize and from 8 to 4 in the preceding
        // size argument, all drawn at the weapon's current angle plus 90 degrees.
        Color innerColor = FLARE_INNER;
        
        // 外层光效
        MagicLensFlare.createSharpFlare(engine, weapon.getShip(), firePoint, 8f, flareSize * 1.2f, 
                                        weapon.getCurrAngle() + 90, outerColor, outerColor);
        
        // 中层光效
        MagicLensFlare.createSharpFlare(engine, weapon.getShip(), firePoint, 6f, flareSize * 0.8f, 
                                        weapon.getCurrAngle() + 90, middleColor, middleColor);
        
        // 内层光效（白色）
        MagicLensFlare.createSharpFlare(engine, weapon.getShip(), firePoint, 4f, flareSize * 0.4f, 
                                        weapon.getCurrAngle() + 90, innerColor, innerColor);
    }

    /**
     * 创建蓄力电弧（从副炮到轻型炮）
     */
    private void createChargingArcs(CombatEngineAPI engine, WeaponAPI sourceWeapon, ShipAPI ship) {
        Vector2f firePoint = sourceWeapon.getFirePoint(0);
        if (firePoint == null) firePoint = sourceWeapon.getLocation();
        
        // 寻找轻型炮位置
        List<WeaponAPI> lightWeapons = findLightWeapons(ship);
        
        // With no LIGHT_ slot weapons, the charge shows a ring of short random arcs around the
        // fire point instead.
        if (lightWeapons.isEmpty()) {
            // 如果找不到轻型炮，创建随机电弧
            createFallbackChargingEffect(engine, sourceWeapon, firePoint);
            return;
        }
        
        // 为每个轻型炮连接电弧
        for (WeaponAPI lightWeapon : lightWeapons) {
            // One arc per light weapon each interval, running from the fire point to that weapon's
            // location, with the ship given at both ends.
            Vector2f targetPoint = lightWeapon.getLocation();
            
            // 根据效果级别调整颜色
            float colorRatio = effectLevel + MathUtils.getRandomNumberInRange(-0.2f, 0.2f);
            // Colour follows the charge with ±0.2 random jitter, clamped to 0..1, so arcs drift
            // from blue to purple as charge builds; level 0.9 plus 0.2 clamps to 1.
            colorRatio = Math.max(0, Math.min(1, colorRatio));
            
            Color arcColor = interpolateColor(BLUE_COLOR, PURPLE_COLOR, colorRatio);
            Color coreColor = interpolateColor(BLUE_CORE, PURPLE_CORE, colorRatio);
            
            // 随着蓄力增强，电弧更粗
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
            
            // 在高能量时创建额外的中间分支
            if (effectLevel > 0.5f) {
                // Above half charge, a thinner, fainter branch also runs to a point beside the
                // main arc's midpoint, offset up to 30 units sideways, with a null anchor at its
                // end.
                Vector2f midPoint = getMidPointWithOffset(firePoint, targetPoint, 
                                                         MathUtils.getRandomNumberInRange(-30f, 30f));
                engine.spawnEmpArcVisual(
                    firePoint,
                    sourceWeapon.getShip(),
                    midPoint,
                    null,
                    thickness * 0.6f,
                    new Color(arcColor.getRed(), arcColor.getGreen(), arcColor.getBlue(), 120),
                    new Color(coreColor.getRed(), coreColor.getGreen(), coreColor.getBlue(), 150)
                );
            }
        }
    }

    /**
     * 查找轻型炮（槽位id以LIGHT_开头）
     */
    private List<WeaponAPI> findLightWeapons(ShipAPI ship) {
        List<WeaponAPI> lightWeapons = new ArrayList<>();
        
        for (WeaponAPI weapon : ship.getAllWeapons()) {
            // Weapons with no slot, or a slot with a null id, are skipped; every other weapon
            // whose slot id starts with LIGHT_ is collected in getAllWeapons order.
            if (weapon.getSlot() == null) continue;
            
            String slotId = weapon.getSlot().getId();
            
            // 查找LIGHT_开头的槽位
            if (slotId != null && slotId.startsWith("LIGHT_")) {
                lightWeapons.add(weapon);
            }
        }
        
        return lightWeapons;
    }

    /**
     * 回退方案：创建随机蓄力电弧
     */
    private void createFallbackChargingEffect(CombatEngineAPI engine, WeaponAPI weapon, Vector2f firePoint) {
        // Arc count scales with charge and truncates: level 0 gives 4, 0.5 gives 7, 1 gives 10.
        int arcCount = (int)(4 + effectLevel * 6);
        
        for (int i = 0; i < arcCount; i++) {
            // Arcs are spread evenly around the fire point with ±20 degrees of jitter, reaching 40
            // to 60 units out and 2 to 5 thick as the charge rises.
            float angle = (360f / arcCount) * i + MathUtils.getRandomNumberInRange(-20f, 20f);
            float distance = 40 + effectLevel * 20;
            
            Vector2f arcEnd = MathUtils.getPointOnCircumference(firePoint, distance, angle);
            
            float colorRatio = MathUtils.getRandomNumberInRange(0f, 1f);
            Color arcColor = interpolateColor(BLUE_COLOR, PURPLE_COLOR, colorRatio);
            Color coreColor = interpolateColor(BLUE_CORE, PURPLE_CORE, colorRatio);
            
            engine.spawnEmpArcVisual(
                firePoint,
                weapon.getShip(),
                arcEnd,
                weapon.getShip(),
                ARC_THICKNESS_MIN + (3f * effectLevel),
                arcColor,
                coreColor
            );
        }
    }

    // ============ 射击特效 ============

    @Override
    public void onFire(DamagingProjectileAPI projectile, WeaponAPI weapon, CombatEngineAPI engine) {
        // The copied spawn point is used for the arcs and the sound; after them the mine timer is
        // cleared, so mines start only after a full 0.8 s of cooldown time following this shot.
        Vector2f firePoint = new Vector2f(projectile.getLocation());
        
        // 创建冷蓝紫流动魔力线条
        for (int i = 0; i < FIRE_ARC_COUNT; i++) {
            // Each arc joins two random points around the shot, a start 10–42 units out and an end
            // 15–60 units out, at independent angles.
            Vector2f arcStart = MathUtils.getPointOnCircumference(
                firePoint,
                MathUtils.getRandomNumberInRange(10f, 42f),
                MathUtils.getRandomNumberInRange(0, 360f)
            );
            
            Vector2f arcEnd = MathUtils.getPointOnCircumference(
                firePoint,
                MathUtils.getRandomNumberInRange(15f, 60f),
                MathUtils.getRandomNumberInRange(0, 360f)
            );
            
            // Each arc gets its own random colour blend and a thickness anywhere in 2–8, unlike
            // charge arcs, which follow effectLevel.
            float colorRatio = MathUtils.getRandomNumberInRange(0f, 1f);
            Color arcColor = interpolateColor(BLUE_COLOR, PURPLE_COLOR, colorRatio);
            Color coreColor = interpolateColor(BLUE_CORE, PURPLE_CORE, colorRatio);
            
            float thickness = MathUtils.getRandomNumberInRange(ARC_THICKNESS_MIN, ARC_THICKNESS_MAX);
            
            engine.spawnEmpArcVisual(
                arcStart,
                weapon.getShip(),
                arcEnd,
                weapon.getShip(),
                thickness,
                arcColor,
                coreColor
            );
        }
        
        // 音效
        Global.getSoundPlayer().playSound(
            "plasma_cannon_fire",
            1f,
            0.8f,
            firePoint,
            new Vector2f(0, 0)
        );
        
        // 重置裂缝地雷计时器
        riftMineTimer.setElapsed(0);
    }

    // ============ 裂缝地雷系统 ============

    /**
     * 处理裂缝地雷生成逻辑
     */
    private void handleRiftMineGeneration(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
        // The timer advances only in frames where advance calls this, so only cooldown time after
        // a charge counts toward the 0.8 s interval.
        riftMineTimer.advance(amount);
        
        if (riftMineTimer.intervalElapsed()) {
            // 查找该武器发射的投射物
            List<DamagingProjectileAPI> projectiles = findWeaponProjectiles(weapon, engine);
            
            for (DamagingProjectileAPI projectile : projectiles) {
                // Each live projectile gets one mine per interval; with none in flight, nothing
                // spawns.
                generateRiftMine(projectile, weapon, engine);
            }
        }
    }

    /**
     * 查找由指定武器发射的投射物
     */
    private List<DamagingProjectileAPI> findWeaponProjectiles(WeaponAPI weapon, CombatEngineAPI engine) {
        List<DamagingProjectileAPI> weaponProjectiles = new ArrayList<>();
        for (DamagingProjectileAPI proj : engine.getProjectiles()) {
            // The reference comparison with this weapon keeps other weapons' shots out, and
            // expired or out-of-play projectiles are dropped.
            if (proj.getWeapon() == weapon && !proj.isExpired() && engine.isEntityInPlay(proj)) {
                weaponProjectiles.add(proj);
            }
        }
        return weaponProjectiles;
    }

    /**
     * 生成裂缝地雷
     */
    private void generateRiftMine(DamagingProjectileAPI projectile, WeaponAPI weapon, CombatEngineAPI engine) {
        Vector2f projLocation = new Vector2f(projectile.getLocation());
        
        // 寻找目标
        CombatEntityAPI target = findRiftTarget(projLocation, weapon, engine);
        
        Vector2f mineLocation;
        // With a target, the mine is placed along the line toward it; otherwise it goes to a
        // random spot within 50 units of the projectile.
        if (target != null) {
            // 如果找到目标，朝目标方向生成地雷
            mineLocation = calculateTargetedMinePosition(projLocation, target.getLocation());
        } else {
            // 如果没有目标，在投射物附近随机生成
            mineLocation = calculateRandomMinePosition(projLocation);
        }
        
        // 生成地雷
        spawnRiftMine(weapon.getShip(), mineLocation, engine);
    }

    /**
     * 寻找裂缝地雷目标
     */
    private CombatEntityAPI findRiftTarget(Vector2f projLocation, WeaponAPI weapon, CombatEngineAPI engine) {
        // The grid query covers a 200 by 200 box around the projectile; the distance check below
        // trims it to a circle of radius 100.
        Iterator<Object> iter = engine.getAllObjectGrid().getCheckIterator(projLocation, RIFT_TARGET_RANGE * 2, RIFT_TARGET_RANGE * 2);
        int owner = weapon.getShip().getOwner();
        WeightedRandomPicker<CombatEntityAPI> picker = new WeightedRandomPicker<>();
        
        while (iter.hasNext()) {
            Object o = iter.next();
            // Only missiles and ships pass, ships are further limited to fighters and drones, and
            // anything sharing the firing ship's owner is skipped.
            if (!(o instanceof MissileAPI) && !(o instanceof ShipAPI)) continue;
            
            CombatEntityAPI entity = (CombatEntityAPI) o;
            if (entity.getOwner() == owner) continue;
            
            // 只选择导弹、战机和无人机
            if (entity instanceof ShipAPI) {
                ShipAPI ship = (ShipAPI) entity;
                if (!ship.isFighter() && !ship.isDrone()) continue;
            }
            
            float distance = Misc.getDistance(projLocation, entity.getLocation());
            if (distance > RIFT_TARGET_RANGE) continue;
            
            // Each candidate is added with the picker's default weight, so the choice is uniform;
            // an empty picker yields null, which generateRiftMine treats as no target.
            picker.add(entity);
        }
        
        return picker.pick();
    }

    /**
     * 计算目标导向的地雷位置
     */
    private Vector2f calculateTargetedMinePosition(Vector2f projLocation, Vector2f targetLocation) {
        Vector2f direction = Misc.getUnitVectorAtDegreeAngle(Misc.getAngleInDegrees(projLocation, targetLocation));
        // The mine moves toward the target by at most 50 units: a target 80 away puts the mine 50
        // along the line, and one 30 away puts it right on the target.
        float distance = Math.min(Misc.getDistance(projLocation, targetLocation), RIFT_SPAWN_RANGE);
        direction.scale(distance);
        return Vector2f.add(projLocation, direction, null);
    }

    /**
     * 计算随机地雷位置
     */
    private Vector2f calculateRandomMinePosition(Vector2f projLocation) {
        return Misc.getPointWithinRadius(projLocation, RIFT_SPAWN_RANGE);
    }

    /**
     * 生成裂缝地雷
     */
    private void spawnRiftMine(ShipAPI source, Vector2f location, CombatEngineAPI engine) {
        // The mine is spawned with no weapon and a random facing; a null result ends the method
        // before any property is set.
        MissileAPI mine = (MissileAPI) engine.spawnProjectile(source, null, RIFT_MINE_ID, location, (float) Math.random() * 360, null);
        
        if (mine == null) return;
        
        // 应用伤害修饰符
        if (source != null) {
            // Because no weapon is attached, the source ship's energy-weapon damage modifiers are
            // applied to the mine's damage here.
            engine.applyDamageModifiersToSpawnedProjectileWithNullWeapon(source, WeaponAPI.WeaponType.ENERGY, false, mine.getDamage());
        }
        
        // 设置地雷属性
        mine.getVelocity().scale(0f);
        // The mine stays still, fades briefly, and has its elapsed flight time set to the maximum;
        // the source ship is recorded as already damaged, and the mine friendly-fire flag is set.
        mine.fadeOutThenIn(0.1f);
        mine.setFlightTime(mine.getMaxFlightTime());
        mine.addDamagedAlready(source);
        mine.setNoMineFFConcerns(true);
        
        // 播放生成音效
        Global.getSoundPlayer().playSound("ui_discovered_entity", 0.6f, 1.3f, location, new Vector2f(0, 0));
    }

    // ============ 工具方法 ============

    /**
     * 在两色之间进行RGB空间插值
     */
    private Color interpolateColor(Color color1, Color color2, float ratio) {
        // The ratio is clamped, and each channel, alpha included, is blended linearly and then
        // truncated; BLUE_COLOR to PURPLE_COLOR at 0.5 gives (150, 125, 255, 180).
        ratio = Math.max(0, Math.min(1, ratio));
        
        int r = (int)(color1.getRed() + ratio * (color2.getRed() - color1.getRed()));
        int g = (int)(color1.getGreen() + ratio * (color2.getGreen() - color1.getGreen()));
        int b = (int)(color1.getBlue() + ratio * (color2.getBlue() - color1.getBlue()));
        int a = (int)(color1.getAlpha() + ratio * (color2.getAlpha() - color1.getAlpha()));
        
        return new Color(r, g, b, a);
    }

    /**
     * 获取两点间的中点，带垂直偏移
     */
    private Vector2f getMidPointWithOffset(Vector2f start, Vector2f end, float offset) {
        Vector2f midPoint = new Vector2f(
            (start.x + end.x) / 2f,
            (start.y + end.y) / 2f
        );
        
        Vector2f direction = Vector2f.sub(end, start, null);
        // Rotating the start-to-end vector by 90 degrees and scaling it to length offset shifts
        // the midpoint sideways: start (0,0), end (100,0), offset 20 gives (50,20), and a negative
        // offset goes to the other side.
        Vector2f perpendicular = new Vector2f(-direction.y, direction.x);
        perpendicular.normalise();
        perpendicular.scale(offset);
        
        return Vector2f.add(midPoint, perpendicular, null);
    }
}
