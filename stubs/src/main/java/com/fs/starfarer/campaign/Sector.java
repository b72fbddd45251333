// Stand-in for the game's sector: its clock, factions and their relations, star systems, hyperspace, scripts, listeners, memory, intel and the player fleet.
package com.fs.starfarer.campaign;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignClockAPI;
import com.fs.starfarer.api.campaign.CampaignEventListener;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.CampaignUIAPI;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.comm.IntelInfoPlugin;
import com.fs.starfarer.api.campaign.comm.IntelManagerAPI;
import com.fs.starfarer.api.campaign.listeners.ListenerManagerAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.impl.campaign.terrain.HyperspaceTerrainPlugin;
import com.fs.starfarer.fleet.FleetMember;
import com.fs.starfarer.settings.CampaignSpecs;
import org.json.JSONObject;

import java.awt.Color;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Sector implements SectorAPI {
    /** a day passes in ten seconds of campaign time */
    public static final float SECONDS_PER_DAY = 10f;

    public final Map<String, Object> persistentData = new LinkedHashMap<>();
    public CampaignFleet playerFleet;
    public final Memory memory = new Memory();
    public final Map<String, Faction> factions = new LinkedHashMap<>();
    public final Map<String, Float> relations = new LinkedHashMap<>();
    public final List<StarSystem> systems = new ArrayList<>();
    public final List<EveryFrameScript> scripts = new ArrayList<>();
    public final List<CampaignEventListener> listeners = new ArrayList<>();
    public final List<Object> typedListeners = new ArrayList<>();
    public final List<IntelInfoPlugin> intel = new ArrayList<>();
    public final List<String> messages = new ArrayList<>();
    public final Entity.Terrain hyperspace = new Entity.Terrain("hyperspace", "Hyperspace");
    public long timestamp;

    public Sector() {
        hyperspace.plugin = new HyperspaceTerrainPlugin(hyperspace);
        // Without loaded settings, this stub's sector holds no factions, so getFaction gives null
        // for every id. The game's sector has the factions its data files define.
        if (Global.getSettings() == null) return;
        for (JSONObject f : CampaignSpecs.get().factions.values()) factions.put(f.getString("id"), new Faction(f, this));
    }

    private static String pair(String a, String b) { return a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a; }

    void setRelation(String a, String b, float rel) { relations.put(pair(a, b), Math.max(-1f, Math.min(1f, rel))); }
    float getRelation(String a, String b) { return a.equals(b) ? 1f : relations.getOrDefault(pair(a, b), 0f); }

    private final CampaignClockAPI clock = new CampaignClockAPI() {
        public float convertToDays(float realSeconds) { return realSeconds / SECONDS_PER_DAY; }
        public long getTimestamp() { return timestamp; }
        public float getElapsedDaysSince(long ts) { return (timestamp - ts) / 1000f / SECONDS_PER_DAY; }
    };

    private final ListenerManagerAPI listenerManager = new ListenerManagerAPI() {
        // This stub ignores the transient flag and keeps every listener alike, where the game
        // leaves a transient listener out of the save.
        public void addListener(Object listener, boolean isTransient) { typedListeners.add(listener); }

        public boolean hasListenerOfClass(Class<?> c) {
            for (Object l : typedListeners) if (c.isInstance(l)) return true;
            return false;
        }
    };

    private final IntelManagerAPI intelManager = new IntelManagerAPI() {
        public void addIntel(IntelInfoPlugin plugin) { if (!intel.contains(plugin)) intel.add(plugin); }

        public boolean hasIntelOfClass(Class<?> c) {
            for (IntelInfoPlugin i : intel) if (c.isInstance(i)) return true;
            return false;
        }

        public List<IntelInfoPlugin> getIntel() { return new ArrayList<>(intel); }
    };

    public Map<String, Object> getPersistentData() { return persistentData; }
    public CampaignFleetAPI getPlayerFleet() { return playerFleet; }
    public FactionAPI getPlayerFaction() { return getFaction("player"); }
    public PersonAPI getPlayerPerson() { return playerFleet == null ? null : playerFleet.commander; }
    public MemoryAPI getMemoryWithoutUpdate() { return memory; }
    public CampaignClockAPI getClock() { return clock; }
    public FactionAPI getFaction(String factionId) { return factions.get(factionId); }
    public List<FactionAPI> getAllFactions() { return new ArrayList<>(factions.values()); }
    public List<StarSystemAPI> getStarSystems() { return new ArrayList<>(systems); }

    public StarSystemAPI createStarSystem(String name) {
        StarSystem s = new StarSystem(name);
        systems.add(s);
        return s;
    }

    public List<EveryFrameScript> getScripts() { return new ArrayList<>(scripts); }
    public void addScript(EveryFrameScript script) { scripts.add(script); }
    public void addListener(CampaignEventListener listener) { if (!listeners.contains(listener)) listeners.add(listener); }
    public void removeListener(CampaignEventListener listener) { listeners.remove(listener); }
    public List<CampaignEventListener> getAllListeners() { return listeners; }
    public ListenerManagerAPI getListenerManager() { return listenerManager; }
    public IntelManagerAPI getIntelManager() { return intelManager; }

    public CampaignUIAPI getCampaignUI() {
        // This stub only records each message in the messages list and prints it to standard
        // output, where the game shows it in the campaign's message area. The colour argument is
        // ignored.
        return (String text, Color color) -> {
            messages.add(text);
            System.out.println("[message] " + text);
        };
    }

    /** Runs each script that is not done, then drops those that are. */
    static void run(List<EveryFrameScript> scripts, float amount) {
        for (EveryFrameScript s : new ArrayList<>(scripts)) if (!s.isDone()) s.advance(amount);
        scripts.removeIf(EveryFrameScript::isDone);
    }

    /** Campaign time passes: the clock, the hullmods of the player fleet's members, the sector's scripts, then each system's scripts and fleets. */
    public void advance(float amount) {
        timestamp += (long) (amount * 1000f);
        if (playerFleet != null) for (FleetMember m : new ArrayList<>(playerFleet.members)) {
            for (com.fs.starfarer.api.combat.HullModEffect mod : m.variant.hullModEffects()) mod.advanceInCampaign(m, amount);
        }
        run(scripts, amount);
        for (StarSystem s : new ArrayList<>(systems)) s.advance(amount);
    }
}
