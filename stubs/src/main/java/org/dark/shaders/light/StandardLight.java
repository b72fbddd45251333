// Stand-in for GraphicsLib's StandardLight: a light with colour, intensity, size and place, attached to an entity.
package org.dark.shaders.light;

import com.fs.starfarer.api.combat.CombatEntityAPI;
import org.lwjgl.util.vector.Vector2f;

import java.awt.Color;

public class StandardLight {
    public final Vector2f location = new Vector2f();
    public final CombatEntityAPI attachedTo;
    public Color color = Color.WHITE;
    public float intensity = 1f, size = 100f;
    public boolean permanent;

    /**
     * Velocity and offset are ignored, and the location does not follow the attached entity,
     * unlike GraphicsLib.
     */
    public StandardLight(Vector2f location, Vector2f velocity, Vector2f offset, CombatEntityAPI attachedTo) {
        this.location.set(location);
        this.attachedTo = attachedTo;
    }

    public void makePermanent() { permanent = true; }
    public void setColor(Color color) { this.color = color; }
    public void setIntensity(float intensity) { this.intensity = intensity; }
    public void setSize(float size) { this.size = size; }
    public void setLocation(Vector2f location) { this.location.set(location); }
}
