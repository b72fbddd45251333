/*
 * A hull mod that removes the ship's fighter bays and shield and doubles its overload time and
 * mass. It blocks every weapon not tagged "System" and adds a steady flux load set by hull size.
 * In return, hull, armor and EMP damage taken are halved, with a jitter glow, while the ship is
 * neither overloaded nor venting. Stat changes happen before ship creation and the shield is
 * removed after it. advanceInCombat re-applies the per-frame effects, keeping the original mass
 * and the glow state in the ship's custom data between frames.
 */
package data.hullmods;

import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShieldAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;

import java.awt.Color;
import java.util.HashSet;
import java.util.Set;

import org.magiclib.util.MagicIncompatibleHullmods;

public class Moci_DamperArmor extends BaseHullMod {
	private static final Color DAMPER_COLOR =new Color(200, 0, 0, 150);
	private static final Color DAMPER_UNDER_COLOR = new Color(255, 190, 60, 200);

	/**
	 * Flux rate per second; each frame adds rate times the frame time, e.g. a cruiser in a 0.016 s
	 * frame gains 600 * 0.016 = 9.6 flux.
	 */
	private static final float FLUX_PER_SECOND_FRIGATE = 150;
	private static final float FLUX_PER_SECOND_DESTROYER = 300;
	private static final float FLUX_PER_SECOND_CRUISER = 600;
	private static final float FLUX_PER_SECOND_CAPITAL_SHIP = 1200;

	/**
	 * Hull mods stripped with a warning at ship creation; isApplicableToShip also rejects both of
	 * them.
	 */
	private static final Set<String> UNAPPLICABLE =new HashSet<>();

	static {
		UNAPPLICABLE.add("frontshield");
		UNAPPLICABLE.add("shield_shunt");
	}

	/**
	 * One source id for every modifier here, so unmodify later removes exactly these changes and
	 * nothing from other sources.
	 */
	private static final String buffId = "Moci_DamperArmor_Hullmod";
	/**
	 * Used both as the overload-time multiplier and the combat mass multiplier.
	 */
	private static final float MASS_MULT=2f;
	private static final String JITTER_ACTIVE_KEY = "moci_damper_jitter_active";
	private static final String ORIGINAL_MASS_KEY="moci_damper_original_mass";

	@Override
	public void applyEffectsBeforeShipCreation(ShipAPI.HullSize hullSize, MutableShipStatsAPI stats, String id) {
		int bays = (int) stats.getNumFighterBays().getBaseValue();
		// Subtracting the base value cancels the hull's own bays, e.g. a base of 2 gets a -2 flat
		// modifier.
		stats.getNumFighterBays().modifyFlat(buffId, -bays);
		stats.getOverloadTimeMod().modifyMult(buffId,MASS_MULT);

		for(String hullmMod:UNAPPLICABLE){
			if(stats.getVariant().hasHullMod(hullmMod)){
				// Removes the conflicting mod from the variant with a warning that names this mod
				// through its spec id.
				MagicIncompatibleHullmods.removeHullmodWithWarning(stats.getVariant(),hullmMod,spec.getId());
			}
		}
	}

	@Override
	public void applyEffectsAfterShipCreation(ShipAPI ship, String id) {
		// Shield type NONE with zero upkeep leaves the ship without a shield in combat.
		ship.setShield(ShieldAPI.ShieldType.NONE, 0/*upkeep*/, 1f, 1f);
	}

	@Override
	public void advanceInCombat(ShipAPI ship, float amount) {
		if (!ship.isAlive()) return;

		// Double the mass once per ship, remembering the original value
		Float originalMass = (Float) ship.getCustomData().get(ORIGINAL_MASS_KEY);
		// The key is missing only on the first live frame, so mass is doubled once (1000 becomes
		// 2000 and stays there) instead of growing every frame.
		if (originalMass == null) {
			originalMass = ship.getMass();
			ship.setCustomData(ORIGINAL_MASS_KEY, originalMass);

			ship.setMass(originalMass * MASS_MULT);
		}

		// Only weapons tagged "System" may fire
		for (WeaponAPI weapon : ship.getAllWeapons()) {
			if (!weapon.getSpec().getTags().contains("System")) {
				// The no-fire flag lasts a single frame, so it has to be set again on every call.
				weapon.setForceNoFireOneFrame(true);
			}
		}

		float fluxPerSecond = getFluxByHullSize(ship.getHullSize());
		// The flag true adds this flux as hard flux.
		ship.getFluxTracker().increaseFlux(fluxPerSecond * amount, true);

		boolean isOverloaded=ship.getFluxTracker().isOverloaded();
		boolean isVenting=ship.getFluxTracker().isVenting();

		boolean shouldDisableEffect = isOverloaded || isVenting;

		Boolean jitterActive=(Boolean)ship.getCustomData().get(JITTER_ACTIVE_KEY);

		// First frame defaults the glow to on; the branch below overwrites it either way.
		if (jitterActive == null){
			jitterActive=true;
			ship.setCustomData(JITTER_ACTIVE_KEY,true);
		}

		if(shouldDisableEffect){
			// Removing by buffId restores normal damage taken while overloaded or venting.
			ship.getMutableStats().getHullDamageTakenMult().unmodify(buffId);
			ship.getMutableStats().getArmorDamageTakenMult().unmodify(buffId);
			ship.getMutableStats().getEmpDamageTakenMult().unmodify(buffId);
			ship.setCustomData(JITTER_ACTIVE_KEY,false);
			jitterActive=false;
		}else{
			// modifyMult under the same source id replaces the earlier value instead of stacking,
			// so applying it every frame keeps a steady 0.5.
			ship.getMutableStats().getHullDamageTakenMult().modifyMult(buffId, 0.5f);
			ship.getMutableStats().getArmorDamageTakenMult().modifyMult(buffId, 0.5f);
			ship.getMutableStats().getEmpDamageTakenMult().modifyMult(buffId, 0.5f);
			ship.setCustomData(JITTER_ACTIVE_KEY,true);
			jitterActive=true;
		}

		if(jitterActive)
		{
			// Jitter is drawn only for the current frame, so it is set again each frame while the
			// effect is on.
			ship.setJitterUnder(ship, DAMPER_UNDER_COLOR, 1.5f, 25, 0f, 10f);
			ship.setJitter(ship, DAMPER_COLOR, 0.5f, 2, 0f, 5f);
		}
	}

	private float getFluxByHullSize(ShipAPI.HullSize size) {
		switch (size) {
			case FRIGATE: return FLUX_PER_SECOND_FRIGATE;
			case DESTROYER: return FLUX_PER_SECOND_DESTROYER;
			case CRUISER: return FLUX_PER_SECOND_CRUISER;
			case CAPITAL_SHIP: return FLUX_PER_SECOND_CAPITAL_SHIP;
			// Any other hull size, such as fighters, gets 100 flux per second.
			default: return 100f;
		}
	}

	@Override
	public boolean isApplicableToShip(ShipAPI ship) {
		// Accepts only a hull with its own shield, no shield shunt and no front shield. Otherwise
		// it returns true if the variant already has Moci_damped_armor, or else if the ship has a
		// shield object.
		if (ship.getVariant().getHullSpec().getShieldType() == ShieldAPI.ShieldType.NONE &&
				!ship.getVariant().hasHullMod("frontshield")) {
			return false;
		}

		if (ship.getVariant().hasHullMod("shield_shunt")) {
			return false;
		}

		if (ship.getVariant().hasHullMod("frontshield")) {
			return false;
		}

		if(ship.getVariant().hasHullMod("Moci_damped_armor")){
			return true;
		}

		return ship != null && ship.getShield() != null;
	}

	@Override
	public String getUnapplicableReason(ShipAPI ship) {
		// The checks run in the same order as isApplicableToShip, and the no-shield message is the
		// fallback.
		if (ship.getVariant().hasHullMod("shield_shunt")) {
			return "与护盾分流器冲突";
		}
		if (ship.getVariant().hasHullMod("frontshield")) {
			return "与定向护盾生成器冲突";
		}

		return "舰船没有护盾";
	}

	@Override
	public String getDescriptionParam(int index, ShipAPI.HullSize hullSize) {
		switch (index) {
			// Indices 0 to 3 are the rounded flux rates. 4 matches the 0.5 damage multiplier, and
			// 5 matches MASS_MULT of 2 as a +100% increase. Any other index returns null.
			case 0: return "" + Math.round(FLUX_PER_SECOND_FRIGATE);
			case 1: return "" + Math.round(FLUX_PER_SECOND_DESTROYER);
			case 2: return "" + Math.round(FLUX_PER_SECOND_CRUISER);
			case 3: return "" + Math.round(FLUX_PER_SECOND_CAPITAL_SHIP);
			case 4: return "50%";
			case 5: return "100%";
			default: return null;
		}
	}
}
