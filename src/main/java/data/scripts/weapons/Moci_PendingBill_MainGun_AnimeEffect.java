package data.scripts.weapons;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.WeaponAPI;

//================================================
//maingun charging animation effect code
//================================================

public class Moci_PendingBill_MainGun_AnimeEffect implements EveryFrameWeaponEffectPlugin {

    /**
     * Frame shown, carried between ticks so charge-down resumes from wherever charging left off.
     */
    int current = 0;
    
    // Animation definition
    int[] chargeUpSequence = {0, 6}; // Frames 1-7 for charging up/first cycle
    int[] loopSequence = {7, 10}; // Frames 8-11 for looping
    int[] chargeDownSequence = {12, 16}; // Frames 13-17 for charging down
    
    float timer = 0.0F;
    float loopTimer = 0.0F; // For the looping animation
    
    @Override
    public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
        if (engine == null || engine.isPaused()) return;
        if (weapon.getAnimation() == null) return;
        if (!weapon.getShip().isAlive()) return;

        // Frames are set by hand below, so engine playback is stopped.
        weapon.getAnimation().pause();

        // Find the associated maingun
        WeaponAPI maingunWeapon = findMaingunWeapon(weapon);
        if (maingunWeapon == null) {
            // If no maingun has been found, set the frame to 0 and exit
            weapon.getAnimation().setFrame(0);
            return;
        }

        // Charge condition: when maingun is charging/in burst
        boolean chargeUp = maingunWeapon.getChargeLevel() > 0.0F && (maingunWeapon.getCooldownRemaining() == 0.0F || maingunWeapon.isInBurst());
        
        if (chargeUp) {
            float chargeLevel = maingunWeapon.getChargeLevel();
            
            
            if (chargeLevel <= 0.5f) {
				//first loop plays in half list
                int to = chargeUpSequence[1];
                
                // Charge 0..0.5 maps to frames 0..6, e.g. 0.25 gives (int)(0.25*2*6) = 3.
                current = (int)(chargeLevel * 2.0f * to);
                
                // Reset loop timer
                loopTimer = 0f;
            } else {
				//second loop plays in the other half list
                if (current < loopSequence[0]) {
					
                    current = loopSequence[0];
                } // ensuring it starts at the first loop frame
                
                // Past half charge, frames cycle 7..10 at the animation frame rate, wrapping from
                // 10 back to 7.
                loopTimer += amount * weapon.getAnimation().getFrameRate();
				while (loopTimer >= 1.0F) 
					{
						 current++;
						if (current > loopSequence[1]) 
						{
							current = loopSequence[0];
						}
						loopTimer -= 1.0F;
					}
            }
            
			// Zeroed so charge-down always starts with a fresh frame count.
			timer = 0f; // Reset charge down timer
        } 
        
        else {
            // Counting down after the charging stops
			
			
            if (current > 0) {
                timer += amount * weapon.getAnimation().getFrameRate();
                
				while (timer >= 1f) 
				{
					// Reaching 16 or 0 snaps to frame 0 and ends the charge-down.
					if (current == chargeDownSequence[1] || current == 0) 
						{
							current = 0;
							break;
						}
					timer -= 1f;
					
					
					// From loop frames, the charge-down jumps to 12 and climbs to 16. From
					// charge-up frames, it steps back down toward 0.
					if (current >= loopSequence[0]) 
					{
						if (current < chargeDownSequence[0]) 
						{
							current = chargeDownSequence[0];
						}
						else {
							current++;
						}
						
					}
					else{
						current--;
					}
					
					
					
						
				}
            }
            
            // Stopping loop timer when charge stops
            loopTimer = 0f;
        }

        weapon.getAnimation().setFrame(current);
    }
    
    /**
     * Find the maingun weapon associated with this effect
     */
    private WeaponAPI findMaingunWeapon(WeaponAPI weapon) {
        if (weapon.getShip() == null) {
            return null;
        }
        
        // Look through all weapons for the maingun.
        for (WeaponAPI shipWeapon : weapon.getShip().getAllWeapons()) {
            if (shipWeapon.getSlot() != null && shipWeapon.getSlot().getId() != null) {
                String slotId = shipWeapon.getSlot().getId();
                
                // If it starts with MAINGUN_, it is determined to be the maingun.
                if (slotId.startsWith("MAINGUN_")) {
                    return shipWeapon;
                }
            }
        }
        
        return null;
    }
}
