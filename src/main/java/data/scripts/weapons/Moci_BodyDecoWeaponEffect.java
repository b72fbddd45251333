/*
 * Ties the weapons on slots WS0001 and WS0002 to an armor module attached at station slot
 * BODY_ARMOR_HWS. On its first call it finds that module, collects the linked weapons and makes
 * their sprites invisible. After that, each frame shows this weapon's animation frame 0 while the
 * armor lives and frame 1 once it is gone. While the armor lives, the linked weapons are refilled
 * to full ammo every 12.5 seconds. After it is lost, they are blocked from firing every frame and
 * taken out of the ship's weapon groups once.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.MissileRenderDataAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Moci_BodyDecoWeaponEffect implements EveryFrameWeaponEffectPlugin {

    boolean init = false;
    private List<WeaponAPI> linkedWeapons = new ArrayList<>();
    private ShipAPI armor = null;

    private static final Set<String> LINKED_SLOT_IDS = new HashSet<>(Arrays.asList("WS0001", "WS0002"));

    private static final float AMMO_RELOAD_INTERVAL = 12.5f;
    private float ammoReloadTimer = 0f;


    private boolean weaponsRemovedFromGroups = false;

    public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
        if (engine == null || engine.isPaused()) return;

        // Setup runs once per plugin instance; armor stays null when no child module sits on the
        // armor slot, and the code below treats that like a destroyed armor.
        if (!init) {
            init = true;
            ShipAPI ship = weapon.getShip();


            for (ShipAPI module : ship.getChildModulesCopy()) {
                if (module.getStationSlot() != null &&
                        module.getStationSlot().getId().equals("BODY_ARMOR_HWS")) {
                    armor = module;
                    break;
                }
            }


            for (WeaponAPI w : ship.getAllWeapons()) {
                if (w.getSlot() != null && LINKED_SLOT_IDS.contains(w.getSlot().getId())) {
                    linkedWeapons.add(w);


                    // A fully transparent tint hides the sprites while the weapon keeps working.
                    Color transparentColor = new Color(0, 0, 0, 0);


                    if (w.getSprite() != null) {
                        w.getSprite().setColor(transparentColor);

                    }


                    if (w.getBarrelSpriteAPI() != null) {
                        w.getBarrelSpriteAPI().setColor(transparentColor);
                    }

                    if (w.getUnderSpriteAPI() != null) {
                        w.getUnderSpriteAPI().setColor(transparentColor);
                    }


                    if (w.getGlowSpriteAPI() != null) {
                        w.getGlowSpriteAPI().setColor(transparentColor);
                    }


                    // Missile sprites are hidden by shrinking them to zero size rather than by
                    // tinting.
                    if (w.getMissileRenderData() != null) {
                        for (MissileRenderDataAPI render : w.getMissileRenderData()) {
                            render.getSprite().setWidth(0);
                            render.getSprite().setHeight(0);
                        }
                    }
                }
            }


        }


        if (weapon.getAnimation() != null) {
            if (armor != null && armor.isAlive()) {

                weapon.getAnimation().setFrame(0);
            } else {

                weapon.getAnimation().setFrame(1);
            }
        }


        if (armor != null && armor.isAlive()) {
            // 重置标志（如果需要）
            if (weaponsRemovedFromGroups) {
                // Clearing the flag lets the group removal run again if the armor is lost again
                // later.
                weaponsRemovedFromGroups = false;
            }

            // The timer only counts while the armor is alive, so time after its loss does not
            // count toward a refill.
            ammoReloadTimer += amount;
            if (ammoReloadTimer >= AMMO_RELOAD_INTERVAL) {
                // 关联武器弹药补满
                for (WeaponAPI w : linkedWeapons) {
                    if (w != null && w.getMaxAmmo() > 0) {
                        w.setAmmo(w.getMaxAmmo());
                    }
                }
                ammoReloadTimer = 0f;
            }
        } else {
            // 装甲损坏或无法追踪，强制关联武器不开火
            for (WeaponAPI w : linkedWeapons) {
                if (w != null) {
                    // The no-fire flag lasts one frame, so it is set again every frame.
                    w.setForceNoFireOneFrame(true);
                }
            }

            // 仅执行一次从武器组移除
            if (!weaponsRemovedFromGroups) {
                ShipAPI ship = weapon.getShip();
                if (ship != null) {
                    for (WeaponAPI w : linkedWeapons) {
                        if (w != null) {
                            ship.removeWeaponFromGroups(w);
                        }
                    }
                    // Set only when the ship was found, so a null ship makes the removal retry on
                    // the next frame.
                    weaponsRemovedFromGroups = true;
                }
            }
        }
    }
}
