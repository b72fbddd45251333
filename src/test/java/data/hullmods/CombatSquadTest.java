/*
 * Checks the CombatSquad feature end to end. Officered flagships with the Captain Machine and
 * CombatSquad hullmods bring AI wingmen into battle. The pilot, officer and training managers
 * create, level and store the wingmen's pilots in the sector's persistent data, and the deployment
 * calculator raises the flagship's cost. Most tests call combat() for a battle and then
 * Game.newGame() so that pilots and flags start from a fresh sector. Persistent-data keys are
 * spelled out so that stored values can be checked or planted directly.
 */
package data.hullmods;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.campaign.CampaignFleet;
import com.fs.starfarer.campaign.Sector;
import com.fs.starfarer.characters.Person;
import com.fs.starfarer.combat.CombatEngine;
import com.fs.starfarer.combat.entities.Ship;
import com.fs.starfarer.fleet.FleetMember;
import com.fs.starfarer.launcher.Game;
import com.fs.starfarer.ui.TooltipText;
import data.scripts.Moci_CombatSquadAIV2;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import static com.fs.starfarer.launcher.TestGame.advance;
import static com.fs.starfarer.launcher.TestGame.combat;
import static org.junit.jupiter.api.Assertions.*;

/** Section D: CombatSquad, squads of wingmen with pilots, and the dynamic deployment cost. */
class CombatSquadTest {

    /** A new sector; the player fleet gets an officered member with Captain Machine and CombatSquad, refitted as the game does. */
    static FleetMember leader(String variant, int officerLevel) {
        // Captain Machine goes on first; noOfficerOrNoCaptainMachineMeansNoSquad shows that
        // CombatSquad added without it does not stick.
        FleetMember m = Game.member(variant, officerLevel);
        Game.refit(m, "+Moci_CaptainMachine", new java.util.ArrayList<>());
        Game.refit(m, "+Moci_CombatSquad", new java.util.ArrayList<>());
        return m;
    }

    /** The battle's wingmen: the ships that fly the squad AI. */
    static List<Ship> wingmen(CombatEngine e) {
        // Wingmen are told apart from the deployed ships only by their Moci_CombatSquadAIV2 ship
        // AI.
        return e.ships.stream().map(x -> (Ship) x).filter(x -> x.getShipAI() instanceof Moci_CombatSquadAIV2).collect(Collectors.toList());
    }

    static CampaignFleet playerFleet() {
        return ((Sector) Global.getSector()).playerFleet;
    }

    @Test
    void squadLeaderGetsWingmenWithPilotsInBattle() {
        CombatEngine e = combat();
        Game.newGame();
        FleetMember m = leader("Moci_RX_78_2", 5);
        String commander = m.captain.getId();
        // A level 5 officer on this hull gets a squad of two, matching the two Moci_RGM_86 wingmen
        // expected after deployment.
        assertEquals(2, Moci_PilotManager.getSquadSize(commander));
        Ship s = Game.deploy(m, 0);
        assertTrue(new Moci_CombatSquadV2().isApplicableToShip(s));
        // The flagship's deployment-point change is a mult bonus under the Moci_CombatSquad
        // source, and it must equal the calculator's value for the same ship.
        assertEquals(Moci_DynamicDeploymentCalculator.calculateDeploymentMultiplier(s),
                s.stats.getDynamic().getMod("deployment_points_mod").getMultBonuses().get("Moci_CombatSquad").value);
        // Wingmen appear only after some battle time, so 1.5 s (90 frames) is run before they are
        // counted.
        advance(e, 1.5f);
        List<Ship> wingmen = wingmen(e);
        assertEquals(Arrays.asList("Moci_RGM_86", "Moci_RGM_86"), wingmen.stream().map(x -> x.hull.hullId).collect(Collectors.toList()));
        // The first wingman's captain is the very pilot object the manager holds for slot 0.
        assertSame(Moci_PilotManager.getPilot(commander, 0, true), wingmen.get(0).getCaptain());
        assertTrue(wingmen.get(0).stats.getMaxSpeed().getPercentMod() > 0);
        // The second wingman is expected to spawn within 1500 units of the origin.
        assertTrue(wingmen.get(1).getLocation().length() < 1500f);
    }

    @Test
    void noOfficerOrNoCaptainMachineMeansNoSquad() {
        CombatEngine e = combat();
        Game.newGame();
        // A level 0 officer gives no squad, even with both hullmods on.
        FleetMember m = leader("Moci_RGM_79P", 0);
        Ship s = Game.deploy(m, 0);
        FleetMember noCm = Game.member("Moci_RX_78_2", 3);
        Game.refit(noCm, "+Moci_CombatSquad", new java.util.ArrayList<>());
        // Without Captain Machine the CombatSquad refit is refused, and the variant stays without
        // it.
        assertFalse(noCm.variant.hasHullMod("Moci_CombatSquad"));
        Game.deploy(noCm, 0);
        advance(e, 1f);
        assertEquals(0, wingmen(e).size());
        // Only the two deployed flagships are in the battle, so neither of them brought wingmen.
        assertEquals(2, e.ships.size());
        TooltipText t = new TooltipText();
        new Moci_CombatSquadV2().addPostDescriptionSection(t, ShipAPI.HullSize.FRIGATE, s, 400f, false);
        // The tooltip still shows the +50% figure and the line asking for a commander to be
        // assigned to the ship.
        assertTrue(t.lines.stream().anyMatch(l -> l.contains("+50%")));
        assertTrue(t.lines.stream().anyMatch(l -> l.contains("需要为舰船分配指挥官")));
    }

    @Test
    void officerManagerBuildsTheHullsSquad() {
        combat();
        // A hull's squad is built from its spec: here two pilots, the first level 5 and aggressive
        // with five skills in the player faction, and none at all for stub_frigate.
        List<PersonAPI> squad = Moci_CombatSquadOfficierManager.createNewSquad(Global.getSettings().getHullSpec("Moci_RX_78_2"));
        assertEquals(2, squad.size());
        Person p = (Person) squad.get(0);
        assertEquals(5, p.stats.level);
        assertEquals(5, p.stats.skills.size());
        assertEquals("aggressive", p.personality);
        assertEquals("player", p.factionId);
        assertTrue(Moci_CombatSquadOfficierManager.createNewSquad(Global.getSettings().getHullSpec("stub_frigate")).isEmpty());
    }

    @Test
    void pilotConfigFallsBackToPersistentData() {
        combat();
        Game.newGame();
        assertTrue(Moci_CombatSquadPilotConfig.isPilotSystemEnabled());
        Moci_CombatSquadPilotConfig.setPilotSystemEnabled(false);
        // The setting is stored as a Boolean false in the sector's persistent data and read back
        // from there.
        assertEquals(false, Global.getSector().getPersistentData().get("moci_combatSquad_pilotSystemEnabled"));
        assertFalse(Moci_CombatSquadPilotConfig.isPilotSystemEnabled());
        Game.newGame();
    }

    @Test
    void commanderInfluenceComesFromLevelSkillsAndTags() {
        combat();
        Person c = new Person();
        c.stats.level = 10;
        c.stats.setSkillLevel("helmsmanship", 1f);
        // A level 10 commander with helmsmanship at 1 gives an influence of 0.35 and the
        // experienced-commander rating.
        assertEquals(0.35f, Moci_CommanderEffects.calculateCommanderInfluence(c), 1e-4);
        assertEquals("经验指挥官", Moci_CommanderEffects.getCommanderRating(c));
        Ship w = com.fs.starfarer.launcher.TestGame.ship("stub_frigate", 0, 0, 0);
        // Each modifier is named by the given prefix, here "k", plus a suffix per effect, as the
        // source ids checked below show.
        Moci_CommanderEffects.applyCommanderEffects(w, c, "k");
        assertEquals(7f, w.stats.getMaxSpeed().getPercentStatMod("k_commander_speed").value, 1e-4);
        assertEquals(8f, w.stats.getMaxSpeed().getPercentStatMod("k_helmsmanship").value, 1e-4);
        assertEquals(0.9475f, w.stats.getHullDamageTakenMult().getMultMods().get("k_commander_hull_dmg").value, 1e-4);
        c.tags.addAll(Arrays.asList("player", "elite", "legendary"));
        c.stats.setSkillLevel("best_of_the_best", 2f);
        c.stats.level = 30;
        // With the player, elite and legendary tags, best_of_the_best at 2 and level 30, the
        // influence reaches 1.
        assertEquals(1f, Moci_CommanderEffects.calculateCommanderInfluence(c), 1e-4);
    }

    @Test
    void customWingmanMustBeAFreeWhitelistedFrigate() {
        combat();
        Game.newGame();
        FleetMember boss = leader("Moci_RX_78_2", 5);
        String id = boss.captain.getId();
        FleetMember officered = Game.member("Moci_RGM_79", 2);
        FleetMember stub = Game.member("stub_frigate", 0);
        FleetMember mothballed = Game.member("Moci_RGM_79", 0);
        mothballed.mothballed = true;
        FleetMember free = Game.member("Moci_RGM_79", 0);
        // Each refusal covers one rule: a member with an officer, a hull not on the whitelist, a
        // mothballed member, and a commander id with no squad.
        assertFalse(Moci_CustomWingmanManager.assignCustomShip(id, 0, officered));
        assertFalse(Moci_CustomWingmanManager.assignCustomShip(id, 0, stub));
        assertFalse(Moci_CustomWingmanManager.assignCustomShip(id, 0, mothballed));
        assertFalse(Moci_CustomWingmanManager.assignCustomShip("nobody", 0, free));
        assertTrue(Moci_CustomWingmanManager.assignCustomShip(id, 0, free));
        // An accepted ship leaves the player fleet and is kept in persistent data under its
        // commander and slot, with Moci_ZeroCrew added.
        assertFalse(playerFleet().members.contains(free));
        assertSame(free, Global.getSector().getPersistentData().get("moci_combatSquad_removedShip_" + id + "_0"));
        assertTrue(free.getVariant().hasHullMod("Moci_ZeroCrew"));
        assertEquals("Moci_RGM_79", Moci_CustomWingmanManager.getCustomWingmanShip(id, 0).hullId);
    }

    @Test
    void customWingmanFliesWithItsPilotAndComesBackWithNoCaptain() {
        CombatEngine e = combat();
        Game.newGame();
        FleetMember gelgoog = Game.member("Moci_MS_14_Cannon", 0), gm = Game.member("Moci_RGM_79_Standard", 0);
        FleetMember boss = leader("Moci_RX_78_2", 5);
        String id = boss.captain.getId();
        assertTrue(Moci_CustomWingmanManager.assignCustomShip(id, 0, gelgoog));
        Game.deploy(boss, 0);
        advance(e, 0.5f);
        // The wingman built from the assigned Moci_MS_14_Cannon has hull id Moci_MS_14 and the
        // slot-0 pilot as its captain.
        assertSame(Moci_PilotManager.getPilot(id, 0, true), e.ships.stream().filter(x -> x.getHullSpec().getHullId().equals("Moci_MS_14")).findFirst().get().getCaptain());
        assertTrue(Moci_CustomWingmanManager.assignCustomShip(id, 0, gm));
        // Replacing slot 0 returns the old ship with a default captain, after which it can go into
        // slot 1.
        assertTrue(gelgoog.getCaptain().isDefault());
        assertTrue(Moci_CustomWingmanManager.assignCustomShip(id, 1, gelgoog));
    }

    @Test
    void fixedOfficerWingmenFlyWithTheSquadConfigOfficers() {
        CombatEngine e = combat();
        Game.newGame();
        // With dynamic pilots off, the pilot manager reports no squad, yet two wingmen still fly
        // with level 3 officers who have impact_mitigation at 1.
        Moci_CombatSquadPilotConfig.setUseDynamicPilots(false);
        FleetMember m = leader("Moci_MS_06_leader", 4);
        assertEquals(0, Moci_PilotManager.getSquadSize(m.captain.getId()));
        Game.deploy(m, 0);
        advance(e, 0.5f);
        List<PersonAPI> captains = wingmen(e).stream().map(ShipAPI::getCaptain).collect(Collectors.toList());
        assertEquals(2, captains.size());
        for (PersonAPI c : captains) {
            assertEquals(3, c.getStats().getLevel());
            assertEquals(1f, c.getStats().getSkillLevel("impact_mitigation"));
        }
        CombatEngine second = Game.combat();
        Game.deploy(m, 0);
        advance(second, 0.5f);
        // A second battle gets the same captains in the same order.
        assertEquals(captains, wingmen(second).stream().map(ShipAPI::getCaptain).collect(Collectors.toList()));
    }

    @Test
    void deploymentMultiplierClampsEachWingmanAndHasAFloorAndFallback() {
        CombatEngine e = combat();
        Game.newGame();
        Moci_DynamicDeploymentConfig.setDynamicDeployment(true); // the mod plugin turns the dynamic cost off at every load
        FleetMember boss = Game.member("stub_cruiser", 5);
        String id = boss.captain.getId();
        Moci_PilotManager.setSquadSize(id, 2, true);
        FleetMember big = Game.member("Moci_RGM_79", 0), small = Game.member("Moci_RGM_79", 0);
        // Plants a custom ship for slot 0 by writing its hull, variant, name and a 16-point cost
        // straight into persistent data.
        Global.getSector().getPersistentData().put("moci_combatSquad_customShip_hull_0_" + id, "x");
        Global.getSector().getPersistentData().put("moci_combatSquad_customShip_variant_0_" + id, "x");
        Global.getSector().getPersistentData().put("moci_combatSquad_customShip_name_0_" + id, "x");
        Global.getSector().getPersistentData().put("moci_combatSquad_customShip_dp_0_" + id, 16);
        Ship s = Game.deploy(boss, 0);
        // With two wingmen the multiplier is 1 plus 0.5 plus 0.375; the test's name reads these as
        // clamped shares per wingman.
        assertEquals(1f + 0.5f + 0.375f, Moci_DynamicDeploymentCalculator.calculateDeploymentMultiplier(s), 1e-4);
        assertEquals(16, Moci_DeploymentInfoProvider.getShipBaseDeploymentPoints(s));
        Moci_PilotManager.setSquadSize(id, 1, true);
        Global.getSector().getPersistentData().put("moci_combatSquad_customShip_dp_0_" + id, 2);
        Ship one = Game.deploy(boss, 0);
        // With one wingman costing 2 the result is still 1.5, and a null ship also gets 1.5.
        assertEquals(1.5f, Moci_DynamicDeploymentCalculator.calculateDeploymentMultiplier(one), 1e-4);
        assertEquals(1.5f, Moci_DynamicDeploymentCalculator.calculateDeploymentMultiplier(null));
        TooltipText t = new TooltipText();
        Moci_DeploymentDescriptionGenerator.addDynamicDeploymentDescription(t, one, 400f, false);
        assertTrue(t.lines.stream().anyMatch(l -> l.contains("+50%")), t.lines.toString());
        try {
            // Turning the dynamic cost off empties the cache and gives 1.5 even for the
            // two-wingman ship; finally turns it back on even if an assertion fails.
            Moci_DynamicDeploymentControl.disable();
            assertFalse(Moci_DynamicDeploymentConfig.isDynamicDeploymentEnabled());
            assertEquals(0, Moci_DeploymentCalculationCache.getStatistics().currentSize);
            assertEquals(1.5f, Moci_DynamicDeploymentCalculator.calculateDeploymentMultiplier(s));
        } finally {
            Moci_DynamicDeploymentControl.enable();
        }
        assertEquals(Arrays.asList(7, 7), Moci_DeploymentInfoProvider.getDefaultWingmanDeploymentPoints("Moci_RX_78_2"));
    }

    @Test
    void cacheHitsAndEvictsTheOldestPastItsSize() throws InterruptedException {
        combat();
        // The cache and its counters are static, so they are emptied first to make the counts
        // below start from zero.
        Moci_DeploymentCalculationCache.clearAllCache();
        Moci_DeploymentCalculationCache.resetStatistics();
        Ship first = com.fs.starfarer.launcher.TestGame.ship("stub_frigate", 0, 0, 0);
        Moci_DeploymentCalculationCache.cacheResult(first, 1.75f, null);
        assertEquals(1.75f, Moci_DeploymentCalculationCache.getCachedMultiplier(first));
        assertEquals(1, Moci_DeploymentCalculationCache.getStatistics().hits);
        // The pause makes the first entry strictly older than the 100 that follow it.
        Thread.sleep(5);
        for (int i = 0; i < 100; i++) {
            Ship other = com.fs.starfarer.launcher.TestGame.ship("stub_frigate", 0, 0, 0);
            other.setCaptain(new Person());
            Moci_DeploymentCalculationCache.cacheResult(other, 2f, null);
        }
        // After 101 inserts only 100 entries remain, and the first ship's entry is the one gone.
        assertEquals(100, Moci_DeploymentCalculationCache.getStatistics().currentSize);
        assertNull(Moci_DeploymentCalculationCache.getCachedMultiplier(first));
        assertTrue(Moci_DeploymentCalculationCache.getStatistics().evictions >= 1);
    }

    @Test
    void pilotsEarnExperienceAndLevelUpAtItsCumulativeThresholds() {
        combat();
        Game.newGame();
        FleetMember boss = leader("Moci_RX_78_2", 5);
        String id = boss.captain.getId();
        Moci_PilotTraining.processSquadExperienceEvent(id, Moci_PilotTraining.ExperienceEvent.BATTLE_VICTORY, 1f, true);
        // A battle victory at multiplier 1 gives every pilot 550 experience, stored as a float
        // under a key per slot and commander.
        assertEquals(550f, Global.getSector().getPersistentData().get("moci_combatSquad_exp_0_" + id));
        assertEquals(550f, Moci_PilotManager.getExperience(id, 1, true));
        PersonAPI pilot = Moci_PilotManager.getPilot(id, 0, true);
        // 550 is not enough for the next level, while 4600 is.
        assertFalse(Moci_PilotTraining.manualLevelUpPilot(id, 0, true));
        Global.getSector().getPersistentData().put("moci_combatSquad_exp_0_" + id, 4600f);
        assertTrue(Moci_PilotTraining.manualLevelUpPilot(id, 0, true));
        assertEquals(6, pilot.getStats().getLevel());
        // Leveling leaves the cumulative experience in place rather than spending it.
        assertEquals(4600f, Moci_PilotManager.getExperience(id, 0, true), 1e-3);
        // At level 6 the pilot's level bonus is 0.68.
        assertEquals(0.68f, Moci_PilotTraining.getPilotLevelBonus(pilot));
        assertTrue(Moci_PilotTraining.elitePilotSkill(id, 0, "helmsmanship", true));
        assertEquals(2f, pilot.getStats().getSkillLevel("helmsmanship"));
    }

    @Test
    void squadUiShowsTheModeAndTheOfficerHint() {
        combat();
        TooltipText t = new TooltipText();
        // With a null ship the text shows the header, dynamic pilot mode, the commander hint and
        // the system notes.
        Moci_CombatSquadUI.addCombatSquadDescription(t, null, 400f, true);
        String text = String.join("\n", t.lines);
        assertTrue(text.contains("=== CombatSquad 机师系统 ==="));
        assertTrue(text.contains("动态机师模式"));
        assertTrue(text.contains("需要为舰船分配指挥官"));
        assertTrue(text.contains("系统说明"));
    }
}
