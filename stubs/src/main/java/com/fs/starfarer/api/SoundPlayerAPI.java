// Stand-in for Starsector's SoundPlayerAPI: plays sounds; the stand-in only counts them.
package com.fs.starfarer.api;

import org.lwjgl.util.vector.Vector2f;

public interface SoundPlayerAPI {
    void playSound(String id, float pitch, float volume, Vector2f loc, Vector2f vel);
}
