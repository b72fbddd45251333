// Stand-in for the game's combat fleet manager: one side's deployed ships, and ships put into the battle mid-fight.
package com.fs.starfarer.combat;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.combat.CombatFleetManagerAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.combat.ai.BasicShipAI;
import com.fs.starfarer.combat.entities.Ship;
import com.fs.starfarer.fleet.FleetMember;
import com.fs.starfarer.settings.Settings;
import org.lwjgl.util.vector.Vector2f;

import java.util.ArrayList;
import java.util.List;

public class FleetManager implements CombatFleetManagerAPI {
    private final CombatEngine engine;
    private final int owner;
    public final List<ShipAPI> deployed = new ArrayList<>();
    private boolean suppress;

    public FleetManager(CombatEngine engine, int owner) {
        this.engine = engine;
        this.owner = owner;
    }

    public boolean isSuppressDeploymentMessages() { return suppress; }
    public void setSuppressDeploymentMessages(boolean suppress) { this.suppress = suppress; }

    /** The member's ship joins the battle at the point, under the AI. */
    public ShipAPI spawnFleetMember(FleetMemberAPI member, Vector2f location, float facing, float initialBurnDur) {
        Ship ship = Ship.create((FleetMember) member, owner);
        ship.location.set(location);
        ship.facing = facing;
        ship.setShipAI(new BasicShipAI(ship));
        engine.addShip(ship);
        if (!suppress) System.out.println("[combat] " + ship.getName() + " deployed");
        return ship;
    }

    /** A ship from a variant (or hull) id, with the captain given. */
    public ShipAPI spawnShipOrWing(String specId, Vector2f location, float facing, float initialBurnDur, PersonAPI captain) {
        FleetMember m = new FleetMember(((Settings) Global.getSettings()).getVariant(specId));
        if (captain != null) m.captain = captain;
        return spawnFleetMember(m, location, facing, initialBurnDur);
    }

    public void removeDeployed(ShipAPI ship, boolean retreated) {
        deployed.remove(ship);
    }
}
