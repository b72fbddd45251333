/*
 * Generates and caches lists of officer persons for certain hulls, keyed by the fleet member that
 * owns each list. A static table maps a hull id to an ordered list of officer configs, and
 * createNewSquad turns each config into a newly created PersonAPI. getSquadByMemberId looks up a
 * list in a map kept in the fleet's memory under MAP_KEY; the first request for a member builds
 * the list and stores it, so later calls return that same list. When the member has no fleet, a
 * fresh list is built on every call and is not stored anywhere.
 */
package data.hullmods;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.combat.ShipHullSpecAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.impl.campaign.ids.Factions;
import com.fs.starfarer.api.impl.campaign.ids.Ranks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class Moci_CombatSquadOfficierManager {

    /**
     * Memory key for the member-id-to-squad map; getSquadMap uses this one field both to read the
     * existing map and to store a new one.
     */
    public static String MAP_KEY = "$Moci_CombatSquadOfficierMap";

    /**
     * One officer template; createSquadOfficer reads its level, skill and personality fields to
     * build a person.
     */
    public static class SquadMember {
        public String variantId;
        public String displayName;
        public int count;
        /**
         * Written straight into the person's stats level, independent of how many skills are
         * listed.
         */
        public int officerLevel;
        /**
         * Each id listed here is given skill level 1; the order does not change the result.
         */
        public String[] skills;
        /**
         * Passed unchanged to setPersonality on the created officer.
         */
        public String personality;

        public SquadMember(String variantId, String displayName, int count, int officerLevel, String[] skills, String personality) {
            this.variantId = variantId;
            this.displayName = displayName;
            this.count = count;
            this.officerLevel = officerLevel;
            this.skills = skills;
            this.personality = personality;
        }
    }

    /**
     * Keyed by the resolved hull id from createNewSquad, and list order becomes squad order. A
     * hull with no entry here gets an empty squad, not null.
     */
    public static final Map<String, List<SquadMember>> SQUAD_CONFIGS = new HashMap<>();

    static {
        // 扎古指挥官
        List<SquadMember> ms06LeaderSquad = new ArrayList<>();
        ms06LeaderSquad.add(new SquadMember("Moci_MS_06_Gunner", "扎古_炮击型", 1, 3, new String[]{"helmsmanship", "combat_endurance", "impact_mitigation"}, "aggressive"));
        ms06LeaderSquad.add(new SquadMember("Moci_MS_06_Rocket", "扎古_火箭型", 1, 3, new String[]{"helmsmanship", "combat_endurance", "impact_mitigation"}, "aggressive"));
        SQUAD_CONFIGS.put("Moci_MS_06_leader", ms06LeaderSquad);

        List<SquadMember> ms06CharSquad = new ArrayList<>();
        ms06CharSquad.add(new SquadMember("Moci_MS_06_GunnerM", "扎古_炮击型改", 1, 3, new String[]{"helmsmanship", "combat_endurance", "impact_mitigation"}, "aggressive"));
        ms06CharSquad.add(new SquadMember("Moci_MS_06_leader_RocketS", "扎古队长_火箭型改", 1, 4, new String[]{"helmsmanship", "combat_endurance", "impact_mitigation", "damage_control"}, "steady"));
        SQUAD_CONFIGS.put("Moci_MS_06_Char", ms06CharSquad);

        List<SquadMember> ms06BTSSquad = new ArrayList<>();
        ms06BTSSquad.add(new SquadMember("Moci_MS_06_Rocket", "扎古_火箭型", 1, 3, new String[]{"helmsmanship", "combat_endurance", "impact_mitigation"}, "aggressive"));
        ms06BTSSquad.add(new SquadMember("Moci_MS_06_leader_Rocket", "扎古队长_火箭型", 1, 4, new String[]{"helmsmanship", "combat_endurance", "impact_mitigation", "damage_control"}, "steady"));
        SQUAD_CONFIGS.put("Moci_MS_06_BTS", ms06BTSSquad);

        List<SquadMember> ms06JohnnySquad = new ArrayList<>();
        ms06JohnnySquad.add(new SquadMember("Moci_MS_06_Rocket", "扎古_火箭型", 1, 3, new String[]{"helmsmanship", "combat_endurance", "impact_mitigation"}, "aggressive"));
        ms06JohnnySquad.add(new SquadMember("Moci_MS_06_leader_Rocket", "扎古队长_火箭型", 1, 4, new String[]{"helmsmanship", "combat_endurance", "impact_mitigation", "damage_control"}, "steady"));
        SQUAD_CONFIGS.put("Moci_MS_06_Johnny", ms06JohnnySquad);

        List<SquadMember> ms06ShinSquad = new ArrayList<>();
        ms06ShinSquad.add(new SquadMember("Moci_MS_06_GunnerM", "扎古_炮击型改", 1, 3, new String[]{"helmsmanship", "combat_endurance", "impact_mitigation"}, "aggressive"));
        // A squad may repeat a variant id with different level and personality; each entry still
        // produces its own separate person, here a level 3 aggressive one and a level 4 steady
        // one.
        ms06ShinSquad.add(new SquadMember("Moci_MS_06_GunnerM", "扎古_炮击型改", 1, 4, new String[]{"helmsmanship", "combat_endurance", "impact_mitigation", "damage_control"}, "steady"));
        SQUAD_CONFIGS.put("Moci_MS_06_Shin", ms06ShinSquad);

        List<SquadMember> ms14CharSquad = new ArrayList<>();
        ms14CharSquad.add(new SquadMember("Moci_MS_14_Cannon", "勇士_炮击型", 1, 4, new String[]{"helmsmanship", "combat_endurance", "impact_mitigation", "energy_weapon_mastery"}, "aggressive"));
        ms14CharSquad.add(new SquadMember("Moci_MS_14_Beam", "勇士_光束型", 1, 4, new String[]{"helmsmanship", "combat_endurance", "impact_mitigation", "energy_weapon_mastery"}, "aggressive"));
        SQUAD_CONFIGS.put("Moci_MS_14_Char", ms14CharSquad);

        List<SquadMember> ms14BTSSquad = new ArrayList<>();
        ms14BTSSquad.add(new SquadMember("Moci_MS_14_Cannon", "勇士_炮击型", 1, 4, new String[]{"helmsmanship", "combat_endurance", "impact_mitigation", "energy_weapon_mastery"}, "aggressive"));
        ms14BTSSquad.add(new SquadMember("Moci_MS_14_Beam", "勇士_光束型", 1, 4, new String[]{"helmsmanship", "combat_endurance", "impact_mitigation", "energy_weapon_mastery"}, "aggressive"));
        SQUAD_CONFIGS.put("Moci_MS_14_BTS", ms14BTSSquad);

        List<SquadMember> ms14JohnnySquad = new ArrayList<>();
        ms14JohnnySquad.add(new SquadMember("Moci_MS_14_Cannon", "勇士_炮击型", 1, 4, new String[]{"helmsmanship", "combat_endurance", "impact_mitigation", "energy_weapon_mastery"}, "aggressive"));
        // Both entries are identical, so this squad gets two separately created officers with the
        // same settings.
        ms14JohnnySquad.add(new SquadMember("Moci_MS_14_Cannon", "勇士_炮击型", 1, 4, new String[]{"helmsmanship", "combat_endurance", "impact_mitigation", "energy_weapon_mastery"}, "aggressive"));
        SQUAD_CONFIGS.put("Moci_MS_14_Johnny", ms14JohnnySquad);

        List<SquadMember> ms14ShinSquad = new ArrayList<>();
        ms14ShinSquad.add(new SquadMember("Moci_MS_14_Beam", "勇士_光束型", 1, 4, new String[]{"helmsmanship", "combat_endurance", "impact_mitigation", "energy_weapon_mastery"}, "aggressive"));
        ms14ShinSquad.add(new SquadMember("Moci_MS_14_Beam", "勇士_光束型", 1, 4, new String[]{"helmsmanship", "combat_endurance", "impact_mitigation", "energy_weapon_mastery"}, "aggressive"));
        SQUAD_CONFIGS.put("Moci_MS_14_Shin", ms14ShinSquad);

        // RGM-89 指挥官 炮击型+火箭型
        List<SquadMember> rgm89LeaderSquad = new ArrayList<>();
        rgm89LeaderSquad.add(new SquadMember("Moci_RGM_89_Gunner", "RGM-89_炮击型", 1, 5, new String[]{"helmsmanship", "combat_endurance", "impact_mitigation", "damage_control", "ballistic_mastery"}, "aggressive"));
        rgm89LeaderSquad.add(new SquadMember("Moci_RGM_89_Rocket", "RGM-89_火箭型", 1, 5, new String[]{"helmsmanship", "combat_endurance", "impact_mitigation", "damage_control", "missile_specialization"}, "aggressive"));
        SQUAD_CONFIGS.put("Moci_RGM_89_leader", rgm89LeaderSquad);

        // AMS-119 指挥官 炮击型+重炮击型
        List<SquadMember> ams119LeaderSquad = new ArrayList<>();
        ams119LeaderSquad.add(new SquadMember("Moci_AMS_119_Gunner", "AMS-119_炮击型", 1, 5, new String[]{"helmsmanship", "combat_endurance", "impact_mitigation", "damage_control", "ballistic_mastery"}, "aggressive"));
        ams119LeaderSquad.add(new SquadMember("Moci_AMS_119_GunnerH", "AMS-119_重炮击型", 1, 5, new String[]{"helmsmanship", "combat_endurance", "impact_mitigation", "damage_control", "ballistic_mastery"}, "aggressive"));
        SQUAD_CONFIGS.put("Moci_AMS_119_leader", ams119LeaderSquad);

        // AMS-119H 指挥官 炮击型+重炮击型
        List<SquadMember> ams119hLeaderSquad = new ArrayList<>();
        ams119hLeaderSquad.add(new SquadMember("Moci_AMS_119H_Gunner", "AMS-119H_炮击型", 1, 5, new String[]{"helmsmanship", "combat_endurance", "impact_mitigation", "damage_control", "ballistic_mastery"}, "aggressive"));
        // The AMS-119H squad reuses the AMS-119 heavy-gunner variant for its second member.
        ams119hLeaderSquad.add(new SquadMember("Moci_AMS_119_GunnerH", "AMS-119_重炮击型", 1, 5, new String[]{"helmsmanship", "combat_endurance", "impact_mitigation", "damage_control", "ballistic_mastery"}, "aggressive"));
        SQUAD_CONFIGS.put("Moci_AMS_119H_leader", ams119hLeaderSquad);

        List<SquadMember> rx782Squad = new ArrayList<>();
        // Each RX_78 key builds its own list even though the contents match, so editing one hull's
        // squad leaves the others unchanged.
        rx782Squad.add(new SquadMember("Moci_RGM_86_Cannon", "RGM-86_炮击型", 1, 5, new String[]{"helmsmanship", "combat_endurance", "impact_mitigation", "damage_control", "energy_weapon_mastery"}, "aggressive"));
        rx782Squad.add(new SquadMember("Moci_RGM_86_Cannon", "RGM-86_炮击型", 1, 5, new String[]{"helmsmanship", "combat_endurance", "impact_mitigation", "damage_control", "energy_weapon_mastery"}, "aggressive"));
        SQUAD_CONFIGS.put("Moci_RX_78_2", rx782Squad);

        List<SquadMember> rx781Squad = new ArrayList<>();
        rx781Squad.add(new SquadMember("Moci_RGM_86_Cannon", "RGM-86_炮击型", 1, 5, new String[]{"helmsmanship", "combat_endurance", "impact_mitigation", "damage_control", "energy_weapon_mastery"}, "aggressive"));
        rx781Squad.add(new SquadMember("Moci_RGM_86_Cannon", "RGM-86_炮击型", 1, 5, new String[]{"helmsmanship", "combat_endurance", "impact_mitigation", "damage_control", "energy_weapon_mastery"}, "aggressive"));
        SQUAD_CONFIGS.put("Moci_RX_78_1", rx781Squad);

        List<SquadMember> rx783Squad = new ArrayList<>();
        rx783Squad.add(new SquadMember("Moci_RGM_86_Cannon", "RGM-86_炮击型", 1, 5, new String[]{"helmsmanship", "combat_endurance", "impact_mitigation", "damage_control", "energy_weapon_mastery"}, "aggressive"));
        rx783Squad.add(new SquadMember("Moci_RGM_86_Cannon", "RGM-86_炮击型", 1, 5, new String[]{"helmsmanship", "combat_endurance", "impact_mitigation", "damage_control", "energy_weapon_mastery"}, "aggressive"));
        SQUAD_CONFIGS.put("Moci_RX_78_3", rx783Squad);

        List<SquadMember> rgm79spSquad = new ArrayList<>();
        rgm79spSquad.add(new SquadMember("Moci_RMS_179_Beam", "RMS-179_光束型", 1, 4, new String[]{"helmsmanship", "combat_endurance", "impact_mitigation", "energy_weapon_mastery"}, "aggressive"));
        rgm79spSquad.add(new SquadMember("Moci_RMS_179_Beam", "RMS-179_光束型", 1, 4, new String[]{"helmsmanship", "combat_endurance", "impact_mitigation", "energy_weapon_mastery"}, "aggressive"));
        SQUAD_CONFIGS.put("Moci_RGM_79SP", rgm79spSquad);

        List<SquadMember> rgm79pSquad = new ArrayList<>();
        rgm79pSquad.add(new SquadMember("Moci_RGM_79_Cannon", "RGM-79_炮击型", 1, 4, new String[]{"helmsmanship", "combat_endurance", "impact_mitigation", "energy_weapon_mastery"}, "aggressive"));
        rgm79pSquad.add(new SquadMember("Moci_RGM_79_Cannon", "RGM-79_炮击型", 1, 4, new String[]{"helmsmanship", "combat_endurance", "impact_mitigation", "energy_weapon_mastery"}, "aggressive"));
        SQUAD_CONFIGS.put("Moci_RGM_79P", rgm79pSquad);

        List<SquadMember> msn03bSquad = new ArrayList<>();
        msn03bSquad.add(new SquadMember("Moci_MSN_03_Beam", "MSN_03_光束型", 1, 5, new String[]{"helmsmanship", "combat_endurance", "impact_mitigation", "damage_control", "energy_weapon_mastery"}, "aggressive"));
        msn03bSquad.add(new SquadMember("Moci_MSN_03_Beam", "MSN_03_光束型", 1, 5, new String[]{"helmsmanship", "combat_endurance", "impact_mitigation", "damage_control", "energy_weapon_mastery"}, "aggressive"));
        SQUAD_CONFIGS.put("Moci_MSN_03b", msn03bSquad);
    }

    /**
     * Returns the live map held in fleet memory, so entries put into it persist with the fleet. On
     * first use it creates an empty map and stores it before returning it. It uses
     * getMemoryWithoutUpdate, so reading and writing it does not trigger a memory update.
     */
    public static Map<String, List<PersonAPI>> getSquadMap(CampaignFleetAPI fleet) {
        if (fleet.getMemoryWithoutUpdate().contains(MAP_KEY)) {
            return (Map<String, List<PersonAPI>>)fleet.getMemoryWithoutUpdate().get(MAP_KEY);
        }

        Map<String, List<PersonAPI>> map = new HashMap<>();
        fleet.getMemoryWithoutUpdate().set(MAP_KEY, map);
        return map;
    }

    public static List<PersonAPI> getSquadByMemberId(FleetMemberAPI member, ShipHullSpecAPI spec) {
        // Without an owning fleet there is nowhere to store the squad, so a new uncached list is
        // returned. Two calls for such a member therefore yield different person objects.
        if (member == null || member.getFleetData() == null || member.getFleetData().getFleet() == null) {
            return createNewSquad(spec);
        }

        Map<String, List<PersonAPI>> squad_map = getSquadMap(member.getFleetData().getFleet());
        if (squad_map == null) {
            return createNewSquad(spec);
        }

        // The key is the member id, not the hull. Once a squad is stored, the spec argument is
        // ignored for that member, and the stored list is returned even if the member's hull has
        // since changed.
        if (squad_map.containsKey(member.getId())) {
            return squad_map.get(member.getId());
        } else {
            // The squad is built once and stored before it is returned, so the caller and later
            // lookups share the same list instance.
            List<PersonAPI> newSquad = createNewSquad(spec);
            squad_map.put(member.getId(), newSquad);
            return newSquad;
        }
    }

    public static List<PersonAPI> createNewSquad(ShipHullSpecAPI spec) {
        List<PersonAPI> personList = new ArrayList<>();

        // A D-hull variant resolves to its parent hull id, so it matches the same table entry as
        // the undamaged hull. When there is no D-parent, the spec's own hull id is used. For
        // example, a spec with hull id "Moci_RGM_79P" and no D-parent yields two level 4 officers
        // built from the RGM_79 cannon config.
        String hullId = spec.getDParentHullId();
        if (hullId == null) hullId = spec.getHullId();

        // An unknown hull skips the loop, and the method returns the empty list.
        if (SQUAD_CONFIGS.containsKey(hullId)) {
            List<SquadMember> squadMemberList = SQUAD_CONFIGS.get(hullId);
            for (SquadMember officerConfig : squadMemberList) {
                personList.add(createSquadOfficer(officerConfig));
            }
        }

        return personList;
    }

    /**
     * Convenience overload using the member's current hull spec. It builds a new list every time
     * and never reads or writes the fleet cache.
     */
    public static List<PersonAPI> createNewSquad(@NotNull FleetMemberAPI member) {
        return createNewSquad(member.getHullSpec());
    }

    /**
     * Creates a brand-new person on every call, so squad members never share a PersonAPI instance,
     * even when their configs are identical.
     */
    private static PersonAPI createSquadOfficer(SquadMember memberConfig) {
        PersonAPI officer = Global.getFactory().createPerson();
        // Every generated officer belongs to the player faction, whichever fleet the squad is
        // attached to.
        officer.setFaction(Factions.PLAYER);
        officer.setPortraitSprite("graphics/portraits/Moci_mob.png");
        // The level comes straight from the config. For example, the MS_06 leader squad entries
        // give level 3 with three skills.
        officer.getStats().setLevel(memberConfig.officerLevel);

        // Each listed skill is set to level 1, so a level 5 config with five skills yields five
        // skills at level 1.
        for (String skill : memberConfig.skills) {
            officer.getStats().setSkillLevel(skill, 1);
        }
        officer.setPersonality(memberConfig.personality);
        officer.setRankId(Ranks.SPACE_LIEUTENANT);
        // The post is cleared explicitly, so the person carries no assigned post.
        officer.setPostId(null);
        return officer;
    }
}
