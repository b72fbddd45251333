/*
 * On each shot, hands the firing event to the effect script that Moci_Weapon2Effect provides for
 * the firing ship, then deletes the projectile so the shot itself never flies or hits.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.OnFireEffectPlugin;
import com.fs.starfarer.api.combat.WeaponAPI;

public class Moci_Weapon2OnFireEffect implements OnFireEffectPlugin {
    public void onFire(DamagingProjectileAPI projectile, WeaponAPI weapon, CombatEngineAPI engine) {
        Moci_Weapon2Effect.Moci_EffectScript effectScript = Moci_Weapon2Effect.getEffectScriptInstance(weapon.getShip());
        effectScript.setFire();
        engine.removeEntity(projectile);
    }
}
