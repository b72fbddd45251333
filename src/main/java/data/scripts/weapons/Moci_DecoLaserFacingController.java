/*
 * Drives a decorative weapon by hand. On its first unpaused frame it stops automatic turning and
 * adds itself to the ship's map from Moci_Lidararray.getDecoWeapons, keyed by slot x and y. The
 * code holding that map can then call run to aim and fire it.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.WeaponAPI;

import data.shipsystems.scripts.Moci_Lidararray;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.lazywizard.lazylib.FastTrig;

public class Moci_DecoLaserFacingController implements EveryFrameWeaponEffectPlugin {

    boolean init = false;
    WeaponAPI weapon = null;

    @Override
    public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
        if(engine==null||engine.isPaused())return;
        if(!init){
            init = true;
            weapon.setSuspendAutomaticTurning(true);
            this.weapon = weapon;
            String key = weapon.getSlot().getLocation().x+"_"+weapon.getSlot().getLocation().y;
            Map<String, List<Moci_DecoLaserFacingController>> map = Moci_Lidararray.getDecoWeapons(weapon.getShip());
            if(!map.containsKey(key)){
                map.put(key,new ArrayList<Moci_DecoLaserFacingController>());
            }
            map.get(key).add(this);
        }
    }

    /**
     * Requires advance to have run first, because weapon is only set there.
     */
    public void run(float effectLevel, float defaultFacing, float rotateArc){
        defaultFacing += weapon.getSlot().getAngle();
        defaultFacing = normalizeAngle(defaultFacing);
        // The sine rises from 0 to 1 at effectLevel 0.5 and falls back to 0 at 1, so the weapon
        // swings out and returns. Example: slot angle 90, default 0, arc 30 and level 0.5 give a
        // facing of 120.
        float mult = (float) FastTrig.sin(Math.toRadians(effectLevel*180));
        float angle = mult * rotateArc;
        angle += defaultFacing;
        weapon.setCurrAngle(angle);
        if(effectLevel>0){
            weapon.setForceFireOneFrame(true);
        }else{
            weapon.setForceNoFireOneFrame(true);
        }
    }

    private static float normalizeAngle(float angle) {
        // 循环加减 360，将角度调整到 [-180, 180] 范围
        while (angle > 180) angle -= 360;
        while (angle < -180) angle += 360;
        return angle;
    }
    /**
     * Cosine ease that returns 0 at start, 0.5 at the midpoint and 1 at end. When start equals end
     * an early return always fires, so the division is never reached.
     */
    public static float smoothNormalizeRange(float x, float start, float end) {
        if (x <= start) return 0f;
        if (x > end) return 1f;
        return 0.5f - (float) (FastTrig.cos(((x - start) *(1/(end-start))) * 3.1415927f)/2);
    }
}
