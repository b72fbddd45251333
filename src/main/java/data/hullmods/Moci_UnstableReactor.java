/*
 * Gives a ship extra flux capacity and turns its wreck into a guided bomb. A per-ship listener
 * remembers the last ship that damaged it, resolving fighters to their wing's source ship. Once
 * the ship becomes a hulk it goes out of control: a durable mine rides along with it, sparks and
 * jitter build up, and at 1.5 seconds it gets one push toward the remembered ship. At 3.5 seconds,
 * or on getting close to that ship, and provided the mine exists, a high-explosive blast scaled by
 * max hull and hull size goes off, and the hulk, mine and listener are removed.
 */
package data.hullmods;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.EmpArcEntityAPI;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipAPI.HullSize;
import com.fs.starfarer.api.combat.listeners.AdvanceableListener;
import com.fs.starfarer.api.combat.listeners.ApplyDamageResultAPI;
import com.fs.starfarer.api.combat.listeners.DamageListener;
import com.fs.starfarer.api.impl.combat.ShipExplosionFlareVisual;
import com.fs.starfarer.api.loading.DamagingExplosionSpec;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import org.lazywizard.lazylib.combat.CombatUtils;
import org.lwjgl.util.vector.Vector2f;

public class Moci_UnstableReactor extends BaseHullMod {
	
	public static final float FLUX_CAPACITY_BONUS = 500;

    /**
     * Explosion damage as a multiple of the ship's max hull; a frigate with 2000 max hull gives
     * 2000 × 2 = 4000 damage.
     */
    public static Map<HullSize, Float> DAMAGE_MULTIPLIER = new HashMap<>();
    static {
        DAMAGE_MULTIPLIER.put(HullSize.FIGHTER, 1.5f);
        DAMAGE_MULTIPLIER.put(HullSize.FRIGATE, 2f);
        DAMAGE_MULTIPLIER.put(HullSize.DESTROYER, 2.5f);
        DAMAGE_MULTIPLIER.put(HullSize.CRUISER, 2.5f);
        DAMAGE_MULTIPLIER.put(HullSize.CAPITAL_SHIP, 2.5f);
    }

    /**
     * Base blast radius per hull size; the ship's collision radius is always added, so a destroyer
     * with collision radius 100 reaches 250 + 100 = 350.
     */
    public static Map<HullSize, Float> EXPLOSION_RADIUS = new HashMap<>();
    static {
        EXPLOSION_RADIUS.put(HullSize.FIGHTER, 150f);
        EXPLOSION_RADIUS.put(HullSize.FRIGATE, 200f);
        EXPLOSION_RADIUS.put(HullSize.DESTROYER, 250f);
        EXPLOSION_RADIUS.put(HullSize.CRUISER, 300f);
        EXPLOSION_RADIUS.put(HullSize.CAPITAL_SHIP, 350f);
    }
    
    public static Color EXPLOSION_COLOR = new Color(255, 100, 50, 200);


    @Override
    public void applyEffectsBeforeShipCreation(ShipAPI.HullSize hullSize, MutableShipStatsAPI stats, String id) {
        stats.getFluxCapacity().modifyFlat(id, FLUX_CAPACITY_BONUS);
    }

    @Override
    public void applyEffectsAfterShipCreation(ShipAPI ship, String id) {
        // Station modules and fighters keep the flux bonus but get no listener, so they never turn
        // into bombs.
        if (ship.isStationModule()) return;
        if (ship.isFighter()) return;
        ship.addListener(new UnstableReactorExplosion(ship));
    }

    @Override
    public String getDescriptionParam(int index, HullSize hullSize) {
        // Index 0 gives the flux bonus and 1 the damage multiplier as a rounded percent (2.5 gives
        // 250%). Index 2 gives the base radius with a note that collision radius is added; any
        // other index yields null.
        if (index == 0) return "" + Math.round(FLUX_CAPACITY_BONUS);
        if (index == 1) return "" + Math.round((Float) DAMAGE_MULTIPLIER.get(hullSize)*100f) + "%";
        if (index == 2) return "" + Math.round((Float) EXPLOSION_RADIUS.get(hullSize)) + " + 舰船碰撞半径";
        return null;
    }


    @Override
    public void addPostDescriptionSection(TooltipMakerAPI tooltip, ShipAPI.HullSize hullSize,
                                          ShipAPI ship, float width, boolean isForModSpec) {
        float pad = 10f;
        Color h = Misc.getHighlightColor();
        Color bad = Misc.getNegativeHighlightColor();
        Color good = Misc.getPositiveHighlightColor();

        tooltip.addPara("提升了反应堆功率，增加 %s 点幅能容量。", pad, good, (int)FLUX_CAPACITY_BONUS + "");
        tooltip.addPara("但反应堆设计存在致命缺陷，当舰船被摧毁时会失去控制并冲向杀死它的敌人，随后发生剧烈爆炸。", pad);
        tooltip.addPara("爆炸伤害为最大结构值的 %s ，对范围内的 %s 造成伤害。", pad, new Color[]{bad, h}, Math.round(DAMAGE_MULTIPLIER.get(hullSize) * 100f) + "%", "所有单位");
    }

    @Override
    public Color getBorderColor() {
        return new Color(255, 100, 50, 150);
    }

    @Override
    public Color getNameColor() {
        return new Color(255, 150, 100);
    }

    /**
     * Holds the per-ship state: the remembered target, the mine, the out-of-control latch, the
     * time elapsed since losing control, whether the push has happened, and the spark countdown.
     */
    public static class UnstableReactorExplosion implements AdvanceableListener, DamageListener {

        public ShipAPI ship;
        public ShipAPI target = null;
        public MissileAPI mine;
        public boolean outOfControl = false;
        public float controlLossProgress = 0f;
        public boolean hasRammed = false;
        public float timeUntilNextSpark = 0.3f;

        public UnstableReactorExplosion(ShipAPI ship) {
            this.ship = ship;
        }

        public void reportDamageApplied(Object source, CombatEntityAPI target, ApplyDamageResultAPI result) {
            // The target stops changing once the ship is no longer alive, so the wreck homes on
            // whoever last hit it while it lived.
            if (ship == null || !ship.isAlive()) return;
            if (source == null) return;
            // Only ship sources replace the target; any other source leaves the previous target in
            // place.
            if (source instanceof ShipAPI) {
                this.target = (ShipAPI) source;
            }

            if (this.target == null) return;

            // A fighter target is redirected to its wing's source ship, so the wreck chases the
            // carrier instead; this also re-checks an older target when the new source was not a
            // ship.
            if (this.target.getWing() != null && this.target.getWing().getSourceShip() != null) {
                this.target = this.target.getWing().getSourceShip();
            }
        }

		@Override
        public void advance(float amount) {
            if (ship == null) return;

            String id = "moci_unstable_reactor";

            // The latch makes this setup run once, on the first tick the ship is found to be a
            // hulk.
            if (!outOfControl && ship.isHulk()) {
                outOfControl = true;

                Vector2f shipLoc = ship.getLocation();
                Vector2f shipVel = ship.getVelocity();
                if (shipLoc != null && shipVel != null) {
                    Global.getSoundPlayer().playSound("engine_accelerate", 1f, .6f, shipLoc, new Vector2f());
                }
            }

            if (outOfControl) {
                // Floating text timings are scaled by the ship's time multiplier.
                final float timeMult = ship.getMutableStats().getTimeMult().getModifiedValue();

                Color reactorColor = EXPLOSION_COLOR.brighter();

                // Progress is exactly zero only before any time has been added, which makes this
                // the one-off setup for the mine, the text and the arcs.
                if (controlLossProgress == 0f) {
                    Vector2f shipLoc = ship.getLocation();
                    if (shipLoc != null) {
                        Global.getCombatEngine().addFloatingTextAlways(shipLoc, "反应堆失控！", 20f,
                                reactorColor, ship, 12f * timeMult, 1f / timeMult, 1f / timeMult,
                                0.5f, 0.5f, 1f);
                        // The spawned reaper projectile is cast to a missile and used as a primed
                        // mine whose damage and range copy the later blast; huge hitpoints and EMP
                        // resistance make it hard to destroy or disable.
                        mine = (MissileAPI) Global.getCombatEngine().spawnProjectile(
                                ship, null, "reaper", 
                                shipLoc, 0f, null);
                        if (mine != null) {
                            float explosionDamage = ship.getMaxHitpoints() * (Float) DAMAGE_MULTIPLIER.get(ship.getHullSize());
                            mine.setDamageAmount(explosionDamage);
                            mine.setMinePrimed(true);
                            mine.setUntilMineExplosion(0.1f);
                            float mineExplosionRange = (Float) EXPLOSION_RADIUS.get(ship.getHullSize()) + ship.getCollisionRadius();
                            mine.setMineExplosionRange(mineExplosionRange);
                            mine.setHitpoints(9999f);
                            mine.setEmpResistance(9999);
                        }
                        // The three arcs are drawn only when some ship has already damaged this
                        // one.
                        if (target != null && target.getLocation() != null) {
                            for (int i = 0; i < 3; i++) {
                                Global.getCombatEngine().spawnEmpArcVisual(
                                        Misc.getPointWithinRadius(shipLoc, ship.getCollisionRadius() * .25f),
                                        ship,
                                        Misc.getPointWithinRadius(target.getLocation(), target.getCollisionRadius() * .25f),
                                        target, 25f, reactorColor, Color.white);
                            }
                        }
                    }
                }

                // This is called on every out-of-control tick so the status entry stays shown. The
                // player sees a debuff warning when targeted, and a plain notice when the player's
                // own ship is the wreck.
                if (Global.getCombatEngine().getPlayerShip() != null) {
                    if (Global.getCombatEngine().getPlayerShip().equals(target)) {
                        Global.getCombatEngine().maintainStatusForPlayerShip(id,
                                "graphics/icons/hullsys/entropy_amplifier.png", "不稳定反应堆",
                                "失控舰船接近中！", true);
                    } else if (Global.getCombatEngine().getPlayerShip().equals(ship)) {
                        Global.getCombatEngine().maintainStatusForPlayerShip(id,
                                "graphics/icons/hullsys/entropy_amplifier.png", "不稳定反应堆",
                                "反应堆失控", false);
                    }
                }

                // Copies the wreck's position and velocity into the mine each tick so the mine
                // travels with it.
                if (mine != null && ship.getLocation() != null && ship.getVelocity() != null) {
                    mine.getLocation().set(ship.getLocation().x, ship.getLocation().y);
                    mine.getVelocity().set(ship.getVelocity().x, ship.getVelocity().y);
                }

                // electrical sparks whenever out of control, with rising jitter
                timeUntilNextSpark -= amount;
                // Each spark goes to a point 100 to 200 units out and is 15 to 25 thick, and the
                // next one is scheduled 0.2 to 0.3 seconds later; the same random factor sizes the
                // flash particle at 40 to 60.
                if (timeUntilNextSpark <= 0f && ship.getLocation() != null) {
                    float thickness = 15f + (10f * (float) Math.random());
                    Vector2f sparkTo = Misc.getPointAtRadius(ship.getLocation(), 100f + (100f * (float) Math.random()));
                    EmpArcEntityAPI arc = Global.getCombatEngine().spawnEmpArcVisual(
                            ship.getShieldCenterEvenIfNoShield(), ship, sparkTo, ship, 
                            thickness, EXPLOSION_COLOR, Color.white);
                    arc.setSingleFlickerMode();
                    float randomFactor = (float) Math.random();
                    timeUntilNextSpark = .2f + (.1f * randomFactor);
                    Vector2f shipVel = ship.getVelocity();
                    if (shipVel != null) {
                        Global.getCombatEngine().addHitParticle(ship.getLocation(), shipVel,
                                40f + (20f * randomFactor), 1f, .4f, EXPLOSION_COLOR.brighter());
                    }
                }
                // Jitter intensity is progress divided by 1.5, so it reaches 1 at the moment of
                // the push and about 2.3 by the 3.5 second limit.
                ship.setJitter(this, reactorColor, controlLossProgress / 1.5f, 8, 3f);
                controlLossProgress += amount;


                // The push needs a known target; hasRammed limits it to a single impulse, scaled
                // by the mass including modules.
                if (controlLossProgress >= 1.5f && !hasRammed && target != null && target.getLocation() != null && ship.getLocation() != null) {
                    // ram towards target
                    CombatUtils.applyForce(ship, Misc.getAngleInDegrees(ship.getLocation(), target.getLocation()),
                            30f * ship.getMassWithModules());
                    Vector2f shipLoc = ship.getLocation();
                    Vector2f shipVel = ship.getVelocity();
                    if (shipLoc != null && shipVel != null) {
						Global.getSoundPlayer().playSound("engine_accelerate", 1.2f, .8f, shipLoc, shipVel);
					}
					Global.getCombatEngine().addLayeredRenderingPlugin(new ShipExplosionFlareVisual(new ShipExplosionFlareVisual.ShipExplosionFlareParams(
							ship,
							EXPLOSION_COLOR,
							ship.getShieldRadiusEvenIfNoShield(),
							ship.getShieldRadiusEvenIfNoShield()
					)));
					hasRammed = true;
				}

				// The blast goes off at 3.5 seconds regardless of the target, or earlier once the
				// distance is within the wreck's collision radius plus the target's shield radius
				// plus 50; with radii of 80 and 120, that is 250 units.
				boolean shouldExplode = false;

				if (controlLossProgress >= 3.5f) {
				    shouldExplode = true;
                }

                if (target != null && target.getLocation() != null && ship.getLocation() != null &&
                        Misc.getDistance(ship.getLocation(), target.getLocation()) <=
                            ship.getCollisionRadius() + target.getShieldRadiusEvenIfNoShield() + 50f) {
                    shouldExplode = true;
                }

				// Requires the mine, whose position is used as the point of the final self-hit.
				if (shouldExplode && mine != null && ship.getLocation() != null) {
					float explosionDamage = ship.getMaxHitpoints() * (Float) DAMAGE_MULTIPLIER.get(ship.getHullSize());
					float baseExplosionRange = (Float) EXPLOSION_RADIUS.get(ship.getHullSize());
                    float explosionRange = baseExplosionRange + ship.getCollisionRadius();
                    Global.getCombatEngine().spawnExplosion(ship.getLocation(), new Vector2f(),
                            EXPLOSION_COLOR, explosionRange * 1.25f, 3f);
					DamagingExplosionSpec explosionSpec = DamagingExplosionSpec.explosionSpecForShip(ship);
					// Particles scale with damage: 5000 damage gives 250 particles, a minimum size
					// of 250 × 0.02 = 5 and a size range of 150. Minimum damage is 70% of the
					// maximum, and the core covers 60% of the radius.
					int particleCount = (int) (explosionDamage * 0.05f);
					float particleSize = (particleCount * 0.02f);
					float particleSizeRandom = (explosionDamage * 0.03f);
					explosionSpec.setMinDamage(explosionDamage * 0.7f);
					explosionSpec.setMaxDamage(explosionDamage);
					explosionSpec.setCoreRadius(explosionRange * 0.60f);
					explosionSpec.setRadius(explosionRange);
					// MISSILE_FF lets the blast hit ships of either side, matching the tooltip's
					// "all units".
					explosionSpec.setCollisionClass(CollisionClass.MISSILE_FF);
					explosionSpec.setCollisionClassByFighter(CollisionClass.MISSILE_FF);
					explosionSpec.setDamageType(DamageType.HIGH_EXPLOSIVE);
					explosionSpec.setParticleDuration(3f);
					explosionSpec.setParticleCount(particleCount);
					explosionSpec.setParticleSizeMin(particleSize);
					explosionSpec.setParticleSizeRange(particleSizeRandom);
					explosionSpec.setParticleColor(Misc.scaleColorSaturate(EXPLOSION_COLOR.brighter(), 0.8f));
					explosionSpec.setUseDetailedExplosion(false);
					explosionSpec.setExplosionColor(Misc.scaleColorSaturate(EXPLOSION_COLOR, 0.7f));
					explosionSpec.setDetailedExplosionRadius(explosionRange);
					explosionSpec.setDetailedExplosionFlashRadius(0.8f);
					explosionSpec.setDetailedExplosionFlashColorCore(Color.white);
					explosionSpec.setDetailedExplosionFlashColorFringe(EXPLOSION_COLOR.darker());
					explosionSpec.setShowGraphic(true);
					explosionSpec.setSoundSetId("disabled_large");

					Global.getCombatEngine().addLayeredRenderingPlugin(new ShipExplosionFlareVisual(new ShipExplosionFlareVisual.ShipExplosionFlareParams(
							ship,
							Color.white,
							explosionRange,
							explosionRange
					)));


					// A 100000 high-explosive hit, with shields bypassed, no EMP, no soft flux and
					// no sound, is applied to the wreck itself before it is split apart.
					Global.getCombatEngine().applyDamage(ship, mine.getLocation(), 100000f,
                            DamageType.HIGH_EXPLOSIVE, 0f, true, false, ship, false);

                    ship.splitShip();

                    // The blast is spawned before the ship is removed, so its location is still
                    // read from the live entity; the listener then detaches itself and the wreck
                    // leaves the engine.
                    Global.getCombatEngine().spawnDamagingExplosion(explosionSpec, ship, ship.getLocation(), false);

                    Global.getCombatEngine().removeEntity(mine);
                    ship.removeListener(this);
					Global.getCombatEngine().removeEntity(ship);
				}
			}

		}
	}

}
