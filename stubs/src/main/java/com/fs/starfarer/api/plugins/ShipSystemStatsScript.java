// Stand-in for Starsector's ShipSystemStatsScript: the script a ship system runs while it is on.
package com.fs.starfarer.api.plugins;

import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipSystemAPI;

public interface ShipSystemStatsScript {
    enum State { IDLE, IN, ACTIVE, OUT, COOLDOWN }

    /** A line the HUD shows for the player's ship while the system works. */
    class StatusData {
        public final String text;
        public final boolean isDebuff;

        public StatusData(String text, boolean isDebuff) {
            this.text = text;
            this.isDebuff = isDebuff;
        }
    }

    void apply(MutableShipStatsAPI stats, String id, State state, float effectLevel);
    void unapply(MutableShipStatsAPI stats, String id);
    StatusData getStatusData(int index, State state, float effectLevel);
    String getInfoText(ShipSystemAPI system, ShipAPI ship);
    boolean isUsable(ShipSystemAPI system, ShipAPI ship);
    String getDisplayNameOverride(State state, float effectLevel);
}
