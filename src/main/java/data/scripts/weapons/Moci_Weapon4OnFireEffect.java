/*
 * Disposes of each fired projectile immediately and, when the firing ship has a Moci_Weapon4Effect
 * instance, asks it to start its pile attack. The shot is therefore only a trigger for that
 * separate effect.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.OnFireEffectPlugin;
import com.fs.starfarer.api.combat.WeaponAPI;

public class Moci_Weapon4OnFireEffect implements OnFireEffectPlugin {

    @Override
    public void onFire(DamagingProjectileAPI projectile, WeaponAPI weapon, CombatEngineAPI engine) {
        // 删除投射物
        if (projectile != null) {
            engine.removeEntity(projectile);
        }
        
        // 获取武器效果实例并触发弹堆攻击
        Moci_Weapon4Effect effectPlugin = Moci_Weapon4Effect.getWeapon4EffectInstance(weapon.getShip());
        if (effectPlugin != null) {
            effectPlugin.triggerPileAttack();
        }
    }
}
