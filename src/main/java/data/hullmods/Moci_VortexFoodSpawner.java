/*
 * Makes a ship with the Moci_VortexClanEvolution hull mod break up into small food ships after it
 * is destroyed. advanceInCombat keeps one VortexFoodSpawnerData per ship in its custom data. When
 * the ship becomes a hulk, it starts a SPAWN_TIME countdown; when the countdown ends it calls
 * spawnVortexFood once and sets done. spawnVortexFood sizes the batch from deployment points and
 * registers one VortexFoodFadeInPlugin per food plus one fade-out plugin for the hulk, all running
 * over the same SPAWN_TIME. The hulk therefore fades away while the food ships fade in around it,
 * and each food plugin ends by giving its ship a Moci_FeedingAI.
 */
package data.hullmods;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.BaseEveryFrameCombatPlugin;
import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatFleetManagerAPI;
import com.fs.starfarer.api.combat.EveryFrameCombatPlugin;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipCommand;
import com.fs.starfarer.api.input.InputEventAPI;
import com.fs.starfarer.api.util.IntervalUtil;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import org.lwjgl.util.vector.Vector2f;

/**
 * 漩涡族母舰
 * 当母舰死亡时，在现场生成食物
 */
public class Moci_VortexFoodSpawner extends BaseHullMod {

    /**
     * Shared jitter tint with base alpha 80; the hulk fade-out raises its alpha as it progresses,
     * while the food fade-in uses it unchanged.
     */
    public static Color JITTER_COLOR = new Color(255, 100, 50, 80);


    /**
     * Key under which each ship's VortexFoodSpawnerData is kept in its custom data, giving one
     * state object per ship.
     */
    public static String DATA_KEY = "moci_vortex_food_spawner_data_key";
    /**
     * Used in three places: as the countdown loaded once the ship becomes a hulk, as the hulk
     * fade-out length, and as the food fade-in length.
     */
    public static float SPAWN_TIME = 3f;    //母舰爆炸的持续时间
    
    /**
     * Per-ship spawn state: started marks a running countdown, and done stops any further spawning
     * for that ship.
     */
    public static class VortexFoodSpawnerData {
        boolean done = false;
        float delay = 1f + (float) Math.random() * 1f;
        boolean started = false;
    }
    
    @Override
    public void applyEffectsBeforeShipCreation(ShipAPI.HullSize hullSize, MutableShipStatsAPI stats, String id) {
        // Break probability is multiplied by zero, so the destroyed hull stays as one hulk; the
        // spawn ring and fade-out read its location and radius.
        stats.getBreakProb().modifyMult(id, 0f);
    }

    @Override
    public void advanceInCombat(ShipAPI ship, float amount) {
        //获取mod，没拥有漩涡族母舰mod的话直接return
        if(!ship.getVariant().getHullMods().contains("Moci_VortexClanEvolution")) return;

        //游戏是否暂停
        if (Global.getCombatEngine().isPaused()) return;
        
        // 获取或创建状态数据
        VortexFoodSpawnerData data = (VortexFoodSpawnerData) ship.getCustomData().get(DATA_KEY);
        // Created on the first frame this ship is seen and stored, so later frames read back the
        // same object.
        if (data == null) {
            data = new VortexFoodSpawnerData();
            ship.setCustomData(DATA_KEY, data);
        }
        
        // 已完成则跳过
        if (data.done) return;

        // 舰船成为残骸后开始倒计时
        if (ship.isHulk() && !data.started) {
            // started is set only once, so later frames as a hulk do not reset delay back to
            // SPAWN_TIME.
            data.started = true;
            data.delay = SPAWN_TIME;
            ship.setCustomData(DATA_KEY, data);
        }
        
        // 倒计时
        if (data.started) {
            // Counts down by frame time; with SPAWN_TIME 3 at 60 fps this takes about 180 frames.
            data.delay -= amount;
            
            // 倒计时结束
            if (data.delay <= 0f && !data.done) {
                //生成食物
                spawnVortexFood(ship);
                //修改数据
                data.done = true;
                // With done set after the spawn, the early return above skips all further work for
                // this ship.
                ship.setCustomData(DATA_KEY, data);
            }
        }
    }
    
    /**
     * 先根据当前母舰的部署点数计算应该生成多少个食物
     * 同时最少是1个，最多是10个
     */
    private int calculateSpawnCount(ShipAPI ship) {
        // Deployment points come from the fleet member; with no member, or a cost of zero or less,
        // the hull-size table below supplies a value.
        float fleetPts = ship.getFleetMember() != null ? ship.getFleetMember().getDeploymentPointsCost() : 0f;
        if (fleetPts <= 0f) {
            // Hull sizes not listed leave fleetPts at 0, which the clamp below raises to 1.
            switch (ship.getHullSize()) {
                case FIGHTER: fleetPts = 0.5f; break;
                case FRIGATE: fleetPts = 2f; break;
                case DESTROYER: fleetPts = 5f; break;
                case CRUISER: fleetPts = 10f; break;
                case CAPITAL_SHIP: fleetPts = 20f; break;
            }
        }
        // Rounded, then clamped to 1..10: a destroyer with no cost gives 5, a 12-point cruiser
        // gives 10, a fighter's 0.5 rounds to 1, and a 25-point capital gives 10.
        return Math.max(1, Math.min(10, Math.round(fleetPts)));
    }
    
    /**
     * 生成食物（使用Moci_VortexClan_food_Base变种）
     */
    private void spawnVortexFood(ShipAPI ship) {
        //消失的动画时长，也是食物单位出现的时长
        float dur = SPAWN_TIME;
        int spawnCount = calculateSpawnCount(ship);
        if (spawnCount > 0) {
            // Every food plugin created here is gathered in this list, which is then passed to the
            // hulk's fade-out plugin.
            List<VortexFoodFadeInPlugin> foods = new ArrayList<>();
            /*
                所有食物的淡入
            */
            for (int i = 0; i < spawnCount; i++) {
                //生成食物单位的角度
                float angle = 360f / spawnCount * i + (float) Math.random() * 60f - 30f;
                //生成
                VortexFoodFadeInPlugin food = createFoodFadeInPlugin(
                    "Moci_VortexClan_food_Base",
                    ship,
                    0f,
                    dur,
                    angle
                );
                // Angles are spaced evenly around the hulk with ±30° of jitter; for 4 foods the
                // bases are 0, 90, 180 and 270°. A delay of 0 means each food spawns on its
                // plugin's first unpaused frame.
                foods.add(food);
                Global.getCombatEngine().addPlugin(food);
            }

            /*
                删除母舰
            */
            Global.getCombatEngine().addPlugin(createShipFadeOutPlugin(ship, dur, foods));
            
            // The text is anchored at the hulk and attached to it, reporting the food count.
            Global.getCombatEngine().addFloatingText(ship.getLocation(),
                "分裂产生 " + spawnCount + " 个食物单位", 20f, Color.ORANGE, ship, 2f, 3f);
        }
    }
    
    /**
     * 母舰快速淡出 + 炸裂粒子效果
     */
    protected EveryFrameCombatPlugin createShipFadeOutPlugin(final ShipAPI ship, final float fadeOutTime,
                                                             final List<VortexFoodFadeInPlugin> foods) {

        // elapsed measures fade time for this hulk; the interval below paces the particle bursts.
        return new BaseEveryFrameCombatPlugin() {
            float elapsed = 0f;
            // Fires roughly every 0.075–0.125 s, giving about 8–13 bursts per second.
            IntervalUtil interval = new IntervalUtil(0.075f, 0.125f);
            
            @Override
            public void advance(float amount, List<InputEventAPI> events) {
                if (Global.getCombatEngine().isPaused()) return;
                
                elapsed += amount;
                // progress runs from 0 to 1 over fadeOutTime and is clamped, so the alpha and
                // jitter stay in range after the fade ends.
                float progress = elapsed / fadeOutTime;
                if (progress > 1f) progress = 1f;
                
                float a = 1f - progress;
                // Alpha falls linearly from 1 to 0; halfway through the fade the hulk is at 0.5.
                ship.setAlphaMult(a);
                if (progress > 0.5f) {
                    // Past the halfway point collisions are switched off, so other ships pass
                    // through the fading hulk.
                    ship.setCollisionClass(CollisionClass.NONE);
                }
                
                // Jitter rises and falls as a triangle: it goes from 0 to 1 over the first half
                // and back to 0 over the second. For example, progress 0.25 gives 0.5 and progress
                // 0.75 also gives 0.5.
                float jitterLevel = progress;
                if (jitterLevel < 0.5f) {
                    jitterLevel *= 2f;
                } else {
                    jitterLevel = 1f - jitterLevel;
                    jitterLevel *= 2f;
                }
                float jitterRange = progress;
                float maxRangeBonus = 100f;
                float jitterRangeBonus = jitterRange * maxRangeBonus;
                Color c = JITTER_COLOR;
                int alpha = c.getAlpha();
                // Alpha climbs from 80 to 180 over the fade; the 255 cap keeps Color valid if the
                // base tint changes.
                alpha += 100f * progress;
                if (alpha > 255) alpha = 255;
                c = Misc.setAlpha(c, alpha);
                // The jitter range bonus grows linearly to 100 while the level follows the
                // triangle above.
                ship.setJitter(this, c, jitterLevel, 35, 0f, jitterRangeBonus);
                
                // 炸裂粒子效果
                interval.advance(amount);
                // Bursts happen only in the first 75% of the fade, which is up to 2.25 s when the
                // fade lasts 3 s.
                if (interval.intervalElapsed() && elapsed < fadeOutTime * 0.75f) {
                    CombatEngineAPI engine = Global.getCombatEngine();
                    Color particleColor = new Color(255, 150, 50, 200);
                    float baseDuration = 2f;
                    
                    Vector2f vel = new Vector2f(ship.getVelocity());
                    // Each burst adds three nebula puffs sized at 35% of the collision radius,
                    // placed within half the radius and drifting with the hulk's velocity.
                    float size = ship.getCollisionRadius() * 0.35f;
                    for (int i = 0; i < 3; i++) {
                        Vector2f point = new Vector2f(ship.getLocation());
                        point = Misc.getPointWithinRadiusUniform(point, ship.getCollisionRadius() * 0.5f, Misc.random);
                        float dur = baseDuration + baseDuration * (float) Math.random();
                        float nSize = size;
                        Vector2f pt = Misc.getPointWithinRadius(point, nSize * 0.5f);
                        Vector2f v = Misc.getUnitVectorAtDegreeAngle((float) Math.random() * 360f);
                        // Push speed is nSize × (1..1.5) × 0.2; for a radius of 100, size is 35
                        // and the extra speed is 7–10.5 on top of the hulk's velocity.
                        v.scale(nSize + nSize * (float) Math.random() * 0.5f);
                        v.scale(0.2f);
                        Vector2f.add(vel, v, v);
                        // Each puff lasts between 2 and 4 s, since dur is baseDuration plus a
                        // random share of it.
                        engine.addNebulaParticle(pt, v, nSize * 1f, 2f, 0.5f / dur, 0f, dur, particleColor);
                    }
                }
                
                // 淡出完成：销毁
                if (elapsed > fadeOutTime) {
                    // Once the fade ends, the hulk is zeroed, removed from the engine and kept
                    // invisible, and the plugin deregisters so it runs no more frames.
                    ship.setHitpoints(0f);
                    Global.getCombatEngine().removeEntity(ship);
                    ship.setAlphaMult(0f);
                    Global.getCombatEngine().removePlugin(this);
                }
            }
        };
    }
    
    /**
     * 食物单位快速淡入工厂方法
     */
    protected VortexFoodFadeInPlugin createFoodFadeInPlugin(String variantId, ShipAPI source,
                                                            float delay, float fadeInTime, float angle) {
        // Being protected lets a subclass replace the plugin that spawnVortexFood registers.
        return new VortexFoodFadeInPlugin(variantId, source, delay, fadeInTime, angle);
    }
    
    /**
     * 食物单位快速淡入Plugin
     * 淡入前半段禁用加速和转向
     * 淡入期间禁止开火、使用系统等操作
     */
    public static class VortexFoodFadeInPlugin extends BaseEveryFrameCombatPlugin {
        /**
         * elapsed counts from registration; foodShip stays null until the spawn; collisionClass
         * holds the spawned ship's class so it can be restored after the fade.
         */
        float elapsed = 0f;
        ShipAPI foodShip = null;
        CollisionClass collisionClass;
        String variantId;
        ShipAPI source;
        float delay;
        float fadeInTime;
        float angle;
        
        public VortexFoodFadeInPlugin(String variantId, ShipAPI source, float delay, float fadeInTime, float angle) {
            this.variantId = variantId;
            this.source = source;
            this.delay = delay;
            this.fadeInTime = fadeInTime;
            this.angle = angle;
        }
        
        @Override
        public void advance(float amount, List<InputEventAPI> events) {
            if (Global.getCombatEngine().isPaused()) return;
            
            elapsed += amount;
            // Nothing happens until delay seconds have passed.
            if (elapsed < delay) return;
            
            CombatEngineAPI engine = Global.getCombatEngine();
            
            // Spawns once, on the first frame past the delay. The position is on a circle of half
            // the source radius at the given angle, and the facing is the source's facing ±7.5°.
            if (foodShip == null) {
                float facing = source.getFacing() + 15f * ((float) Math.random() - 0.5f);
                Vector2f loc = Misc.getUnitVectorAtDegreeAngle(angle);
                loc.scale(source.getCollisionRadius() * 0.5f);
                Vector2f.add(loc, source.getLocation(), loc);
                
                CombatFleetManagerAPI fleetManager = engine.getFleetManager(source.getOriginalOwner());
                // Deployment messages are muted only around the spawn, and the fleet manager's
                // earlier setting is put back afterwards.
                boolean wasSuppressed = fleetManager.isSuppressDeploymentMessages();
                fleetManager.setSuppressDeploymentMessages(true);
                
                // The food joins the source's original owner and takes its original captain.
                foodShip = engine.getFleetManager(source.getOriginalOwner()).spawnShipOrWing(
                    variantId, loc, facing, 0f, source.getOriginalCaptain());
                
                if (foodShip != null) {
                    foodShip.cloneVariant();
                    foodShip.setName("漩涡族食物");
                }
                
                fleetManager.setSuppressDeploymentMessages(wasSuppressed);
                // Read right after the spawn, before the code below sets the class to NONE, so it
                // holds the spawned class.
                collisionClass = foodShip.getCollisionClass();
            }
            
            // Fade progress is measured from the end of the delay and clamped at 1.
            float progress = (elapsed - delay) / fadeInTime;
            if (progress > 1f) progress = 1f;
            
            if (foodShip != null) {
                foodShip.setAlphaMult(progress);
                // While progress is below 0.5, movement commands are blocked and collisions are
                // off. Between 0.5 and 0.75 the ship can move but still has no collision. Above
                // 0.75 its own collision class is back.
                if (progress < 0.5f) {
                    foodShip.blockCommandForOneFrame(ShipCommand.ACCELERATE);
                    foodShip.blockCommandForOneFrame(ShipCommand.TURN_LEFT);
                    foodShip.blockCommandForOneFrame(ShipCommand.TURN_RIGHT);
                    foodShip.blockCommandForOneFrame(ShipCommand.STRAFE_LEFT);
                    foodShip.blockCommandForOneFrame(ShipCommand.STRAFE_RIGHT);
                    foodShip.setCollisionClass(CollisionClass.NONE);
                } else if (progress > 0.75f) {
                    foodShip.setCollisionClass(collisionClass);
                }
                
                // Blocks are repeated every frame because each lasts one frame; for the whole fade
                // the ship cannot use its system, shield or phase, fire, recall fighters or vent.
                foodShip.blockCommandForOneFrame(ShipCommand.USE_SYSTEM);
                foodShip.blockCommandForOneFrame(ShipCommand.TOGGLE_SHIELD_OR_PHASE_CLOAK);
                foodShip.blockCommandForOneFrame(ShipCommand.FIRE);
                foodShip.blockCommandForOneFrame(ShipCommand.PULL_BACK_FIGHTERS);
                foodShip.blockCommandForOneFrame(ShipCommand.VENT_FLUX);
                foodShip.setHoldFireOneFrame(true);
                foodShip.setHoldFire(true);
                
                // Jitter level and range fall from full to zero as the ship appears, with the
                // range bonus reaching at most 30.
                float jitterLevel = 1f - progress;
                float jitterRange = 1f - progress;
                float maxRangeBonus = 30f;
                float jitterRangeBonus = jitterRange * maxRangeBonus;
                Color c = JITTER_COLOR;
                foodShip.setJitter(this, c, jitterLevel, 15, 0f, jitterRangeBonus);
            }
            
            // The end test compares elapsed with fadeInTime; with the zero delay used here, this
            // matches progress reaching 1. The ship is then made fully visible, allowed to fire
            // and given back its collision class. Its AI is replaced by Moci_FeedingAI built from
            // the current AI's config, and the plugin deregisters.
            if (elapsed > fadeInTime) {
                if (foodShip != null) {
                    foodShip.setAlphaMult(1f);
                    foodShip.setHoldFire(false);
                    foodShip.setCollisionClass(collisionClass);
                    foodShip.setShipAI(new Moci_FeedingAI(
                        foodShip, foodShip.getAIFlags(), foodShip.getShipAI().getConfig()));
                }
                engine.removePlugin(this);
            }
        }
    }
}
