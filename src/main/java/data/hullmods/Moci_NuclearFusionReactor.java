/*
 * Raises flux capacity and dissipation and multiplies explosion damage and radius through dynamic
 * stats before the ship is built. After creation it attaches a hull-damage listener. When an
 * incoming hit would bring hull to zero or below, that listener turns a fighter-class collision
 * into ship collision, at most once per listener. The listener never cancels damage.
 */
package data.hullmods;

import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.listeners.HullDamageAboutToBeTakenListener;

import org.lwjgl.util.vector.Vector2f;

public class Moci_NuclearFusionReactor extends BaseHullMod {
	
	/**
	 * A multiplier of 1.25 is the +25% shown in the description; for example, a capacity of 1000
	 * becomes 1250.
	 */
	public static final float FLUX_CAPACITY_MULT = 1.25f; 
	public static final float FLUX_DISSIPATION_MULT = 1.25f;
	public static final float EXPLOSION_RADIUS_MULT = 5f;
	public static final float EXPLOSION_DAMAGE_MULT = 5f;
	
	@Override
	public void applyEffectsBeforeShipCreation(ShipAPI.HullSize hullSize, MutableShipStatsAPI stats, String id) {	
		stats.getFluxCapacity().modifyMult(id, FLUX_CAPACITY_MULT);
		stats.getFluxDissipation().modifyMult(id, FLUX_DISSIPATION_MULT);
		// The stats are looked up by these string keys and scaled multiplicatively under the
		// hullmod id, so the effect stacks with other multipliers on the same stat.
		stats.getDynamic().getStat("explosion_damage_mult").modifyMult(id, EXPLOSION_DAMAGE_MULT);
		stats.getDynamic().getStat("explosion_radius_mult").modifyMult(id, EXPLOSION_RADIUS_MULT);
	}

	@Override
	public void applyEffectsAfterShipCreation(ShipAPI ship, String id) {
		
		// Each ship gets its own listener, so the once-only flag below is tracked per ship.
		ship.addListener(new NuclearFusionDeathListener(ship));
		
	}	
	
	@Override
	public String getDescriptionParam(int index, ShipAPI.HullSize hullSize) {
		// These strings are written by hand to match 1.25 and 5; changing the constants requires
		// editing them too. Any other index yields null.
		if (index == 0) return "25%";
		if (index == 1) return "5";
		return null;
	}
	

	//======================================================================================================================
	//===============================================SHIP DEATH LISTENER====================================================
	//======================================================================================================================
	
	public static class NuclearFusionDeathListener implements HullDamageAboutToBeTakenListener {
		
		private ShipAPI ship;	
		/**
		 * Once set, later lethal hits skip the collision check entirely.
		 */
		private boolean collisionTypeModified = false; 

		public NuclearFusionDeathListener(ShipAPI ship) {
			this.ship = ship;
		}
		
		// 致命伤害时将战机碰撞类型改为舰船
		@Override
		public boolean notifyAboutToTakeHullDamage(Object param, ShipAPI ship, Vector2f point, float damageAmount) {
			
			// Uses the ship passed into the callback, not the stored field. A hit of exactly 50
			// against 50 hitpoints counts, because of the >= test.
			if (damageAmount >= ship.getHitpoints() && !collisionTypeModified) {
				
				if (ship.getCollisionClass() == CollisionClass.FIGHTER) {
					ship.setCollisionClass(CollisionClass.SHIP);
					collisionTypeModified = true;
				}
			}
			// Returning false lets the damage go through unchanged.
			return false;
		}
	}
}
