// Stand-in for Starsector's MissileSpecAPI: a missile's spec, with its behaviour as the data file gives it.
package com.fs.starfarer.api.loading;

import org.json.JSONObject;

public interface MissileSpecAPI {
    JSONObject getBehaviorJSON();
}
