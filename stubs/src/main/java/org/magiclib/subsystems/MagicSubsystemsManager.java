// Stand-in for MagicLib's MagicSubsystemsManager: keeps each ship's subsystems and advances them with the ship every frame.
package org.magiclib.subsystems;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.listeners.AdvanceableListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class MagicSubsystemsManager {
    public static final Map<ShipAPI, List<MagicSubsystem>> subsystems = new WeakHashMap<>();

    public static boolean initialized;

    /** The mod's start: marks the manager as started (subsystems advance with their ships in any case). */
    public static void initialize() { initialized = true; }

    public static void addSubsystemToShip(ShipAPI ship, MagicSubsystem subsystem) {
        List<MagicSubsystem> list = subsystems.get(ship);
        if (list == null) {
            list = new ArrayList<>();
            subsystems.put(ship, list);
            ship.addListener(new SubsystemAdvancer(ship, list));
        }
        list.add(subsystem);
    }

    /** Advances a ship's subsystems each frame while it lives; AI-driven ships decide for themselves when to use them. */
    static class SubsystemAdvancer implements AdvanceableListener {
        private final ShipAPI ship;
        private final List<MagicSubsystem> list;

        SubsystemAdvancer(ShipAPI ship, List<MagicSubsystem> list) {
            this.ship = ship;
            this.list = list;
        }

        public void advance(float amount) {
            if (!ship.isAlive()) return;
            boolean aiDriven = Global.getCombatEngine().getPlayerShip() != ship;
            for (MagicSubsystem s : list) s.advanceState(amount, aiDriven);
        }
    }
}
