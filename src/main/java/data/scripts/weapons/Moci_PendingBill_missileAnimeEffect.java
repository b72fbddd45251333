/*
 * Drives a missile weapon's paused sprite animation from the weapon's own charge state. While it
 * is charging or in burst, the frame follows the charge level across frames 0 to 5. Afterwards it
 * steps one frame at a time at the animation's frame rate through the wind-down frames and back to
 * 0.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.WeaponAPI;

//================================================
//missile weapon charging animation effect code
//================================================

public class Moci_PendingBill_missileAnimeEffect implements EveryFrameWeaponEffectPlugin {

    int current = 0;
    
    // Animation definition
    int[] chargeUpSequence = {0, 5}; // Frames 1-6 for charging up
    int[] chargeDownSequence = {6, 8}; // Frames 7-9 for charging down
    
    float timer = 0.0F;
    
    @Override
    public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
        if (engine == null || engine.isPaused()) return;
        if (weapon.getAnimation() == null) return;
        if (!weapon.getShip().isAlive()) return;

        weapon.getAnimation().pause();

        

        // Charge condition: when this weapon is charging/in burst
        boolean chargeUp = weapon.getChargeLevel() > 0.0F && (weapon.getCooldownRemaining() == 0.0F || weapon.isInBurst());
        
        if (chargeUp) {
            float chargeLevel = weapon.getChargeLevel();
            int to = chargeUpSequence[1];
            // Truncation maps charge to frames 0 to 5: charge 0.5 gives 2, and only full charge
            // reaches 5.
            current = (int)(chargeLevel * to);
			
			
			
            timer = 0f; // Reset charge down timer
        } 
		
        
        else {
            // Counting down after the charging stops
			
			
            if (current > 0) {
                timer += amount * weapon.getAnimation().getFrameRate();
                
				while (timer >= 1f) 
				{
					if (current == chargeDownSequence[1] || current == 0) 
						{
							current = 0;
							break;
						}
					timer -= 1f;
					
					
					// From frame 5 upward it plays forward, 5 to 6 to 7 to 8, then the check above
					// snaps 8 to 0; from below 5 it counts back down to 0.
					if (current >= chargeUpSequence[1]) 
					{
						current++;
					}
					else{
						current--;
					}
					
					
					
						
				}
            }
            
            
        }

        weapon.getAnimation().setFrame(current);
    }
    
   
}
