// Stand-in for GraphicsLib's TextureData: the normal, material and surface maps of hulls and weapons, read by id from a CSV and loaded.
package org.dark.shaders.util;

import com.fs.starfarer.api.Global;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class TextureData {
    /** "id map" (for example "Moci_RX_78_2 normal") to the texture's path */
    public static final Map<String, String> textures = new LinkedHashMap<>();

    public static void readTextureDataCSV(String path) {
        try {
            JSONArray rows = Global.getSettings().loadCSV(path);
            for (int i = 0; i < rows.length(); i++) {
                JSONObject r = rows.getJSONObject(i);
                Global.getSettings().loadTexture(r.getString("path"));
                textures.put(r.getString("id") + " " + r.getString("map"), r.getString("path"));
            }
            Logger.getLogger(TextureData.class).info(rows.length() + " texture maps from " + path);
        } catch (Exception e) {
            Logger.getLogger(TextureData.class).error("could not read " + path, e);
        }
    }
}
