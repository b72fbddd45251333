/*
 * Drives a weapon's animation frames by hand from its charge. While charging up, the frame follows
 * charge over frames 0–11. Afterwards it steps at the animation's frame rate, up from 11 to 21 or
 * down toward 0, and then returns to 0.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.WeaponAPI;

public class Moci_Hiryu_missileAnimEffect implements EveryFrameWeaponEffectPlugin{
	int current = 0;
	// 飛龍制御タイミング
	int[] chargeUpSequence ={0,11};
	/**
	 * Only the second entry of each pair is read, as the last frame of that phase.
	 */
	int[] chargeDownSequence ={12,21};
	float timer = 0;
	public void advance(float amount, CombatEngineAPI engine,
			WeaponAPI weapon) {
		if(engine ==null){
			return;
		}
		if(engine.isPaused()){
			return;
		}
		if(weapon.getAnimation()==null){
			return;
		}
		if(!weapon.getShip().isAlive()){
			return;
		}
		// Pausing stops the animation's own playback, so only setFrame below moves it.
		weapon.getAnimation().pause();
		boolean chargeUp = weapon.getChargeLevel()>0 && (weapon.getCooldownRemaining()==0|| weapon.isInBurst());
		
		if(chargeUp){
			float chargeLevel =  weapon.getChargeLevel(); //0-1
			int to = chargeUpSequence[1];
			// Example: charge 0.5 gives frame 5 and full charge gives 11; the timer restarts so
			// the wind-down begins fresh.
			current = (int) (chargeLevel * to);
			timer = 0;
		} else if (current >0){
			// The timer counts animation frames owed; at 15 fps and amount 1/60 it gains 0.25 per
			// tick.
			timer+= amount*weapon.getAnimation().getFrameRate();
			// The loop can advance several frames in one long tick. Reaching frame 21 or 0 ends
			// the sequence at 0.
			while (timer >= 1){
				if(current ==chargeDownSequence[1] || current ==0){
					current =0;
					break;
				}
				timer--;
				// A charge that reached frame 11 plays on toward 21; an interrupted charge counts
				// back down to 0.
				if(current>=chargeUpSequence[1]){
				 	current++;
				}else{
					current--;
				}
			}
		}

		weapon.getAnimation().setFrame(current);
	}
}
