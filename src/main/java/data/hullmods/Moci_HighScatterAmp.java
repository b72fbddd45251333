/*
 * Hull modification that raises vent rate, slows beam turret turning and makes the ship's beam
 * damage count as hard flux. Before ship creation it applies the stat changes and strips any
 * conflicting mod from the variant. After creation it attaches a damage listener, once per ship,
 * that sets the hard-flux flag on beam hits.
 */
package data.hullmods;

import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.BeamAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamageAPI;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipAPI.HullSize;
import com.fs.starfarer.api.combat.listeners.DamageDealtModifier;

import java.util.HashSet;
import java.util.Set;

import org.lwjgl.util.vector.Vector2f;
import org.magiclib.util.MagicIncompatibleHullmods;

public class Moci_HighScatterAmp extends BaseHullMod {
	public static float VENT_BONUS = 25f;
	public static float BEAM_TURN_PENALTY = 25f;
	
	/**
	 * Hull mod ids that are removed from the variant whenever this mod is applied;
	 * getUnapplicableReason checks the same two ids.
	 */
	private static final Set<String> UNAPPLICABLE = new HashSet<String>();
    static {
        UNAPPLICABLE.add("advancedoptics"); 
		UNAPPLICABLE.add("high_scatter_amp"); 
    }
	
	@Override
	public void applyEffectsBeforeShipCreation(HullSize hullSize, MutableShipStatsAPI stats, String id) {
		stats.getVentRateMult().modifyPercent(id, VENT_BONUS);
		// The penalty becomes a multiplier: 1 - 25 * 0.01 = 0.75, so beam turrets turn at three
		// quarters of their speed.
		stats.getBeamWeaponTurnRateBonus().modifyMult(id, 1f - BEAM_TURN_PENALTY * 0.01f);
        for (String tmp : UNAPPLICABLE) {
            if (stats.getVariant().hasHullMod(tmp)) {
               MagicIncompatibleHullmods.removeHullmodWithWarning(stats.getVariant(), tmp, spec.getId());
            }
        }
	}
	
	public void applyEffectsAfterShipCreation(ShipAPI ship, String id) {
		// The guard keeps repeated calls on the same ship from stacking several listeners.
		if (!ship.hasListenerOfClass(HighScatterAmpDamageDealtMod.class)) {
			ship.addListener(new HighScatterAmpDamageDealtMod(ship));
		}
	}

	public static class HighScatterAmpDamageDealtMod implements DamageDealtModifier {
		protected ShipAPI ship;

		public HighScatterAmpDamageDealtMod(ShipAPI ship) {
			this.ship = ship;
		}

		public String modifyDamageDealt(Object param, CombatEntityAPI target, DamageAPI damage, Vector2f point, boolean shieldHit) {
			// Only beam sources qualify; any source that is a projectile, even if it is also a
			// beam, leaves the damage unchanged.
			if (!(param instanceof DamagingProjectileAPI) && param instanceof BeamAPI) {
				damage.setForceHardFlux(true);
			}			
			return null;
		}
	}
	
	
    @Override
	public String getUnapplicableReason(ShipAPI ship) {
		if (ship.getVariant().hasHullMod("advancedoptics")) {
			return "与先进光学器件冲突";
		}
		if (ship.getVariant().hasHullMod("high_scatter_amp")) {
			return "与高散射增幅器冲突";
		}
	  return "未知错误";
 	}
	
	
	public String getDescriptionParam(int index, HullSize hullSize) {
		// Indices 0 and 1 show the constants rounded with a percent sign, both giving 25%; the
		// other indices return fixed text.
		if (index == 0) return "" + Math.round(VENT_BONUS) + "%";
		if (index == 1) return "" + Math.round(BEAM_TURN_PENALTY) + "%";
		if (index == 2) return "硬幅能";
		if (index == 3) return "先进光学器件";
		if (index == 4) return "高散射增幅器";
		return null;
	}


}
