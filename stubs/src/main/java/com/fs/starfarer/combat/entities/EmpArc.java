// Stand-in for the game's EMP arc entity: where an arc starts; drawing it is counted by the engine.
package com.fs.starfarer.combat.entities;

import com.fs.starfarer.api.combat.EmpArcEntityAPI;
import org.lwjgl.util.vector.Vector2f;

public class EmpArc extends Entity implements EmpArcEntityAPI {
    public EmpArc(Vector2f from) {
        location.set(from);
    }

    /** The arc flickers once; nothing is drawn. */
    public void setSingleFlickerMode() {}
}
