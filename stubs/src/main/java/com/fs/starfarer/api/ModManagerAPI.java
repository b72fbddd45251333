// Stand-in for Starsector's ModManagerAPI: which mods are enabled.
package com.fs.starfarer.api;

public interface ModManagerAPI {
    boolean isModEnabled(String modId);
}
