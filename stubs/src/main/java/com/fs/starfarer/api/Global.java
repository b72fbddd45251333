// Stand-in for Starsector's Global: where the mod finds the settings, the battle, the sector and its loggers.
package com.fs.starfarer.api;

import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import org.apache.log4j.Logger;

/**
 * Getters return only what the setters stored: null, or TITLE for the state, until set, unlike the
 * game, which supplies these itself.
 */
public class Global {
    private static SettingsAPI settings;
    private static CombatEngineAPI combatEngine;
    private static SectorAPI sector;
    private static GameState currentState = GameState.TITLE;
    private static FactoryAPI factory;
    private static SoundPlayerAPI soundPlayer;

    public static SettingsAPI getSettings() { return settings; }
    public static void setSettings(SettingsAPI s) { settings = s; }

    public static CombatEngineAPI getCombatEngine() { return combatEngine; }
    public static void setCombatEngine(CombatEngineAPI engine) { combatEngine = engine; }

    public static SectorAPI getSector() { return sector; }
    public static void setSector(SectorAPI s) { sector = s; }

    public static GameState getCurrentState() { return currentState; }
    public static void setCurrentState(GameState s) { currentState = s; }

    public static FactoryAPI getFactory() { return factory; }
    public static void setFactory(FactoryAPI f) { factory = f; }

    public static SoundPlayerAPI getSoundPlayer() { return soundPlayer; }
    public static void setSoundPlayer(SoundPlayerAPI s) { soundPlayer = s; }

    public static Logger getLogger(Class<?> c) { return Logger.getLogger(c); }
}
