// Stand-in for Starsector's ShipwideAIFlags: flags that a ship's AI keeps, each for a while.
package com.fs.starfarer.api.combat;

import java.util.EnumMap;
import java.util.Map;

public class ShipwideAIFlags {
    public enum AIFlags { DO_NOT_BACK_OFF, TARGET_FOR_SHIP_SYSTEM, MANEUVER_TARGET, TURN_QUICKLY }

    /** flag to the time it has left */
    public final Map<AIFlags, Float> flags = new EnumMap<>(AIFlags.class);
    /** what a flag carries, such as its target */
    public final Map<AIFlags, Object> custom = new EnumMap<>(AIFlags.class);

    public void setFlag(AIFlags flag, float duration) {
        flags.put(flag, duration);
    }

    public void setFlag(AIFlags flag, float duration, Object data) {
        flags.put(flag, duration);
        custom.put(flag, data);
    }

    public void advance(float amount) {
        flags.replaceAll((k, v) -> v - amount);
        flags.values().removeIf(v -> v <= 0);
        custom.keySet().retainAll(flags.keySet());
    }

    public boolean hasFlag(AIFlags flag) { return flags.containsKey(flag); }
    public Object getCustom(AIFlags flag) { return custom.get(flag); }
}
