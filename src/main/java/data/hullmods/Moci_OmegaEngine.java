/*
 * Gives a ship stronger hard-flux dissipation, 50% faster ballistic projectiles and a 1000-unit
 * floor on every weapon's base range. Fighters the ship launches get a freshly built AI-core
 * captain. In combat, a listener attached once per living ship spawns a short-lived, rotating,
 * fading sprite at a randomly picked engine every 0.1–0.2 seconds. The listener removes itself
 * when the ship dies. Each sprite expires on its own after four seconds.
 */
package data.hullmods;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.combat.BaseCombatLayeredRenderingPlugin;
import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEngineLayers;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipAPI.HullSize;
import com.fs.starfarer.api.combat.ShipEngineControllerAPI;
import com.fs.starfarer.api.combat.ViewportAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.combat.listeners.AdvanceableListener;
import com.fs.starfarer.api.combat.listeners.WeaponBaseRangeModifier;
import com.fs.starfarer.api.graphics.SpriteAPI;
import com.fs.starfarer.api.impl.campaign.ids.Ranks;
import com.fs.starfarer.api.util.IntervalUtil;
import com.fs.starfarer.api.util.WeightedRandomPicker;

import java.awt.Color;
import java.util.Random;

import org.lwjgl.util.vector.Vector2f;

public class Moci_OmegaEngine extends BaseHullMod {

    /**
     * Tint for every engine particle sprite drawn in the render method below.
     */
    private static final Color Engine_color = new Color(170, 147, 255, 255);
    //硬通提升
    public static final int HARD_FLUX_DISSIPATION_PERCENT = 100;
    //弹丸速度提高
    public static float PROJECTILE_SPEED_BONUS = 50f;
    /**
     * Floor applied by OmegaEngineRangeModifier. Tooltip params 1 and 2 are separate literals, so
     * changing this value does not change the displayed "1000".
     */
    public static final float MIN_WEAPON_RANGE = 1000f;

    @Override
    public void applyEffectsBeforeShipCreation(HullSize hullSize, MutableShipStatsAPI stats, String id) {

        // Adds a flat 1 to the share of flux dissipation that may also drain hard flux, on top of
        // the stat's base value.
        stats.getHardFluxDissipationFraction().modifyFlat(id,1f);
        stats.getBallisticProjectileSpeedMult().modifyPercent(id, PROJECTILE_SPEED_BONUS);
    }


    @Override
    public String getDescriptionParam(int index, HullSize hullSize) {
        // Indexes map to the %s slots of the hull mod description. Only index 3 is derived: 50f
        // becomes "50%". Any index above 3 gets null.
        if (index == 0) return "100%";
        if (index == 1) return "1000";
        if (index == 2) return "1000";
        if (index == 3) return "" + (int)PROJECTILE_SPEED_BONUS + "%";
        
        return null;
    }

    @Override
    public void applyEffectsToFighterSpawnedByShip(ShipAPI fighter, ShipAPI ship, String id) {

        // A new person is built on every fighter spawn. The faction stays "player" unless every
        // link from ship to fleet faction is non-null.
        String aiCoreId = "alpha_core";

        PersonAPI aiCore = Global.getFactory().createPerson();
        String factionId = "player";

        if (ship != null && ship.getFleetMember() != null && ship.getFleetMember().getFleetData() != null &&
                ship.getFleetMember().getFleetData().getFleet() != null &&
                ship.getFleetMember().getFleetData().getFleet().getFaction() != null)
        {
            factionId = ship.getFleetMember().getFleetData().getFleet().getFaction().getId();
        }

        aiCore.setFaction(factionId);

        aiCore.setAICoreId(aiCoreId);

        aiCore.setPortraitSprite("graphics/portraits/portrait_ai2b.png");


        aiCore.getStats().setLevel(7);
        aiCore.getStats().setSkillLevel("target_analysis", 2);
        aiCore.getStats().setSkillLevel("helmsmanship", 2);
        aiCore.getStats().setSkillLevel("field_modulation", 2);
        aiCore.getStats().setSkillLevel("missile_specialization", 2);


        aiCore.getStats().setSkillLevel("cybernetic_augmentation", 1);
        aiCore.getStats().setSkillLevel("phase_corps", 1);
        aiCore.getStats().setSkillLevel("combat_endurance", 2);

        aiCore.setPersonality("reckless");

        aiCore.setRankId(Ranks.SPACE_CAPTAIN);
        aiCore.setPostId(null);

        // The captain is attached before ammo is reset. missile_specialization was set just above,
        // so the check passes and each missile weapon on the fighter is reset after the captain's
        // skills are in place.
        fighter.setCaptain(aiCore);
        if (aiCore.getStats().hasSkill("missile_specialization")) {
            for (WeaponAPI weapon : fighter.getAllWeapons()) {
                if (weapon.getType() == WeaponAPI.WeaponType.MISSILE) {
                    weapon.resetAmmo();
                }
            }
        }
    }
    /**
     * Only the flat term does any work. Percent 0 and multiplier 1 leave other range effects as
     * they are. For example, a spec range of 700 returns 300, giving 1000; a spec range of 1200
     * returns 0.
     */
    public static class OmegaEngineRangeModifier implements WeaponBaseRangeModifier {
        public float getWeaponBaseRangePercentMod(ShipAPI ship, WeaponAPI weapon) {
            return 0;
        }
        
        public float getWeaponBaseRangeMultMod(ShipAPI ship, WeaponAPI weapon) {
            return 1f;
        }
        
        public float getWeaponBaseRangeFlatMod(ShipAPI ship, WeaponAPI weapon) {
            // Compares the spec's max range, so other range modifiers on the ship do not enter the
            // comparison.
            float baseRange = weapon.getSpec().getMaxRange();
            if (baseRange < MIN_WEAPON_RANGE) {
                // 返回需要补足到MIN_WEAPON_RANGE的差值
                return MIN_WEAPON_RANGE - baseRange;
            }
            // 如果已经大于等于MIN_WEAPON_RANGE，不做修改
            return 0f;
        }
    }
 
    @Override
    public void applyEffectsAfterShipCreation(ShipAPI ship, String id) {

            // 添加武器范围修改器
            ship.addListener(new OmegaEngineRangeModifier());
        
    }
    /**
     * Runs every combat frame. The class check below keeps each ship to a single particle
     * listener.
     */
    @Override
    public void advanceInCombat(ShipAPI ship, float amount) {
        // Outside combat there is no engine to receive rendering plugins, so nothing is attached.
        if (Global.getCombatEngine() == null){
            return;
        }

        if (ship.isAlive()){
            if (!ship.hasListenerOfClass(Moci_Omega_engine_particallistener.class)){
                ship.addListener(new Moci_Omega_engine_particallistener(ship));
            }
        }
    }
    /**
     * Non-static inner class, so each instance keeps a reference to the hull mod. Per-frame state
     * lives in its own fields, one set per ship.
     */
    private class Moci_Omega_engine_particallistener implements AdvanceableListener{
        private final ShipAPI ship;
        private final Vector2f shipVelocity = new Vector2f();
        /**
         * Randomized 0.1–0.2 s interval between particle spawns.
         */
        private final IntervalUtil interv = new IntervalUtil(0.1f,0.2f);
        private final WeightedRandomPicker<ShipEngineControllerAPI.ShipEngineAPI> engines = new WeightedRandomPicker<>();
        public Moci_Omega_engine_particallistener(ShipAPI ship){
            this.ship = ship;
        }

        @Override
        public void advance(float amount) {
            if (!ship.isAlive()) {
                ship.removeListenerOfClass(this.getClass());
                return;
            }
            // The velocity is copied again into a new vector for each particle, so later frames do
            // not alter what an earlier particle received.
            shipVelocity.set(ship.getVelocity());
            // The picker is refilled each frame with the ship's current engines, each at the
            // default weight. It is cleared at the end so entries do not pile up across frames.
            for (ShipEngineControllerAPI.ShipEngineAPI engine : ship.getEngineController().getShipEngines()) {
                engines.add(engine);
            }
            interv.advance(amount);
            if (interv.intervalElapsed() && !engines.isEmpty()) {
                Vector2f engineLoc = engines.pick().getLocation();
                Global.getCombatEngine().addLayeredRenderingPlugin(new Moci_Omega_engine_partical_1(ship,engineLoc,new Vector2f(shipVelocity)));
            }
            engines.clear();

        }
    }
    /**
     * One engine particle drawn under ships. It spins at 15 degrees per second and its alpha falls
     * from 100 by 25 per second. Around 3.9 s it drops below 3 and snaps to 0, just before the
     * fixed 4 s interval marks it expired.
     */
    private class Moci_Omega_engine_partical_1 extends BaseCombatLayeredRenderingPlugin{
        private final ShipAPI ship;
        private final Vector2f engine_location;
        private final Vector2f shipVelocity;
        private CombatEngineAPI engine;

        private final IntervalUtil interv = new IntervalUtil(4f,4f);

        private final Random random = new Random();
        private final SpriteAPI particleSprite = Global.getSettings().getSprite("fx", "Moci_engine_partical");
        private final float particleSize;

        private float rotate_1 = 0f;
        private float fadeout1 = 100f;

        private boolean should_expired = false;
        private Vector2f shiplocation = new Vector2f();
        public Moci_Omega_engine_partical_1(ShipAPI ship, Vector2f engine_location, Vector2f shipVelocity){
            this.ship = ship;
            this.engine_location = engine_location;
            this.shipVelocity = shipVelocity;
            this.layer = CombatEngineLayers.UNDER_SHIPS_LAYER;
            // Random size between 20 and 30 pixels per particle.
            particleSize = 20f + random.nextFloat()*10f;
            

        }
        @Override
        public boolean shouldPause() {
            // engine is null until the first advance call, so a particle counts as paused until
            // then, and again whenever its ship leaves play.
            return engine == null || engine.isPaused() || !engine.isEntityInPlay(ship);
        }

        @Override
        public float getRenderRadius() {return Float.MAX_VALUE;}

        @Override
        public boolean isExpired(){
            return should_expired;
        }

        @Override
        public void advance(float amount){
            

            // The lifetime timer and ship location update before the pause check. Only rotation
            // and fade stop while paused.
            engine = Global.getCombatEngine();
            interv.advance(amount);
            if (interv.intervalElapsed()){
                should_expired = true;
            }
            if (ship!=null){
                shiplocation.set(ship.getLocation());
            }
            if (shouldPause()) {
                return; // Don't advance effects while paused
            }

            rotate_1 += 15f * amount;
            if (fadeout1<3f){
                fadeout1 =0f;
            }else {
                fadeout1 -= 25F * amount;
            }
        }
        public void render(CombatEngineLayers layer, ViewportAPI viewport) {

            particleSprite.setAdditiveBlend();
            particleSprite.setSize(particleSize,particleSize);
            particleSprite.setColor(Engine_color);
            particleSprite.setAngle(rotate_1);
            // Alpha follows fadeout1: after 2 s it is 50, giving half opacity.
            particleSprite.setAlphaMult(fadeout1 / 100f);
            particleSprite.renderAtCenter(engine_location.x, engine_location.y);
        }
    }
}
