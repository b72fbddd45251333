package com.fs.starfarer.launcher;

import com.fs.starfarer.combat.CombatEngine;
import com.fs.starfarer.combat.entities.Ship;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

/** Sets up the stand-in game as the launcher does: the data loaded, a battle, ships made by id. */
public final class TestGame {
    /**
     * The game data is loaded once per JVM. Later calls reuse it and only fetch the current combat
     * engine.
     */
    private static boolean loaded;

    public static CombatEngine combat() {
        try {
            // Checked exceptions from loading are rethrown unchecked, so callers need no throws
            // clause.
            if (!loaded) Game.load(new File("."));
            loaded = true;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return Game.combat();
    }

    /** A new game, as the launcher's newgame: the mod plugin's onNewGame, then onGameLoad(true). */
    public static com.fs.starfarer.campaign.Sector newGame() {
        // Loads the data first, because a new game needs it.
        combat();
        return Game.newGame();
    }

    public static Ship ship(String variantOrHull, int owner, float x, float y, String... mods) {
        return ship(variantOrHull, owner, x, y, Collections.emptyMap(), mods);
    }

    public static Ship ship(String variantOrHull, int owner, float x, float y, Map<String, String> weapons, String... mods) {
        Ship s = Game.ship(variantOrHull, owner, Arrays.asList(mods), weapons);
        s.location.set(x, y);
        return s;
    }

    /** Slot and weapon ids in pairs. */
    public static Map<String, String> weapons(String... slotWeapon) {
        Map<String, String> m = new java.util.HashMap<>();
        // Ids go in slot/weapon pairs. An odd count leaves the last id unpaired and throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < slotWeapon.length; i += 2) m.put(slotWeapon[i], slotWeapon[i + 1]);
        return m;
    }

    public static void advance(CombatEngine engine, float seconds) {
        // Advances in fixed 1/60 s steps, rounded to whole frames: 1.5 s runs 90 frames and 0.25 s
        // runs 15.
        for (int i = 0; i < Math.round(seconds * 60); i++) engine.advance(1f / 60f);
    }
}
