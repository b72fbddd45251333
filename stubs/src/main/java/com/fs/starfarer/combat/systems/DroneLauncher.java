// Stand-in for the game's drone launcher system: each use gives its drones the next order (deploy, attack, recall); the system is on while they are out.
package com.fs.starfarer.combat.systems;

import com.fs.starfarer.api.combat.DroneLauncherShipSystemAPI;
import com.fs.starfarer.combat.entities.Ship;
import com.fs.starfarer.loading.SystemSpec;

public class DroneLauncher extends ShipSystem implements DroneLauncherShipSystemAPI {
    private DroneOrders orders = DroneOrders.DEPLOY;
    private boolean ordered;

    public DroneLauncher(Ship ship, SystemSpec spec) {
        super(ship, spec);
    }

    public DroneOrders getDroneOrders() { return orders; }

    @Override
    public void order() { ordered = true; }

    @Override
    public void advance(float amount) {
        if (ordered) orders = DroneOrders.values()[(orders.ordinal() + 1) % DroneOrders.values().length];
        ordered = false;
        if (orders != DroneOrders.RECALL && state == SystemState.IDLE) set(SystemState.IN);
        else if (orders == DroneOrders.RECALL) deactivate();
        super.advance(amount);
    }
}
