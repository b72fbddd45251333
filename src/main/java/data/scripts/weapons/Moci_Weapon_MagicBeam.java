/*
 * Turns each shot into an instant MagicLib fake beam. The beam starts at the weapon's first fire
 * point along its current angle, runs 250 units and is 10 wide. It lasts 0.1 s with no fade and
 * deals 3000 energy damage credited to the firing ship. A wider advanced beam, with the same
 * damage, colours and timing, is added only when diffuse is true. The engine projectile is removed
 * afterwards.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.OnFireEffectPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;

import java.awt.Color;

import org.lwjgl.util.vector.Vector2f;
import org.magiclib.util.MagicFakeBeam;

public class  Moci_Weapon_MagicBeam implements OnFireEffectPlugin {
    /**
     * Decides whether the advanced beam is spawned in addition to the plain beam on each shot.
     */
    boolean diffuse=false;

    @Override
    public void onFire(DamagingProjectileAPI projectile, WeaponAPI weapon, CombatEngineAPI engine) {

        ShipAPI ship= weapon.getShip();
        // Only fire point 0 is used, so every barrel's shot starts from the first barrel.
        Vector2f from=weapon.getFirePoint(0);
        float range=250f;
        float angle=weapon.getCurrAngle();
        float width=10f;
        float fullDuration=0.1f;
        float fadingDuration=0.0f;
        float impactSize=30f;
        Color coreColor=Color.WHITE;
        // Purple fringe with alpha 236, nearly opaque.
        Color fringeColor=new Color(184, 75, 255,236);
        float normalDamage=3000f;
        DamageType damageType= DamageType.ENERGY;
        float empDamage=0f;

        MagicFakeBeam.spawnFakeBeam(
                engine,
                from,
                range,
                angle,
                width,
                fullDuration,
                fadingDuration,
                impactSize,
                coreColor,
                fringeColor,
                normalDamage,
                damageType,
                empDamage,
                ship
        );
        if(diffuse){
            // The same damage values are passed again, so when diffuse is set each shot deals
            // damage through two beams.
            MagicFakeBeam.spawnAdvancedFakeBeam(
                    engine,
                    from,
                    range,
                    angle,
                    10f,
                    30f,
                    5f,
                    "beam_core",
                    "beam_fringe",
                    100f,
                    50f,
                    10f,
                    10f,
                    fullDuration,
                    fadingDuration,
                    impactSize,
                    coreColor,
                    fringeColor,
                    normalDamage,
                    damageType,
                    empDamage,
                    ship
            );
        }
        // The beam has already delivered the damage; removing the projectile stops the shot from
        // also flying and hitting.
        engine.removeEntity(projectile);
    }
}
