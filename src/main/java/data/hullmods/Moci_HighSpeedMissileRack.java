/*
 * Hull modification that halves missile ammo capacity and, in combat, shortens missile cooldowns
 * at the cost of hard flux per shot. The per-ship listener polls every missile weapon each frame
 * and treats a drop in ammo since the previous frame as a shot. For each shot it adds flux scaled
 * by weapon size and cuts the remaining cooldown. Shot clocks and streak counters are shared by
 * all weapons of one size, so firing one small launcher changes the cooldown given to the next
 * small launcher that fires.
 */
package data.hullmods;

import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipAPI.HullSize;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.combat.WeaponAPI.WeaponSize;
import com.fs.starfarer.api.combat.listeners.AdvanceableListener;
import com.fs.starfarer.api.ui.Alignment;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import org.magiclib.util.MagicIncompatibleHullmods;

public class Moci_HighSpeedMissileRack extends BaseHullMod {

    private static final float FLUX_PERCENT_SMALL  = 0.025f;
    private static final float FLUX_PERCENT_MEDIUM = 0.05f;
    private static final float FLUX_PERCENT_LARGE  = 0.1f;
    /**
     * Multiplier on the missile ammo bonus: 0.5 leaves half the normal capacity.
     */
    private static final float AMMO_REDUCTION = 0.5f; 


    public void applyEffectsBeforeShipCreation(HullSize hullSize, MutableShipStatsAPI stats, String id) {
        // The conflicting autoloader is removed with a warning before the ammo change is applied.
        if (stats.getVariant().hasHullMod("missile_autoloader"))
            MagicIncompatibleHullmods.removeHullmodWithWarning(stats.getVariant(),"missile_autoloader","Moci_HighSpeedMissileRack");
        stats.getMissileAmmoBonus().modifyMult(id,AMMO_REDUCTION);
    }



    public void applyEffectsAfterShipCreation(ShipAPI ship, String id) {
        if (!ship.hasListenerOfClass(HighSpeedMissileRackScript.class)) {
            ship.addListener(new HighSpeedMissileRackScript(ship,id));
        }
        
    }

    public static class HighSpeedMissileRackScript implements AdvanceableListener{

        protected ShipAPI ship;
        protected String id;

        /**
         * Seconds since any weapon of that size last fired, and that size's current streak count;
         * both maps are keyed by size, not by weapon.
         */
        private final Map<WeaponSize, Float> timeSinceLastFireMap = new HashMap<>();
        private final Map<WeaponSize, Integer> consecutiveFiresMap = new HashMap<>();
        /**
         * Ammo seen on the previous frame for each weapon; a missing entry means the weapon has
         * not been seen yet, so its first polled frame never counts as a shot.
         */
        private final Map<WeaponAPI, Integer> lastAmmoMap = new HashMap<>();

        private static final float WINDOW_SMALL  = 0.5f;
        private static final float WINDOW_MEDIUM = 1f;
        private static final float WINDOW_LARGE  = 1.25f;

        private static final float DECAY_SMALL  = 0.5f;
        private static final float DECAY_MEDIUM = 0.9f;
        private static final float DECAY_LARGE  = 1.1f;
        public HighSpeedMissileRackScript(ShipAPI ship, String id){
            this.ship = ship;
            this.id = id;
            for (WeaponSize size : WeaponSize.values()) {
                // A starting value of 1 second plus any frame time already exceeds the small and
                // medium windows, so a first shot of those sizes starts a fresh streak.
                timeSinceLastFireMap.put(size, 1f);
                consecutiveFiresMap.put(size, 0);
            }
        }



        public void advance(float amount){
            if (!ship.isAlive()) return;

            // The clocks for every size advance once per frame, before any weapon is checked.
            for (WeaponSize size : WeaponSize.values()) {
                float currentTime = timeSinceLastFireMap.get(size);
                timeSinceLastFireMap.put(size, currentTime + amount);
            }


            for (WeaponAPI weapon : ship.getAllWeapons()) {
                // Skips non-missile weapons, weapons that regenerate ammo and weapons with no ammo
                // left.
                if (weapon.getType() != WeaponAPI.WeaponType.MISSILE ||
                    weapon.getAmmoPerSecond() > 0f ||
                    weapon.getAmmo() <= 0)
                    continue;


                WeaponSize size = weapon.getSize();


                float window = 1f;
                float decay = 0.9f;
                switch (size) {
                    case SMALL:  window = WINDOW_SMALL;  decay = DECAY_SMALL;  break;
                    case MEDIUM: window = WINDOW_MEDIUM; decay = DECAY_MEDIUM; break;
                    case LARGE:  window = WINDOW_LARGE;  decay = DECAY_LARGE;  break;
                }

                float timeSinceLastFire = timeSinceLastFireMap.get(size);
                int consecutiveFires = consecutiveFiresMap.get(size);

                // Idling past the window shrinks the streak by the size's decay, truncated to an
                // int. A streak of 3 drops to 2 for small weapons (3 - 0.5 = 2.5) and to 1 for
                // large ones (3 - 1.1 = 1.9). The clock then resets, so the next decay step needs
                // another full window.
                if (timeSinceLastFire > window && consecutiveFires > 0) {
                    consecutiveFiresMap.put(size, Math.max(0, (int) (consecutiveFires - decay)));
                    timeSinceLastFireMap.put(size, 0f);
                }


                Integer lastAmmo = lastAmmoMap.get(weapon);
                int currentAmmo = weapon.getAmmo();


                // A lower ammo count than last frame is taken as a shot; refills and unchanged
                // counts do nothing.
                if (lastAmmo != null && lastAmmo > currentAmmo && currentAmmo >= 0) {
                    float fluxPercent = 0f;
                    switch (weapon.getSize()) {
                        case SMALL:  fluxPercent = FLUX_PERCENT_SMALL;  break;
                        case MEDIUM: fluxPercent = FLUX_PERCENT_MEDIUM; break;
                        case LARGE:  fluxPercent = FLUX_PERCENT_LARGE;  break;
                    }

                    // The flux is a fraction of maximum flux, added as hard flux: a medium
                    // launcher on a ship with 10000 max flux adds 500.
                    ship.getFluxTracker().increaseFlux(ship.getMaxFlux() * fluxPercent, true);


                    float baseCooldown = weapon.getCooldown();
                    float cooldownMultiplier = 0.1f;

                    // Within the window the streak grows, capped at 4, and the multiplier rises
                    // from 0.2 at streak 1 to 0.5 at streak 4. A shot after the window resets the
                    // streak and keeps 0.1, a tenth of the base cooldown.
                    if (timeSinceLastFire <= window) {
                        int newConsecutiveFires = Math.min(consecutiveFires + 1, 4);
                        consecutiveFiresMap.put(size, newConsecutiveFires);
                        cooldownMultiplier = 0.1f * (1f + newConsecutiveFires);
                    } else {
                        consecutiveFiresMap.put(size, 0);
                    }


                    // The remaining cooldown is derived from the weapon's full cooldown, so a 10 s
                    // launcher fired outside a streak waits 1 s.
                    weapon.setRemainingCooldownTo(baseCooldown * cooldownMultiplier);


                    timeSinceLastFireMap.put(size, 0f);

                }


                lastAmmoMap.put(weapon, currentAmmo);
            }

        }
    }


    public String getDescriptionParam(int index, HullSize hullSize) {
        // Returns fixed text for the tooltip template rather than reading the constants.
        if (index == 0) return "2%";
        if (index == 1) return "5%";
        if (index == 2) return "10%";
        if (index == 3) return "50%";
        return null;
    }

    public void addPostDescriptionSection(TooltipMakerAPI tooltip, HullSize hullSize, ShipAPI ship, float width,
                                          boolean isForModSpec) {
        float pad = 3f;
        float opad = 10f;

        Color h = Misc.getHighlightColor();
        Color bad = Misc.getNegativeHighlightColor();

        tooltip.addPara("高速导弹挂架将大大加快导弹的发射速度，但会产生大量幅能。", opad);

        tooltip.addSectionHeading("效果", Alignment.MID, opad);
        tooltip.addPara("- 发射导弹时将按照武器尺寸产生相当于总幅能一定比例的硬幅能：", pad);
        tooltip.addPara("  小型导弹武器 %s", pad, h, "2%");
        tooltip.addPara("  中型导弹武器 %s", pad, h, "5%");
        tooltip.addPara("  大型导弹武器 %s", pad, h, "10%");
        tooltip.addPara("- 发射后将快速冷却导弹武器", pad);
        tooltip.addPara("- 连续发射会导致 %s ，对尺寸更大的武器更明显", pad, bad, "效果降低");

        tooltip.addPara("- 非自动装填导弹武器的备弹量减少 %s", pad, bad, "50%");
        tooltip.addSectionHeading("限制", new Color(255, 150, 150, 255), new Color(200, 0, 0, 150), Alignment.MID, opad);
        tooltip.addPara("- 对能够自动装填弹药的导弹武器无效", pad);
        tooltip.addPara("- 与 %s 不兼容", pad, bad, "导弹自动装填器");  
    }
}
