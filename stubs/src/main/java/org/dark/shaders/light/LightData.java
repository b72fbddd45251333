// Stand-in for GraphicsLib's LightData: the lights that weapons and projectiles carry, read by id from a CSV.
package org.dark.shaders.light;

import com.fs.starfarer.api.Global;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class LightData {
    /** id to its row: type, size, intensity */
    public static final Map<String, JSONObject> lights = new LinkedHashMap<>();

    public static void readLightDataCSV(String path) {
        try {
            JSONArray rows = Global.getSettings().loadCSV(path);
            for (int i = 0; i < rows.length(); i++) lights.put(rows.getJSONObject(i).getString("id"), rows.getJSONObject(i));
            Logger.getLogger(LightData.class).info(rows.length() + " light entries from " + path);
        } catch (Exception e) {
            Logger.getLogger(LightData.class).error("could not read " + path, e);
        }
    }
}
