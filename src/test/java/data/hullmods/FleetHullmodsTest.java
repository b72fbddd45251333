/*
 * Checks hullmods that act on fighters, station modules, weapon-swap modes and per-ship copies of
 * hull specs. Ships come either straight from TestGame.ship with hullmods preset, or from fleet
 * members changed through Game.refit, which adds and removes hullmods as a refit does. combat()
 * gives a battle whose advance drives launches, replacements and per-frame effects. Assertions
 * read modifier values, bay and wing counts, slot weapons and the player fleet's cargo.
 */
package data.hullmods;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.campaign.Sector;
import com.fs.starfarer.characters.Person;
import com.fs.starfarer.combat.CombatEngine;
import com.fs.starfarer.combat.entities.Ship;
import com.fs.starfarer.combat.systems.LaunchBay;
import com.fs.starfarer.fleet.FleetMember;
import com.fs.starfarer.launcher.Game;
import com.fs.starfarer.loading.HullSpec;
import com.fs.starfarer.loading.Variant;
import com.fs.starfarer.loading.WeaponSlot;
import com.fs.starfarer.loading.WingSpec;
import com.fs.starfarer.settings.Settings;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Collections;

import static com.fs.starfarer.launcher.TestGame.advance;
import static com.fs.starfarer.launcher.TestGame.combat;
import static com.fs.starfarer.launcher.TestGame.ship;
import static org.junit.jupiter.api.Assertions.*;

/** Section B2: hullmods on fighters, modules, refit swaps and hull specs, as the game joins them. */
class FleetHullmodsTest {

    /**
     * Cast to the concrete Settings so that specs come back as types whose fields, such as json
     * and slots, can be read.
     */
    static Settings settings() { return (Settings) Global.getSettings(); }

    /**
     * A change string is a hullmod id with + to add it or - to remove it; each call gets a fresh
     * empty list.
     */
    static Ship refit(FleetMember m, String change) {
        return Game.refit(m, change, new ArrayList<>());
    }


    @Test
    void flightDecksAddBays() {
        combat();
        Ship advanced = ship("stub_carrier", 0, 0, 0, "Moci_AdvancedFlightDeck");
        Ship superDeck = ship("stub_carrier", 0, 0, 0, "Moci_SuperFlightDeck");
        // The advanced deck gives 4 bays and a replacement-rate decrease multiplier of 0; the
        // super deck gives 9 bays.
        assertEquals(4, advanced.bays.size());
        assertEquals(0f, advanced.stats.getDynamic().getStat("replacement_rate_decrease_mult").getModifiedValue());
        assertEquals(9, superDeck.bays.size());
    }

    @Test
    void autoFighterCrewsEachFighterWithAGammaCore() {
        CombatEngine e = combat();
        Ship carrier = ship("stub_carrier", 0, 0, 0, "Moci_AutoFighter");
        assertEquals(0f, carrier.stats.getDynamic().getStat("fighter_crew_loss_mult").getModifiedValue());
        e.launch(carrier);
        ShipAPI fighter = carrier.bays.get(1).wing.members.get(2);
        assertEquals("gamma_core", ((Person) fighter.getCaptain()).aiCoreId);
        assertEquals(3, fighter.getCaptain().getStats().getLevel());
        assertEquals(2f, fighter.getCaptain().getStats().getSkillLevel("combat_endurance"));
    }

    @Test
    void cargoCarrierDeckSlowsRefitsAndCutsCargo() {
        CombatEngine e = combat();
        Ship carrier = ship("stub_carrier", 0, 0, 0, "Moci_CargoCarrierDeck");
        // Cargo drops to 0.84 of normal, and rearming adds 0.4 of the base refit time.
        assertEquals(0.84f, carrier.stats.getCargoMod().getMult(), 1e-5);
        assertEquals(0.4f, carrier.stats.getDynamic().getMod("fighter_rearm_time_extra_fraction_of_base_refit_time_mod").getFlatBonus(), 1e-6);
        e.launch(carrier);
        LaunchBay bay = carrier.bays.get(0);
        e.destroy((Ship) bay.wing.members.get(0));
        // Replacement is checked on both sides of 15 s: still two fighters at 14.9 s, and three
        // after another 0.2 s.
        advance(e, 14.9f);
        assertEquals(2, bay.wing.members.size());
        advance(e, 0.2f);
        assertEquals(3, bay.wing.members.size());
    }

    @Test
    void fighterExpandDoublesEachWing() {
        CombatEngine e = combat();
        Ship carrier = ship("stub_carrier", 0, 0, 0, "Moci_FighterExpand");
        assertEquals(1.5f, carrier.stats.getDynamic().getStat("replacement_rate_decrease_mult").getModifiedValue());
        e.launch(carrier);
        advance(e, 0.25f);
        LaunchBay bay = carrier.bays.get(0);
        // The extra deployment limit and the live wing size are both 6, while fighter wing range
        // is halved.
        assertEquals(6, bay.getExtraDeploymentLimit());
        assertEquals(6, bay.wing.members.size());
        assertEquals(0.5f, carrier.getMutableStats().getFighterWingRange().getMult());
    }

    @Test
    void msRepairBayGivesOneFastReplacementThenWaits() {
        CombatEngine e = combat();
        Ship carrier = ship("stub_ms_carrier", 0, 0, 0, "Moci_MSRepairBay");
        e.launch(carrier);
        // One frame must pass before the repair bay's refit modifier is present.
        e.advance(1f / 60f);
        assertNotNull(carrier.stats.getFighterRefitTimeMult().getPercentStatMod("moci_ms_repair_bay"));
        LaunchBay ms = carrier.bays.get(0);
        e.destroy((Ship) ms.wing.members.get(0));
        // The first loss is replaced within a single frame, which brings the wing back to two.
        e.advance(1f / 60f);
        assertEquals(2, ms.wing.members.size());
        e.destroy((Ship) ms.wing.members.get(0));
        // A second loss is not replaced within 5 s, which leaves one fighter.
        advance(e, 5f);
        assertEquals(1, ms.wing.members.size());
    }

    @Test
    void strikeCraftPlatformOnlyDescribesItsBonus() {
        combat();
        Ship s = ship("stub_carrier", 0, 0, 0, "Moci_StrikeCraftPlatform");
        assertEquals("15%", settings().getHullModSpec("Moci_StrikeCraftPlatform").getEffect().getDescriptionParam(0, s.getHullSize(), s));
        // The hullmod only supplies a description value and changes no stat on the ship.
        assertTrue(s.stats.stats.values().stream().allMatch(st -> st.isUnmodified()));
    }

    @Test
    void openMaintenanceGantryRaisesCheapWingsToFiveOp() {
        combat();
        Ship s = ship("stub_carrier", 0, 0, 0, "Moci_open_maintenance_gantry");
        // A wing costing 2 OP is raised to 5, while one costing 10 keeps its cost.
        assertEquals(5, new WingSpec(new JSONObject("{\"id\":\"cheap\",\"OPs\":2}")).getOpCost(s.stats));
        assertEquals(10, new WingSpec(new JSONObject("{\"id\":\"dear\",\"OPs\":10}")).getOpCost(s.stats));
    }

    @Test
    void gantryFleetEffectCountsUnmothballedGantriesInThePlayerFleet() {
        Sector sector = Game.newGame();
        FleetMember a = Game.member("stub_frigate", 0), b = Game.member("stub_frigate", 0), c = Game.member("stub_frigate", 0);
        refit(a, "+Moci_open_maintenance_gantry");
        refit(b, "+Moci_open_maintenance_gantry");
        refit(c, "+Moci_open_maintenance_gantry_fleet_effect");
        combat();
        Ship s = Game.deploy(c, 0);
        // With two unmothballed gantry ships, supplies per month fall to 0.8, engine repair time
        // to 0.6, and CR recovery rises by 40%.
        assertEquals(0.8f, s.stats.getSuppliesPerMonth().getMult(), 1e-5);
        assertEquals(0.6f, s.stats.getCombatEngineRepairTimeMult().getModifiedValue(), 1e-5);
        assertEquals(40f, s.stats.getBaseCRRecoveryRatePercentPerDay().getPercentMod(), 1e-4);
        a.mothballed = true;
        // Mothballing one gantry ship moves the supply multiplier to 0.9.
        assertEquals(0.9f, Game.deploy(c, 0).stats.getSuppliesPerMonth().getMult(), 1e-5);
        Ship stranger = ship("stub_frigate", 1, 0, 0, "Moci_open_maintenance_gantry_fleet_effect");
        // A ship of owner 1 does not keep the fleet-effect mod, and the player fleet still has its
        // three members.
        assertFalse(stranger.variant.hasHullMod("Moci_open_maintenance_gantry_fleet_effect"));
        assertEquals(3, sector.playerFleet.members.size());
    }

    @Test
    void modulesFollowTheirParent() {
        CombatEngine e = combat();
        Ship parent = ship("stub_module_parent", 0, 0, 0, "Moci_ShieldModuleController");
        Ship module = (Ship) parent.modules.get(0);
        Ship enemy = ship("stub_frigate", 1, 3000, 3000);
        parent.setShipTarget(enemy);
        advance(e, 0.5f);
        assertTrue(module.getEngineController().isAccelerating());
        float expected = parent.weapon("ARM_L").getCurrAngle() - parent.getFacing();
        // The module's station slot follows ARM_L relative to the parent's facing within 1.5
        // degrees, while the shared spec's slot angle stays at 0.
        assertEquals(expected, module.getStationSlot().getAngle(), 1.5f);
        assertEquals(0f, settings().getHullSpec("stub_module_parent").getSlot("SHIELD_L").angle);
        parent.getEngineController().forceFlameout(true);
        e.advance(1f / 60f);
        // A flameout of the parent reaches the module within one frame.
        assertTrue(module.getEngineController().isFlamingOut() || module.getEngineController().isFlamedOut());
    }

    @Test
    void armsCoreSystemTurnsTheDecorativeArmWithTheRealOne() {
        CombatEngine e = combat();
        Ship s = ship("Moci_Gespenst", 0, 0, 0, "Moci_ArmsCoreSystem");
        s.weapon("ARM_L_SOURCE").setCurrAngle(37f);
        e.advance(1f / 60f);
        // After one frame the decorative ARM_L matches the source arm's angle of 37 degrees.
        assertEquals(s.weapon("ARM_L_SOURCE").getCurrAngle(), s.weapon("ARM_L").getCurrAngle(), 1e-4);
    }

    @Test
    void gespenstSwapFlipsEachArmAndPurgesTheCargo() {
        Sector sector = Game.newGame();
        FleetMember m = Game.member("Moci_Gespenst", 0);
        m.variant.addWeapon("ARM_L_SOURCE", "Moci_Gespenst_left_fist");
        sector.playerFleet.cargo.addWeapons("Moci_Gespenst_right_gun", 2);
        sector.playerFleet.cargo.addWeapons("stub_ballistic_small", 1);
        // Adding the classification hullmod flips each arm: the left fist becomes the gun with its
        // decorative arm, and the right side becomes the fist.
        refit(m, "+Moci_MobileSuitClassification");
        assertEquals("Moci_Gespenst_left_gun", m.variant.getWeaponId("ARM_L_SOURCE"));
        assertEquals("Moci_Gespenst_arm_left_gun", m.variant.getWeaponId("ARM_L"));
        assertEquals("Moci_Gespenst_right_fist", m.variant.getWeaponId("ARM_R_SOURCE"));
        assertTrue(m.variant.hasHullMod("Moci_Gespenst_left_mode_gun"));
        // Gespenst arm weapons are purged from cargo, and the unrelated stack stays.
        assertEquals("[stub_ballistic_small x1]", sector.playerFleet.cargo.stacks.toString());
        refit(m, "-Moci_Gespenst_left_mode_gun");
        // Removing the left gun mode hullmod brings the fist back.
        assertEquals("Moci_Gespenst_left_fist", m.variant.getWeaponId("ARM_L_SOURCE"));
    }

    @Test
    void tpcSwapRotatesAllFiveSlotsWhenTheModeIsRemoved() {
        Game.newGame();
        FleetMember m = Game.member("Moci_TPC", 0);
        for (int i = 18; i <= 22; i++) m.variant.addWeapon("WS00" + i, "Moci_tpc_cannon");
        refit(m, "+Moci_StrikeCraftPlatform");
        // A refit that adds an unrelated hullmod brings in the shotgun mode and swaps all five
        // slots.
        assertTrue(m.variant.hasHullMod("Moci_tpc_mode_shotgun"));
        for (int i = 18; i <= 22; i++) assertEquals("Moci_tpc_shotgun", m.variant.getWeaponId("WS00" + i));
        refit(m, "+Moci_AutoFighter");
        // A further refit leaves the shotgun in place.
        assertEquals("Moci_tpc_shotgun", m.variant.getWeaponId("WS0018"));
        assertEquals(2999, settings().getHullModSpec("Moci_tpc_mode_shotgun").getEffect().getDisplaySortOrder());
        assertEquals(3, settings().getHullModSpec("Moci_tpc_mode_shotgun").getEffect().getDisplayCategoryIndex());
    }

    @Test
    void weaponSwitchModePutsItsWeaponInAndPurgesTheOthers() {
        Sector sector = Game.newGame();
        FleetMember m = Game.member("Moci_RX_93_v2", 0);
        sector.playerFleet.cargo.addWeapons("RX_93_v2_arm_right_gun_rifle", 1);
        refit(m, "+Moci_RX_93_v2_WeaponSwap_bazooka");
        assertEquals("RX_93_v2_arm_right_gun_bazooka", m.variant.getWeaponId("ARM_R_SOURCE"));
        // The rifle in cargo is purged, which leaves the cargo empty.
        assertTrue(sector.playerFleet.cargo.stacks.isEmpty());
        assertEquals(3401, settings().getHullModSpec("Moci_RX_93_v2_WeaponSwap_bazooka").getEffect().getDisplaySortOrder());
    }

    @Test
    void hiryuSystemModsEachSetTheirSystem() {
        combat();
        JSONObject json = new JSONObject(settings().getHullSpec("Moci_Hiryu").json.toString());
        // Dropping builtInMods gives a bare spec with no system, so each case shows what its
        // hullmod alone sets.
        json.remove("builtInMods");
        HullSpec bare = new HullSpec(json);
        String[][] cases = {{"Moci_hiryu_system_highenergy", "highenergyfocus"}, {"Moci_hiryu_system_plasma", "plasmajets"},
                {"Moci_hiryu_system_recall", "recalldevice"}};
        for (String[] c : cases) {
            // Each case gets its own clone of the bare spec, so one case's system is not seen by
            // the next.
            Variant v = new Variant("hiryu", (HullSpec) bare.clone());
            v.hullMods.add(c[0]);
            assertEquals(c[1], Ship.create(v, 0).getSystem().getId());
        }
        assertNull(Ship.create(new Variant("hiryu", bare), 0).getSystem());
    }

    @Test
    void hiryuSwitcherCyclesTheSystemOnItsOwnHullSpec() {
        Game.newGame();
        FleetMember m = Game.member("Moci_Hiryu", 0);
        refit(m, "+Moci_StrikeCraftPlatform");
        assertTrue(m.variant.hasHullMod("Moci_hiryu_system_highenergy"));
        // The variant holds its own copy of the hull spec; only that copy gets the system, and the
        // shared spec stays without one.
        assertNotSame(settings().getHullSpec("Moci_Hiryu"), m.variant.getHullSpec());
        assertEquals("highenergyfocus", m.variant.getHullSpec().getShipSystemId());
        assertNull(settings().getHullSpec("Moci_Hiryu").getShipSystemId());
        refit(m, "-Moci_hiryu_system_highenergy");
        // Removing the active mode hullmod moves the cycle on: high energy, then recall, then
        // plasma.
        assertEquals("recalldevice", m.variant.getHullSpec().getShipSystemId());
        refit(m, "-Moci_hiryu_system_recall");
        assertTrue(m.variant.hasHullMod("Moci_hiryu_system_plasma"));
        combat();
        assertEquals("plasmajets", Game.deploy(m, 0).getSystem().getId());
    }

    @Test
    void slotRandomizerChangesACopyTheSameWayEachTime() {
        Game.newGame();
        FleetMember m = Game.member("stub_cruiser_randomtypeall", 0);
        refit(m, "+Moci_pyrejudge_slot_randomizer");
        HullSpec original = settings().getHullSpec("stub_cruiser");
        // The randomizer works on a copy, and the shared spec's BS slot stays BALLISTIC.
        assertNotSame(original, m.variant.hullSpec);
        StringBuilder first = new StringBuilder();
        boolean changed = false;
        for (WeaponSlot s : m.variant.hullSpec.slots) {
            first.append(s.type).append(s.size);
            changed |= s.type != original.getSlot(s.id).type;
        }
        assertTrue(changed);
        assertEquals("BALLISTIC", original.getSlot("BS").type.name());
        refit(m, "+Moci_StrikeCraftPlatform");
        StringBuilder again = new StringBuilder();
        for (WeaponSlot s : m.variant.hullSpec.slots) again.append(s.type).append(s.size);
        // A later refit gives exactly the same slot layout, so the randomization repeats itself.
        assertEquals(first.toString(), again.toString());
    }

    @Test
    void mobileSuitGenerationsTakeTheirToll() {
        CombatEngine e = combat();
        java.util.Map<String, String> heavy = new java.util.HashMap<>();
        heavy.put("WL1", "stub_ballistic_large");
        heavy.put("WL2", "stub_ballistic_large");
        heavy.put("WM1", "stub_ballistic_medium");
        Ship gen1 = ship("Moci_MS_06", 0, 0, 0, heavy, "Moci_MobileSuitClassification");
        Ship missiles = ship("Moci_MS_06", 0, 0, 0, Collections.singletonMap("WL1", "stub_missile_large"), "Moci_MobileSuitClassification");
        Ship gen2 = ship("Moci_Gespenst", 0, 0, 0, "Moci_MobileSuitClassification");
        e.advance(1f / 60f);
        // A first-generation suit with two large ballistics and a medium one takes -25% max speed.
        assertEquals(-25f, gen1.stats.getMaxSpeed().getPercentStatMod("moci_first_gen_dynamic").value);
        // A large missile mount cuts missile ammo and missile health to 0.75.
        assertEquals(0.75f, missiles.stats.getMissileAmmoBonus().getMult());
        assertEquals(0.75f, missiles.stats.getMissileHealthBonus().getMult());
        // The second-generation suit pays 0.8 of the normal flux cost for energy weapons.
        assertEquals(0.8f, gen2.stats.getEnergyWeaponFluxCostMod().getMult(), 1e-6);
    }

    @Test
    void shipInstanceIdsCountPerCaptainAndHull() {
        combat();
        // Counters are reset so that numbering starts at 0.
        Moci_ShipInstanceManager.resetAllInstances();
        Ship a = ship("stub_frigate", 0, 0, 0), b = ship("stub_frigate", 0, 0, 0), nobody = ship("stub_frigate", 0, 0, 0);
        a.setCaptain(new Person("p1", false));
        b.setCaptain(new Person("p1", false));
        // An id joins the captain id, the hull id and a counter per captain and hull. A ship asked
        // again gets its first id back, and a ship with no captain gets null.
        assertEquals("p1_stub_frigate_0", Moci_ShipInstanceManager.generateInstanceId(a));
        assertEquals("p1_stub_frigate_1", Moci_ShipInstanceManager.generateInstanceId(b));
        assertEquals("p1_stub_frigate_0", Moci_ShipInstanceManager.generateInstanceId(a));
        assertNull(Moci_ShipInstanceManager.generateInstanceId(nobody));
        assertTrue(Moci_ShipInstanceManager.validateConsistency());
    }
}
