// Stand-in for GraphicsLib's LightShader: keeps the battle's lights (nothing is lit); the launcher reports them.
package org.dark.shaders.light;

import com.fs.starfarer.api.Global;

import java.util.ArrayList;
import java.util.List;

public class LightShader {
    private static final String KEY = "org.dark.shaders.light.LightShader";

    /** The lights of the current battle. */
    @SuppressWarnings("unchecked")
    public static List<StandardLight> lights() {
        return (List<StandardLight>) Global.getCombatEngine().getCustomData().computeIfAbsent(KEY, k -> new ArrayList<StandardLight>());
    }

    public static void addLight(StandardLight light) { lights().add(light); }
    public static void removeLight(StandardLight light) { lights().remove(light); }
}
