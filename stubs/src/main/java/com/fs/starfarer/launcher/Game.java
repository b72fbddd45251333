// Stand-in for the game's start: loads the data, reads mod_info.json and starts the mod plugin; makes battles and ships.
package com.fs.starfarer.launcher;

import com.fs.starfarer.api.GameState;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.ModPlugin;
import com.fs.starfarer.campaign.Cargo;
import com.fs.starfarer.campaign.CampaignFleet;
import com.fs.starfarer.campaign.Sector;
import com.fs.starfarer.characters.Factory;
import com.fs.starfarer.characters.Person;
import com.fs.starfarer.fleet.FleetMember;
import com.fs.starfarer.combat.CombatEngine;
import com.fs.starfarer.combat.ai.BasicShipAI;
import com.fs.starfarer.combat.entities.Ship;
import com.fs.starfarer.loading.HullModSpec;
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
        Global.setSector(new Sector());
        Global.setFactory(new Factory());
        Global.setSoundPlayer(new SoundPlayer());
        JSONObject info = Settings.readJson(new File(root, "mod_info.json"));
        settings.modId = info.getString("id");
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

    /** A new sector with the player's fleet; the plugin's onNewGame, then onGameLoad(true). */
    public static Sector newGame() {
        return newGame(null);
    }

    /**
     * A new sector from what the new-game dialog collected (or nothing): the player's fleet with its starting ships,
     * the plugin's onNewGame, the dialog's scripts before time passes, then onGameLoad(true).
     */
    public static Sector newGame(com.fs.starfarer.api.characters.CharacterCreationData data) {
        Sector sector = new Sector();
        sector.playerFleet = new CampaignFleet("player");
        sector.playerFleet.name = "Player fleet";
        Global.setSector(sector);
        Global.setCurrentState(GameState.CAMPAIGN);
        if (data != null) for (String v : data.startingMembers) sector.playerFleet.getFleetData().addFleetMember(v);
        // The game also calls the plugin's onNewGameAfterProcGen, onNewGameAfterEconomyLoad and
        // onNewGameAfterTimePass while making a new game. This stub never calls them; it calls
        // only onNewGame and then onGameLoad(true).
        if (plugin != null) plugin.onNewGame();
        if (data != null) for (com.fs.starfarer.api.Script s : data.scriptsBeforeTimePass) s.run();
        if (plugin != null) plugin.onGameLoad(true);
        return sector;
    }

    /**
     * Nexerelin's new-game dialog: the start that data/config/exerelin/customStarts.json lists under that id runs, its class made, with a fresh
     * CharacterCreationData in its memory; then the sector is made from that data.
     */
    public static Sector customStart(String startId) throws Exception {
        String className = null;
        for (Object start : Settings.readJson(settings.find("data/config/exerelin/customStarts.json")).getJSONArray("starts")) {
            if (((JSONObject) start).getString("id").equals(startId)) className = ((JSONObject) start).getString("className");
        }
        if (className == null) throw new IllegalArgumentException("no custom start " + startId);
        exerelin.campaign.ExerelinSetupData.resetInstance();
        com.fs.starfarer.api.characters.CharacterCreationData data = new com.fs.starfarer.api.characters.CharacterCreationData();
        com.fs.starfarer.campaign.InteractionDialog dialog = new com.fs.starfarer.campaign.InteractionDialog(null);
        dialog.memoryMap.get("local").set("$characterData", data);
        ((exerelin.campaign.customstart.CustomStart) Class.forName(className).getDeclaredConstructor().newInstance()).execute(dialog, dialog.memoryMap);
        return newGame(data);
    }

    /** A ship for the player's fleet, with an officer of the given level when level > 0. */
    public static FleetMember member(String variantId, int officerLevel) {
        FleetMember m = new FleetMember(settings.getVariant(variantId));
        if (officerLevel > 0) {
            Person p = new Person();
            p.stats.level = officerLevel;
            m.captain = p;
        }
        ((Sector) Global.getSector()).playerFleet.addMember(m);
        return m;
    }

    /**
     * The refit screen: a hullmod that is not applicable to the ship is refused; otherwise the member gets a copy of its variant with the hullmod added or removed, and the
     * screen's ship (owner -1) is made from it, so the hullmods apply. Weapons that leave a slot go to
     * the player's cargo and weapons put in are taken from it; then the screen shows the ship again.
     */
    public static Ship refit(FleetMember m, String change, List<String> returned) {
        Variant before = m.variant;
        HullModSpec spec = settings.getHullModSpec(change.substring(1));
        if (change.startsWith("+") && spec != null) {
            Ship screen = Ship.create(m, -1);
            if (!spec.getEffect().isApplicableToShip(screen)) {
                System.out.println("[refit] " + spec.id + " cannot be installed: " + spec.getEffect().getUnapplicableReason(screen));
                return screen;
            }
        }
        Variant v = before.copy();
        if (change.startsWith("+")) v.addMod(change.substring(1));
        else v.removeMod(change.substring(1));
        m.setVariant(v);
        Ship.create(m, -1);
        Cargo cargo = ((Sector) Global.getSector()).playerFleet.cargo;
        java.util.Set<String> slots = new java.util.LinkedHashSet<>(before.weapons.keySet());
        slots.addAll(m.variant.weapons.keySet());
        for (String slot : slots) {
            String was = before.weapons.get(slot), now = m.variant.weapons.get(slot);
            if (java.util.Objects.equals(was, now)) continue;
            if (was != null && !before.hullSpec.builtInWeapons.containsKey(slot)) {
                cargo.addWeapons(was, 1);
                returned.add(was);
            }
            if (now != null) cargo.removeWeapon(now);
        }
        return Ship.create(m, -1);
    }

    public static CombatEngine combat() {
        CombatEngine engine = new CombatEngine();
        Global.setCombatEngine(engine);
        Global.setCurrentState(GameState.COMBAT);
        // the combat plugins that settings.json lists join each battle
        org.json.JSONObject plugins = settings.settings.optJSONObject("plugins");
        for (String key : plugins == null ? java.util.Collections.<String>emptySet() : new java.util.TreeSet<>(plugins.keySet())) {
            Object p = com.fs.starfarer.combat.systems.ShipSystem.make(plugins.getString(key));
            if (p instanceof com.fs.starfarer.api.combat.EveryFrameCombatPlugin) engine.addPlugin((com.fs.starfarer.api.combat.EveryFrameCombatPlugin) p);
        }
        return engine;
    }

    /** A ship from a variant or hull id, with extra hullmods and weapons, put into the battle under the AI. */
    public static Ship ship(String variantOrHullId, int owner, List<String> mods, Map<String, String> weapons) {
        Variant v = settings.getVariant(variantOrHullId);
        v.hullMods.addAll(mods);
        v.weapons.putAll(weapons);
        return deploy(new FleetMember(v), owner);
    }

    /** A fleet member's ship put into the battle under the AI, with its modules. */
    public static Ship deploy(FleetMember m, int owner) {
        Ship ship = Ship.create(m, owner);
        ship.setShipAI(new BasicShipAI(ship));
        for (Object module : ship.modules) ((Ship) module).setShipAI(new BasicShipAI((Ship) module));
        ((CombatEngine) Global.getCombatEngine()).addShip(ship);
        return ship;
    }
}
