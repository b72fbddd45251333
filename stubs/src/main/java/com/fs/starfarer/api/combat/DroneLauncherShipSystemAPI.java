// Stand-in for Starsector's DroneLauncherShipSystemAPI: a system that launches drones and gives them orders.
package com.fs.starfarer.api.combat;

public interface DroneLauncherShipSystemAPI extends ShipSystemAPI {
    enum DroneOrders { DEPLOY, ATTACK, RECALL }

    DroneOrders getDroneOrders();
}
