/*
 * Drives a drone-launcher style ship system that may sit either in the ship's regular system slot
 * or in its phase-cloak slot. init picks whichever slot holds the Moci_defense_drone id and
 * remembers whether it was the cloak slot. advance then fires it through toggle, which issues the
 * cloak toggle command or useSystem to match that slot.
 */
package data.shipsystems.scripts.ai;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.DroneLauncherShipSystemAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipCommand;
import com.fs.starfarer.api.combat.ShipSystemAIScript;
import com.fs.starfarer.api.combat.ShipSystemAPI;
import com.fs.starfarer.api.combat.ShipwideAIFlags;

import org.lwjgl.util.vector.Vector2f;

public class Moci_DefenseDroneAI implements ShipSystemAIScript {

    private ShipAPI ship;
    private ShipSystemAPI system;
    private ShipwideAIFlags flags;
    private CombatEngineAPI engine;

    private boolean phaseCloak = false;

    private static final String SYSTEM_ID = "Moci_defense_drone";

    @Override
    public void init(ShipAPI ship, ShipSystemAPI system, ShipwideAIFlags flags, CombatEngineAPI engine) {
        this.ship = ship;
        this.flags = flags;
        this.engine = engine;
        // If neither slot carries the id, system stays null and advance returns at once for the
        // rest of the battle.
        if (system != null && SYSTEM_ID.equals(system.getId())) this.system = system;
        else if (ship.getPhaseCloak() != null && SYSTEM_ID.equals(ship.getPhaseCloak().getId())) {
            this.system = ship.getPhaseCloak();
            phaseCloak = true;
        }
    }

    @Override
    public void advance(float amount, Vector2f missileDangerDir, Vector2f collisionDangerDir, ShipAPI target) {
        if (engine == null || engine.isPaused() || system == null) return;
        if (system.getCooldownRemaining() > 0) return;
        // For a drone launcher the only trigger is RECALL orders, so the system is used only while
        // drones are recalled; other system types fire whenever they are idle with ammo left.
        if (system instanceof DroneLauncherShipSystemAPI) {
            DroneLauncherShipSystemAPI drone = (DroneLauncherShipSystemAPI) system;
            if (drone.getDroneOrders() == DroneLauncherShipSystemAPI.DroneOrders.RECALL) toggle();
        } else if (!system.isActive() && system.getAmmo()>0) toggle();
    }

    private void toggle() {
        if (phaseCloak) ship.giveCommand(ShipCommand.TOGGLE_SHIELD_OR_PHASE_CLOAK, null, 0);
        else ship.useSystem();
    }
}
