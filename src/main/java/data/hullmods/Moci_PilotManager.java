/*
 * Keeps per-commander squad records in one flat string-keyed map. Each commander has a squad size
 * and name, and each slot index has a pilot person, callsign, experience and assigned flag. Keys
 * are built from a prefix, the slot index and the commander id. Every accessor resolves the map
 * through getStorage, so the same call reads campaign persistent data or the current battle's
 * custom data, depending on the persistent flag and on whether a sector exists. createSquadPilots
 * fills slots up to a size, the getters fall back to defaults for missing keys, and
 * cleanupSquadData removes slots below the stored size along with the size and name.
 */
package data.hullmods;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipHullSpecAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 作战小队机师管理
 * 按指挥官保存编队规模、机师（PersonAPI）、编队名称、呼号、经验值与分配状态。
 * persistent 为 true 时存入扇区持久数据，否则存入本场战斗的自定义数据。
 */
public class Moci_PilotManager {

    private static final String SIZE_KEY = "moci_combatSquad_size_";
    private static final String NAME_KEY = "moci_combatSquad_name_";
    private static final String PILOT_KEY = "moci_combatSquad_pilotPerson_";
    private static final String CALLSIGN_KEY = "moci_combatSquad_callsign_";
    private static final String EXP_KEY = "moci_combatSquad_exp_";
    private static final String ASSIGNED_KEY = "moci_combatSquad_assigned_";

    /**
     * 存储位置：持久数据或战斗数据（与 Moci_PilotTraining 相同）
     */
    private static Map<String, Object> getStorage(boolean persistent) {
        // Outside both a sector and a combat engine, a new empty map is returned, so reads find
        // nothing and writes are discarded.
        if (persistent && Global.getSector() != null) {
            return Global.getSector().getPersistentData();
        }
        if (Global.getCombatEngine() != null) {
            return Global.getCombatEngine().getCustomData();
        }
        return new HashMap<>();
    }

    private static String key(String prefix, int index, String commanderId) {
        // Example: PILOT_KEY, slot 2 and commander id abc give moci_combatSquad_pilotPerson_2_abc.
        return prefix + index + "_" + commanderId;
    }

    public static int getSquadSize(String commanderId) {
        // Picks persistent storage whenever a sector exists, otherwise the battle's data.
        return getCurrentSquadSize(commanderId, Global.getSector() != null);
    }

    public static int getCurrentSquadSize(String commanderId, boolean persistent) {
        Object size = getStorage(persistent).get(SIZE_KEY + commanderId);
        // A missing or non-Integer value counts as an empty squad.
        return size instanceof Integer ? (Integer) size : 0;
    }

    public static void setSquadSize(String commanderId, int size, boolean persistent) {
        getStorage(persistent).put(SIZE_KEY + commanderId, size);
    }

    /**
     * 为指挥官创建编队机师：已有的机师保留，空缺的位置按母舰（或指挥官所在舰船）的编队配置创建
     */
    public static void createSquadPilots(PersonAPI commander, ShipAPI motherShip, int squadSize, boolean persistent) {
        // A null commander, or a size of 0 or less, leaves storage untouched.
        if (commander == null || squadSize <= 0) return;
        String commanderId = commander.getId();
        Map<String, Object> storage = getStorage(persistent);

        List<PersonAPI> configured = new ArrayList<>();
        // Without a mothership, the spec comes from the player fleet member this commander
        // captains; if none is found, every new slot gets a basic pilot.
        ShipHullSpecAPI spec = motherShip != null ? motherShip.getHullSpec() : getCommanderHullSpec(commanderId);
        if (spec != null) {
            configured = Moci_CombatSquadOfficierManager.createNewSquad(spec);
        }

        for (int i = 0; i < squadSize; i++) {
            // Slots that already hold a pilot are skipped entirely, so their callsign and assigned
            // flag are not touched either.
            if (storage.get(key(PILOT_KEY, i, commanderId)) instanceof PersonAPI) continue;
            PersonAPI pilot;
            // Configured pilots fill slots by matching index; for example, with 2 configured
            // pilots and a size of 4, slots 2 and 3 get basic level 1 pilots.
            if (i < configured.size()) {
                pilot = configured.get(i);
            } else {
                // 配置之外的位置：基础机师
                pilot = Global.getFactory().createPerson();
                pilot.setFaction("player");
                pilot.getStats().setLevel(1);
                pilot.setPersonality("aggressive");
            }
            storage.put(key(PILOT_KEY, i, commanderId), pilot);
            // An existing callsign is kept, so a renamed slot keeps its name through a rebuild;
            // the default matches the one getCallsign falls back to.
            if (!storage.containsKey(key(CALLSIGN_KEY, i, commanderId))) {
                storage.put(key(CALLSIGN_KEY, i, commanderId), "僚机-" + (i + 1));
            }
            storage.put(key(ASSIGNED_KEY, i, commanderId), true);
        }
        // The size is overwritten even when it is smaller than before, and cleanupSquadData later
        // reaches only indices below this new size.
        setSquadSize(commanderId, squadSize, persistent);
        // A name is set only when none exists; this default is the commander's name plus a suffix,
        // unlike the hash-based default in getSquadName.
        if (!storage.containsKey(NAME_KEY + commanderId)) {
            storage.put(NAME_KEY + commanderId, defaultSquadName(commander));
        }
    }

    private static ShipHullSpecAPI getCommanderHullSpec(String commanderId) {
        if (Global.getSector() == null) return null;
        CampaignFleetAPI playerFleet = Global.getSector().getPlayerFleet();
        if (playerFleet == null) return null;
        // Returns the hull spec of the first player fleet member whose captain has this id.
        for (FleetMemberAPI member : playerFleet.getFleetData().getMembersListCopy()) {
            if (member.getCaptain() != null && commanderId.equals(member.getCaptain().getId())) {
                return member.getHullSpec();
            }
        }
        return null;
    }

    private static String defaultSquadName(PersonAPI commander) {
        return commander.getNameString() + "小队";
    }

    public static PersonAPI getPilot(String commanderId, int index, boolean persistent) {
        Object pilot = getStorage(persistent).get(key(PILOT_KEY, index, commanderId));
        return pilot instanceof PersonAPI ? (PersonAPI) pilot : null;
    }

    public static String getCallsign(String commanderId, int index, boolean persistent) {
        Object callsign = getStorage(persistent).get(key(CALLSIGN_KEY, index, commanderId));
        // A missing callsign yields the default label for index + 1, without storing it.
        return callsign != null ? callsign.toString() : "僚机-" + (index + 1);
    }

    public static float getExperience(String commanderId, int index, boolean persistent) {
        Object exp = getStorage(persistent).get(key(EXP_KEY, index, commanderId));
        // Accepts any stored Number; a missing value or any other type reads as 0.
        return exp instanceof Number ? ((Number) exp).floatValue() : 0f;
    }

    public static void setPilotAssigned(String commanderId, int index, boolean assigned, boolean persistent) {
        getStorage(persistent).put(key(ASSIGNED_KEY, index, commanderId), assigned);
    }

    public static boolean hasSquadName(String commanderId, boolean persistent) {
        return getStorage(persistent).get(NAME_KEY + commanderId) != null;
    }

    /**
     * 编队名称；没有名称时，generateDefault 为 true 则按指挥官生成默认名称并保存，否则返回 null
     */
    public static String getSquadName(String commanderId, boolean generateDefault) {
        // Name lookups ignore any caller storage choice and use persistent data whenever a sector
        // exists.
        Map<String, Object> storage = getStorage(Global.getSector() != null);
        Object name = storage.get(NAME_KEY + commanderId);
        if (name == null && generateDefault) {
            // Example: a hash code of 1234 gives 1234 % 100 + 1 = 35; different commanders can end
            // up with the same number.
            name = "第" + (Math.abs(commanderId.hashCode()) % 100 + 1) + "小队";
            // The generated name is saved, so later calls return the same value.
            storage.put(NAME_KEY + commanderId, name);
        }
        return name != null ? name.toString() : null;
    }

    public static void setSquadName(String commanderId, String name) {
        getStorage(Global.getSector() != null).put(NAME_KEY + commanderId, name);
    }

    /**
     * 清除指挥官的全部编队数据
     */
    public static void cleanupSquadData(String commanderId, boolean persistent) {
        Map<String, Object> storage = getStorage(persistent);
        // The size is read before its key is removed below; slot data at or beyond that size is
        // left in place.
        int size = getCurrentSquadSize(commanderId, persistent);
        for (int i = 0; i < size; i++) {
            storage.remove(key(PILOT_KEY, i, commanderId));
            storage.remove(key(CALLSIGN_KEY, i, commanderId));
            storage.remove(key(EXP_KEY, i, commanderId));
            storage.remove(key(ASSIGNED_KEY, i, commanderId));
        }
        storage.remove(SIZE_KEY + commanderId);
        storage.remove(NAME_KEY + commanderId);
    }
}
