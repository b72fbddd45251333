// Stand-in for the game's sound player: nothing is heard; each sound played is counted by id.
package com.fs.starfarer.sound;

import com.fs.starfarer.api.SoundPlayerAPI;
import org.lwjgl.util.vector.Vector2f;

import java.util.Map;
import java.util.TreeMap;

public class SoundPlayer implements SoundPlayerAPI {
    public final Map<String, Integer> played = new TreeMap<>();

    /**
     * Pitch, volume, location and velocity are ignored; the game plays the sound with them.
     */
    public void playSound(String id, float pitch, float volume, Vector2f loc, Vector2f vel) {
        played.merge(id, 1, Integer::sum);
    }
}
