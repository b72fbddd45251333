/*
 * Turns a charging weapon into a ramming dash: while the weapon fires, its ship gets large flat
 * speed and acceleration bonuses, is forced forward with shields raised and vent rate at zero, and
 * stamps a mark on each enemy it touches. A rendering plugin, added on this effect's first frame,
 * does all the work in its own advance and draws a sprite at every mark. When firing ends or 0.2 s
 * pass after the first contact, each mark detonates as a damaging explosion and the ship's stats
 * and speed are restored; an interruption instead drops the marks without damage. While dashing,
 * the ship also leaves fading blue copies of its hull and visible weapons behind.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.BaseCombatLayeredRenderingPlugin;
import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEngineLayers;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipCommand;
import com.fs.starfarer.api.combat.ViewportAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.graphics.SpriteAPI;
import com.fs.starfarer.api.loading.DamagingExplosionSpec;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;
import java.util.HashSet;
import java.util.Set;

import org.lazywizard.lazylib.combat.AIUtils;
import org.lwjgl.util.vector.Vector2f;
import org.magiclib.util.MagicRender;

/**
 * The init flag makes each instance of this effect register its listener only once; afterwards
 * advance does nothing.
 */
public class Moci_Aestivalis_Weapon1Effect implements EveryFrameWeaponEffectPlugin {
	private boolean init=false;
	@Override
	public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
		if (!init) {
			init=true;
			Global.getCombatEngine().addLayeredRenderingPlugin(new listener(weapon));
		}
	}
	
	/**
	 * Holds the dash state for one weapon across frames; isWeaponActive tracks whether the vent,
	 * speed and acceleration modifiers are currently applied.
	 */
	private static class listener extends BaseCombatLayeredRenderingPlugin {
		final ShipAPI ship;
		final WeaponAPI weapon;
		/**
		 * Positions are copies taken at contact, so explosions land where the enemy was when
		 * touched, not where it is later.
		 */
		Set<Vector2f> mineLoc= new HashSet<>();
		/**
		 * Ships already marked during this dash, so the same enemy adds only one mark.
		 */
		Set<ShipAPI> targets=new HashSet<>();
		Vector2f startPos;
		boolean isWeaponActive = false;
		
		private static final String WEAPON_ID = "Moci_Aestivalis_Weapon1";
		/**
		 * After the first contact the timer collects frame time; once it reaches STOP_DURATION the
		 * dash ends even if the weapon is still firing.
		 */
		boolean hasHitTarget = false;
		float stopTimer = 0f;
		private static final float STOP_DURATION = 0.2f;
		private static final float AFTERIMAGE_INTERVAL = 0.06f;
		private static final float AFTERIMAGE_FADE_IN = 0f;
		private static final float AFTERIMAGE_FADE_OUT = 0.4f;
		private static final float AFTERIMAGE_ALPHA_START = 0.65f;
		private static final float AFTERIMAGE_ALPHA_END = 0f;
		private float afterimageAccumulator = 0f;
		private final SpriteAPI sprite;
		
		private listener(WeaponAPI weapon){
			this.ship = weapon.getShip();
			this.weapon=weapon;
			layer=CombatEngineLayers.ABOVE_SHIPS_LAYER;
			sprite = Global.getSettings().getSprite("fx","Moci_engine_partical");
			startPos = new Vector2f(ship.getLocation());
		}
		
		@Override
		public float getRenderRadius() {
			// An unbounded radius keeps the engine from culling this plugin, so marks draw
			// anywhere on the map.
			return Float.MAX_VALUE;
		}
		@Override
		public void advance(float amount) {
			CombatEngineAPI engine = Global.getCombatEngine();
				// Timers and state change only on unpaused frames.
				if (engine == null || engine.isPaused()) return;

				// A dead ship has its modifiers removed if a dash was running, and the plugin
				// retires.
				if (!ship.isAlive()) {
					if (isWeaponActive) {
						restoreShipState();
					}
					isExpired = true;
					return;
				}
				boolean shouldInterrupt = false;
				if (isWeaponActive || weapon.isFiring()) {
					if (ship.getFluxTracker().isOverloaded()) {
						shouldInterrupt = true;
					} else if (ship.getFluxTracker().isVenting()) {
						shouldInterrupt = true;
					} else if (weapon.isDisabled() || weapon.isPermanentlyDisabled()) {
						shouldInterrupt = true;
					} else if (ship.getEngineController().isDisabled()) {
						shouldInterrupt = true;
					} else if (ship.isPhased()) {
						shouldInterrupt = true;
					}

					// An interruption while dashing discards the marks with no explosion and
					// returns before the firing logic; if no dash was active, the flag still keeps
					// the start check below from beginning one this frame.
					if (shouldInterrupt && isWeaponActive) {
						restoreShipState();
						isWeaponActive = false;
						hasHitTarget = false;
						stopTimer = 0f;
						ship.getMutableStats().getMaxSpeed().unmodify(WEAPON_ID);
						ship.getMutableStats().getAcceleration().unmodify(WEAPON_ID);
						if (!mineLoc.isEmpty()) {
							mineLoc.clear();
							targets.clear();
						}
						return;
					}
				}
					// A charge level under 0.1 while firing marks a new shot, clearing contact
					// state left from the previous one.
					if (weapon.isFiring() && weapon.getChargeLevel() < 0.1f) {
					startPos.set(ship.getLocation());
					hasHitTarget = false;
					stopTimer = 0f;
				}
					boolean shouldStopDueToPenetration = false;
					if (hasHitTarget) {
						stopTimer += amount;
						if (stopTimer >= STOP_DURATION) {
							shouldStopDueToPenetration = true;
					}
				}
					// The dash runs only on frames where the weapon fires with no cooldown left,
					// no interruption and less than 0.2 s since first contact; any other frame
					// falls to the else branch, which ends it.
					if (weapon.isFiring() && weapon.getCooldownRemaining() == 0 && !shouldInterrupt && !shouldStopDueToPenetration) {
					
					if (!isWeaponActive) {
						isWeaponActive = true;
						if (ship.getShield() != null) {
							ship.getShield().toggleOn();
						}
						ship.getMutableStats().getVentRateMult().modifyMult(WEAPON_ID, 0f);
					}
					
					// modifyFlat under the same id replaces the previous value, so reapplying each
					// frame does not stack.
					ship.getMutableStats().getMaxSpeed().modifyFlat(WEAPON_ID, 700f);
					ship.getMutableStats().getAcceleration().modifyFlat(WEAPON_ID, 3000f);
					// Blocking reverse and deceleration and issuing accelerate every frame forces
					// forward thrust whatever the pilot or AI asks.
					ship.blockCommandForOneFrame(ShipCommand.ACCELERATE_BACKWARDS);
					ship.blockCommandForOneFrame(ShipCommand.DECELERATE);
					ship.giveCommand(ShipCommand.ACCELERATE, null, 0);
					// Only the single nearest enemy is tested; contact means centres closer than
					// the sum of collision radii, compared squared. Example: radii 50 and 80 give
					// 130, so squared distance must be under 16900.
					ShipAPI nearest = AIUtils.getNearestEnemy(ship);
					if (nearest!=null && !targets.contains(nearest)) {
						float rangeSQ = ship.getCollisionRadius() + nearest.getCollisionRadius();
						rangeSQ *= rangeSQ;
						if (Misc.getDistanceSq(nearest.getLocation(), ship.getLocation()) < rangeSQ) {
							mineLoc.add(new Vector2f(nearest.getLocation()));
							targets.add(nearest);
							hasHitTarget = true;
						}
						}
					
					if (isWeaponActive) {
						afterimageAccumulator += amount;
						// Resetting to zero discards the remainder, so at 60 frames per second a
						// copy appears every fourth frame (0.067 s > 0.06).
						if (afterimageAccumulator > AFTERIMAGE_INTERVAL) {
							createAfterimage();
							afterimageAccumulator = 0f;
						}
					}

					} else {
							if (!weapon.isFiring()) {
								hasHitTarget = false;
								stopTimer = 0f;
							}
							if (isWeaponActive && !mineLoc.isEmpty()) {
								// Damage is the larger of per-shot damage and damage times burst
								// duration times (energy damage multiplier plus beam percent bonus
								// / 100). Example: 100 damage, 2 s burst, multiplier 1, no beam
								// bonus gives max(100, 200) = 200, with half, 100, passed as the
								// explosion's lower damage.
								float dmg = Math.max(weapon.getDamage().getDamage(), weapon.getDamage().getDamage() * weapon.getSpec().getBurstDuration()*(weapon.getShip().getMutableStats().getEnergyWeaponDamageMult().computeMultMod()
								+weapon.getShip().getMutableStats().getBeamWeaponDamageMult().getPercentMod()/100));
								for (Vector2f loc:mineLoc) {
								DamagingExplosionSpec damagingExplosionSpec = new DamagingExplosionSpec(
										0.1f,
										100f,
										50f,
										dmg,
										dmg*0.5f,
										CollisionClass.MISSILE_NO_FF,
										CollisionClass.MISSILE_NO_FF,
										5f,
										10f,
										1f,
										20,
										new Color(26, 125, 255, 255),
										new Color(138, 209, 255, 255));
								engine.spawnDamagingExplosion(damagingExplosionSpec, ship, loc);
								Global.getSoundPlayer().playSound("Moci_Light_1",1f,0.5f,loc,new Vector2f());
								}
								// Cleared after detonating so each mark explodes once.
								mineLoc.clear();
								targets.clear();
							}
						if (isWeaponActive) {
							restoreShipState();
							isWeaponActive = false;
							// When the dash ended by the contact timeout, the flag and timer are
							// kept, so the start check keeps failing while the weapon still fires;
							// they reset once firing stops or a new shot begins charging.
							hasHitTarget = shouldStopDueToPenetration;
							stopTimer = shouldStopDueToPenetration ? stopTimer : 0f;
							ship.getMutableStats().getMaxSpeed().unmodify(WEAPON_ID);
							ship.getMutableStats().getAcceleration().unmodify(WEAPON_ID);
							// With the bonus gone, excess speed is cut back along the same
							// heading. Example: moving at 900 with a base maximum of 250 leaves
							// velocity of length 250.
							float defaultMaxSpeed = ship.getMaxSpeed();
							if (ship.getVelocity().length() > defaultMaxSpeed) {
								Vector2f velocity = ship.getVelocity();
								velocity.normalise();
								velocity.scale(defaultMaxSpeed);
								ship.getVelocity().set(velocity);
							}

						}
					}

				}
				
				/**
				 * Removes all three modifiers under WEAPON_ID and applies the same speed clamp as
				 * the end of a dash.
				 */
				private void restoreShipState() {
					ship.getMutableStats().getVentRateMult().unmodify(WEAPON_ID);
					ship.getMutableStats().getMaxSpeed().unmodify(WEAPON_ID);
					ship.getMutableStats().getAcceleration().unmodify(WEAPON_ID);
					float defaultMaxSpeed = ship.getMaxSpeed();
					if (ship.getVelocity().length() > defaultMaxSpeed) {
						Vector2f velocity = ship.getVelocity();
						velocity.normalise();
						velocity.scale(defaultMaxSpeed);
						ship.getVelocity().set(velocity);
					}

				}
				
				/**
				 * Each ghost is drawn on the layer below ships with zero velocity, so it stays
				 * where spawned and fades out over 0.4 s.
				 */
				private void createAfterimage() {
							SpriteAPI shipSprite = ship.getSpriteAPI();
							// The gap between the sprite's pivot and its geometric middle, rotated
							// by facing minus 90, gives where the image's middle lies in world
							// space. Example: width 100 and centerX 40 give offsetX 10.
							float offsetX = shipSprite.getWidth()/2f - shipSprite.getCenterX();
							float offsetY = shipSprite.getHeight()/2f - shipSprite.getCenterY();
							float trueOffsetX = (float) Math.cos(Math.toRadians(ship.getFacing()-90)) * offsetX - (float) Math.sin(Math.toRadians(ship.getFacing()-90)) * offsetY;
							float trueOffsetY = (float) Math.sin(Math.toRadians(ship.getFacing()-90)) * offsetX + (float) Math.cos(Math.toRadians(ship.getFacing()-90)) * offsetY;

							SpriteAPI shipSpriteTexture = Global.getSettings().getSprite(ship.getHullSpec().getSpriteName());
							shipSpriteTexture.setSize(ship.getSpriteAPI().getWidth(), ship.getSpriteAPI().getHeight());
						    MagicRender.battlespace(
						      shipSpriteTexture,
						      new Vector2f(ship.getLocation().x + trueOffsetX, ship.getLocation().y + trueOffsetY),
						      new Vector2f(0, 0),
							  new Vector2f(ship.getSpriteAPI().getWidth(),ship.getSpriteAPI().getHeight()),
						      new Vector2f(0, 0),
							  ship.getFacing()-90f,
							  0,
						      new Color(150, 200, 255, 165),
							  true,
							  0,
							  0,
							  0,
							  0,
							  0,
							  AFTERIMAGE_FADE_IN, AFTERIMAGE_FADE_OUT,
							  0,
				    	CombatEngineLayers.BELOW_SHIPS_LAYER);
							// Weapons with no sprite, or with any sprite layer fully transparent,
							// leave no ghost; the rest reuse the hull's offset.
							for (WeaponAPI w : ship.getAllWeapons()) {
							if (w.getSprite() == null) continue;

							boolean isHidden = false;

							if (w.getSprite() != null && w.getSprite().getColor().getAlpha() == 0) {
								isHidden = true;
							}
							if (w.getBarrelSpriteAPI() != null && w.getBarrelSpriteAPI().getColor().getAlpha() == 0) {
								isHidden = true;
							}
							if (w.getUnderSpriteAPI() != null && w.getUnderSpriteAPI().getColor().getAlpha() == 0) {
								isHidden = true;
							}
							if (w.getGlowSpriteAPI() != null && w.getGlowSpriteAPI().getColor().getAlpha() == 0) {
								isHidden = true;
							}

							if (isHidden) continue;

									String spritePath;
							// Animated weapons use their current frame's image. Example:
							// "gun_00.png" loses its last seven characters to "gun", and frame 3
							// gives "gun_03.png".
							if (w.getAnimation() != null) {
								int frame = w.getAnimation().getFrame();
								String basePath = w.getSlot().isTurret() ? w.getSpec().getTurretSpriteName() : w.getSpec().getHardpointSpriteName();

								// strip the "_00.png" frame suffix
								if (basePath.endsWith(".png")) {
									basePath = basePath.substring(0, basePath.length() - 7);
								}

								spritePath = String.format("%s_%02d.png", basePath, frame);
							} else {
								spritePath = w.getSlot().isTurret() ? w.getSpec().getTurretSpriteName() : w.getSpec().getHardpointSpriteName();
							}
									// Sized to the weapon's current sprite and rotated by its
									// current angle, so the ghost matches the turret's aim.
									SpriteAPI weaponSprite = Global.getSettings().getSprite(spritePath);
									weaponSprite.setSize(w.getSprite().getWidth(), w.getSprite().getHeight());

						MagicRender.battlespace(
						  weaponSprite,
						  new Vector2f(w.getLocation().x + trueOffsetX, w.getLocation().y + trueOffsetY),
						  new Vector2f(0, 0),
								  new Vector2f(w.getSprite().getWidth(), w.getSprite().getHeight()),
						  new Vector2f(0, 0),
								  w.getCurrAngle()-90f,
							0,
						  new Color(150, 200, 255, 165),
							true,
							0,
							0,
							0,
							0,
							0,
							  AFTERIMAGE_FADE_IN, AFTERIMAGE_FADE_OUT,
							  0,
					CombatEngineLayers.BELOW_SHIPS_LAYER);
					}

	}
	/**
	 * Draws the mark sprite centred on each stored position; nothing is drawn while paused or when
	 * no marks exist.
	 */
	public void render(CombatEngineLayers layer, ViewportAPI viewport) {
		if (Global.getCombatEngine().isPaused()) return;
		if (!mineLoc.isEmpty()){
			for (Vector2f loc:mineLoc) {
				sprite.renderAtCenter(loc.x, loc.y);
			}
		}
	}
		/**
		 * Set only when the ship dies; the engine reads it through isExpired to drop this plugin.
		 */
		private boolean isExpired = false;

		public boolean isExpired() {
			return isExpired;
		}
	}
}
