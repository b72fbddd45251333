// Stand-in for GraphicsLib's DistortionShader: keeps the battle's distortions, advances them each frame and drops those that run out; nothing is drawn.
package org.dark.shaders.distortion;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.BaseEveryFrameCombatPlugin;
import com.fs.starfarer.api.input.InputEventAPI;
import com.fs.starfarer.combat.CombatEngine;

import java.util.ArrayList;
import java.util.List;

public class DistortionShader {
    private static final String KEY = "org.dark.shaders.distortion.DistortionShader";

    /** The live distortions of the current battle. */
    @SuppressWarnings("unchecked")
    public static List<DistortionAPI> distortions() {
        CombatEngine engine = (CombatEngine) Global.getCombatEngine();
        List<DistortionAPI> list = (List<DistortionAPI>) engine.getCustomData().get(KEY);
        if (list == null) {
            List<DistortionAPI> live = list = new ArrayList<>();
            engine.getCustomData().put(KEY, list);
            engine.addPlugin(new BaseEveryFrameCombatPlugin() {
                public void advance(float amount, List<InputEventAPI> events) {
                    live.removeIf(d -> !d.advance(amount));
                }
            });
        }
        return list;
    }

    public static void addDistortion(DistortionAPI distortion) {
        distortions().add(distortion);
        ((CombatEngine) Global.getCombatEngine()).draw("distortions");
    }
}
