// Stand-in for the game's start: loads the data, reads mod_info.json and starts the mod plugin; makes battles and ships.
package com.fs.starfarer.launcher;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.ModPlugin;
import com.fs.starfarer.characters.Factory;
import com.fs.starfarer.combat.CombatEngine;
import com.fs.starfarer.combat.ai.BasicShipAI;
import com.fs.starfarer.combat.entities.Ship;
import com.fs.starfarer.loading.Variant;
import com.fs.starfarer.settings.Settings;
import com.fs.starfarer.sound.SoundPlayer;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.json.JSONObject;

import java.io.File;
import java.util.List;
import java.util.Map;

public class Game {
    public static Settings settings;
    public static ModPlugin plugin;

    public static Settings load(File root) throws Exception {
        Logger rootLogger = Logger.getRootLogger();
        if (!rootLogger.getAllAppenders().hasMoreElements()) {
            rootLogger.addAppender(new ConsoleAppender(new PatternLayout("[%c{1}] %m%n"), ConsoleAppender.SYSTEM_OUT));
        }
        settings = new Settings(root);
        Global.setSettings(settings);
        Global.setFactory(new Factory());
        Global.setSoundPlayer(new SoundPlayer());
        JSONObject info = Settings.readJson(new File(root, "mod_info.json"));
        String pluginClass = info.getString("modPlugin");
        plugin = null;
        try {
            plugin = (ModPlugin) Class.forName(pluginClass).getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException e) {
            System.out.println("[game] mod plugin " + pluginClass + " is not in the build yet; going on without it");
        }
        if (plugin != null) plugin.onApplicationLoad();
        return settings;
    }

    public static CombatEngine combat() {
        CombatEngine engine = new CombatEngine();
        Global.setCombatEngine(engine);
        return engine;
    }

    /** A ship from a variant or hull id, with extra hullmods and weapons, put into the battle under the AI. */
    public static Ship ship(String variantOrHullId, int owner, List<String> mods, Map<String, String> weapons) {
        Variant v = settings.getVariant(variantOrHullId);
        v.hullMods.addAll(mods);
        v.weapons.putAll(weapons);
        Ship ship = Ship.create(v, owner);
        ship.setShipAI(new BasicShipAI(ship));
        ((CombatEngine) Global.getCombatEngine()).addShip(ship);
        return ship;
    }
}
