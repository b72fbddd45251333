/*
 * Makes certain station modules of a ship turn to follow the facing of linked weapons. After ship
 * creation the hull mod attaches one listener per ship, and each frame that listener sets every
 * tracked module's station slot angle to its weapon's current angle relative to the ship. On the
 * first frame the listener pairs modules with weapons: a static table maps station slot ids to
 * weapon slot ids, and the result is cached.
 */
package data.hullmods;

import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.combat.listeners.AdvanceableListener;

import java.util.HashMap;
import java.util.Map;

public class Moci_ShieldModuleController extends BaseHullMod {
    // Shield module station slot id -> weapon slot id whose facing the module follows
    private static final Map<String, String> SHIELD_CONTROL_MAP = new HashMap<>();
    static {
        SHIELD_CONTROL_MAP.put("SHIELD_L", "ARM_L");
        SHIELD_CONTROL_MAP.put("SHIELD_R", "ARM_R");
        SHIELD_CONTROL_MAP.put("SHIELD_RS", "SHOULDER_R");
    }

    public static final String SHIELD_CONTROLLER_KEY = "Moci_ShieldModuleController_listener";

    @Override
    public void applyEffectsAfterShipCreation(ShipAPI ship, String id) {
        // Without this guard, repeated calls would stack listeners that all rotate the same
        // modules.
        if (!ship.hasListenerOfClass(ShieldControllerListener.class)) {
            ship.addListener(new ShieldControllerListener(ship));
        }
    }

    public static class ShieldControllerListener implements AdvanceableListener {
        private final ShipAPI ship;
        private boolean initialized = false;
        private Map<ShipAPI, WeaponAPI> shieldControlMap = new HashMap<>();

        public ShieldControllerListener(ShipAPI ship) {
            this.ship = ship;
        }

        @Override
        public void advance(float amount) {
            if (ship.isHulk()) return;

            // The pairing is built once, on the first frame the ship is not a hulk, and never
            // rebuilt, so modules or weapons appearing later are not tracked.
            if (!initialized) {
                initializeShieldControlMap();
                initialized = true;
            }

            for (Map.Entry<ShipAPI, WeaponAPI> entry : shieldControlMap.entrySet()) {
                ShipAPI shieldModule = entry.getKey();
                WeaponAPI controlWeapon = entry.getValue();

                // Skipped modules keep whatever slot angle they last had.
                if (shieldModule == null || !shieldModule.isAlive() || controlWeapon == null || controlWeapon.isDisabled()) {
                    continue;
                }

                shieldModule.ensureClonedStationSlotSpec();

                // Weapon angle relative to the ship, normalized to [-180, 180]
                float targetAngle = controlWeapon.getCurrAngle() - ship.getFacing();

                while (targetAngle > 180f) targetAngle -= 360f;
                while (targetAngle < -180f) targetAngle += 360f;

                // For example, a weapon at 350 with the ship facing 10 gives 340, which normalizes
                // to -20.
                shieldModule.getStationSlot().setAngle(targetAngle);
            }
        }

        private void initializeShieldControlMap() {
            shieldControlMap.clear();

            for (ShipAPI module : ship.getChildModulesCopy()) {
                if (module.getStationSlot() == null) continue;
                String shieldSlotId = module.getStationSlot().getId();
                String controlWeaponId = SHIELD_CONTROL_MAP.get(shieldSlotId);
                // Modules whose slot id is not in the table, or whose weapon slot is not found,
                // are left unpaired.
                if (controlWeaponId != null) {
                    WeaponAPI controlWeapon = findWeaponById(controlWeaponId);
                    if (controlWeapon != null) {
                        shieldControlMap.put(module, controlWeapon);
                    }
                }
            }
        }

        private WeaponAPI findWeaponById(String weaponSlotId) {
            for (WeaponAPI weapon : ship.getAllWeapons()) {
                // The first weapon with a matching slot id wins, and weapons without a slot are
                // skipped.
                if (weapon.getSlot() != null && weaponSlotId.equals(weapon.getSlot().getId())) {
                    return weapon;
                }
            }
            return null;
        }
    }
    @Override
    public String getDescriptionParam(int index, MutableShipStatsAPI stats, String hullId) {
        // The hull mod supplies no description values, so every index yields null.
        return null;
    }
}
