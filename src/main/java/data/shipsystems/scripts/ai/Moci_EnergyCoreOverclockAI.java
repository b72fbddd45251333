package data.shipsystems.scripts.ai;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipSystemAIScript;
import com.fs.starfarer.api.combat.ShipSystemAPI;
import com.fs.starfarer.api.combat.ShipwideAIFlags;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.util.IntervalUtil;

import java.lang.reflect.Field;

import org.lwjgl.util.vector.Vector2f;

/**
 * Uses the overclock when flux is at most 60%, at least two medium or large energy weapons are
 * fitted, no large pending flux is stored, and an energy weapon reaches the target or any enemy is
 * within 1000 units.
 */
public class Moci_EnergyCoreOverclockAI implements ShipSystemAIScript {

	private ShipAPI ship;
	private CombatEngineAPI engine;
	private ShipSystemAPI system;
	
	private static final float MAX_FLUX_LEVEL = 0.6f; // Don't activate if flux above 60%
	private static final float MIN_ENERGY_WEAPONS = 2f; // Minimum number of energy weapons to justify activation
	private final IntervalUtil tracker = new IntervalUtil(0.5f, 0.7f); // Check every 0.5-0.7 seconds
	
	@Override
	public void init(ShipAPI ship, ShipSystemAPI system, ShipwideAIFlags flags, CombatEngineAPI engine) {
		this.ship = ship;
		this.system = system;
		this.engine = engine;
	}

	@Override
	public void advance(float amount, Vector2f missileDangerDir, Vector2f collisionDangerDir, ShipAPI target) {
		if (engine.isPaused()) {
			return;
		}
		
		// Use interval to avoid checking every frame
		tracker.advance(amount);
		if (!tracker.intervalElapsed()) {
			return;
		}
		
		// Check if we should activate the system
		if (!system.isActive() && !system.isCoolingDown() && !system.isChargedown()) {
			if (shouldActivateSystem(target)) {
				ship.useSystem();
			}
		}
	}
	
	// Determine if the ship should activate its Energy Core Overclock system based on combat conditions
	private boolean shouldActivateSystem(ShipAPI target) {
		// Check flux level - don't activate if already fluxed heavily
		if (ship.getFluxTracker().getFluxLevel() > MAX_FLUX_LEVEL) {
			return false;
		}
		
		// Check if we have enough energy weapons to justify the flux cost
		if (!hasMinimumEnergyWeapons()) {
			return false;
		}
		
		if (hasPendingFlux()) {
			return false; // Don't activate if we already have pending flux
		}
		
		// If we have a target and our energy weapons are ready, activate
		if (target != null && hasReadyEnergyWeapons(target)) {
			return true;
		}
		
		// If there are enemies nearby, activate
		return hasEnemiesInRange();
	}
	
	// Check if ship has enough energy weapons to make overclock effective
	private boolean hasMinimumEnergyWeapons() {
		int energyWeaponCount = 0;
		for (WeaponAPI weapon : ship.getAllWeapons()) {
			if (weapon.getType() == WeaponAPI.WeaponType.ENERGY &&
				weapon.getSize() != WeaponAPI.WeaponSize.SMALL) { // Medium and large weapons only.
				energyWeaponCount++;
			}
		}
		// Small energy weapons do not count toward this minimum, though hasReadyEnergyWeapons
		// accepts any size.
		return energyWeaponCount >= MIN_ENERGY_WEAPONS;
	}
	
	// Check if there's pending flux from overclock system
	private boolean hasPendingFlux() {
		// The key must match the one the stats script stores its data under.
		Object data = ship.getCustomData().get("Moci_EnergyCoreOverclock_Data");
		if (data != null) {
			// Use reflection to access pendingFlux field if it exists
			try {
				// If the field is missing or not a float, the exception is swallowed and the
				// result is false, so activation is not blocked.
				Field field = data.getClass().getDeclaredField("pendingFlux");
				field.setAccessible(true);
				float pendingFlux = field.getFloat(data);
				// Example: with 10000 max flux, more than 1000 pending flux blocks activation.
				return pendingFlux > ship.getFluxTracker().getMaxFlux() * 0.1f; // More than 10% pending flux
			} catch (Exception e) {
				// Field doesn't exist or can't be accessed
			}
		}
		return false;
	}
	
	// Check if there are ready energy weapons that could benefit from overclock
	private boolean hasReadyEnergyWeapons(ShipAPI target) {
		for (WeaponAPI weapon : ship.getAllWeapons()) {
			if (weapon.getType() == WeaponAPI.WeaponType.ENERGY) {
				// Check if weapon is ready or almost ready
				if (weapon.getCooldownRemaining() <= 0.5f) {
					// Check if weapon can hit target
					float distanceToTarget = Vector2f.sub(target.getLocation(), ship.getLocation(), null).length();
					// Center-to-center distance without the target's radius; a weapon within 0.5
					// seconds of its cooldown counts as ready.
					if (distanceToTarget <= weapon.getRange()) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	// Check if there are enemies in reasonable range for energy weapons
	private boolean hasEnemiesInRange() {
		// Check for enemies within 1000 units
		for (ShipAPI enemy : engine.getShips()) {
			// Any live ship of another owner within 1000 units counts, even with no target.
			if (enemy.getOwner() != ship.getOwner() && enemy.isAlive()) {
				float distance = Vector2f.sub(enemy.getLocation(), ship.getLocation(), null).length();
				if (distance <= 1000f) {
					return true;
				}
			}
		}
		return false;
	}
}
