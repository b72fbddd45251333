/*
 * Checks the weapon-related hullmods: changes to OP cost, range by weapon size, ammo refills
 * triggered by systems, kills or a nearby antenna, hidden or scaled sprites, and fighters launched
 * with AI-core captains. OP costs are read through the spec's getOPCost(stats), so each hullmod's
 * cost changes are seen on that ship only. The gravity receiver test builds a ship from a changed
 * hull spec and adds it with e.addShip, because it cannot use ship().
 */
package data.hullmods;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.characters.Person;
import com.fs.starfarer.launcher.Game;
import com.fs.starfarer.api.combat.MissileRenderDataAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.listeners.AdvanceableListener;
import com.fs.starfarer.combat.CombatEngine;
import com.fs.starfarer.combat.entities.Ship;
import com.fs.starfarer.loading.HullSpec;
import com.fs.starfarer.loading.Variant;
import com.fs.starfarer.loading.WingSpec;
import com.fs.starfarer.settings.Settings;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;


import static com.fs.starfarer.launcher.TestGame.advance;
import static com.fs.starfarer.launcher.TestGame.combat;
import static com.fs.starfarer.launcher.TestGame.ship;
import static com.fs.starfarer.launcher.TestGame.weapons;
import static org.junit.jupiter.api.Assertions.*;

/** Section B1: hullmods on weapons, each found by its id in hull_mods.csv and put on a ship as the game does. */
class WeaponHullmodsTest {



    @Test
    void adaptiveWeaponSystemWorksWithSafetyOverrides() {
        CombatEngine e = combat();
        // Only the cruiser that also has safetyoverrides gets +150 range threshold, 1.5x CR loss,
        // a large energy cost of 12, and a reckless AI after one frame; the plain one stays
        // unmodified with no personality override.
        Ship so = ship("stub_cruiser", 0, 0, 0, weapons("EL", "stub_energy_large"), "safetyoverrides", "Moci_AdaptiveWeaponSystem");
        Ship plain = ship("stub_cruiser", 0, 0, 3000, weapons("EL", "stub_energy_large"), "Moci_AdaptiveWeaponSystem");
        assertEquals(150f, so.stats.getWeaponRangeThreshold().getFlatMod());
        assertEquals(1.5f, so.stats.getCRLossPerSecondPercent().getMult());
        assertEquals(12, so.weapon("EL").spec.getOPCost(so.stats));
        assertTrue(plain.stats.getWeaponRangeThreshold().isUnmodified());
        e.advance(1f / 60f);
        assertEquals("reckless", so.getShipAI().getConfig().personalityOverride);
        assertNull(plain.getShipAI().getConfig().personalityOverride);
    }

    @Test
    void advanceWeaponIntegrationCapsLargeWeaponsAndWings() {
        combat();
        Ship s = ship("stub_cruiser", 0, 0, 0, weapons("EL", "stub_energy_large", "BM", "stub_ballistic_medium"), "Moci_AdvanceWeaponIntegration");
        assertEquals(20, s.weapon("EL").spec.getOPCost(s.stats));
        assertEquals(10, s.weapon("BM").spec.getOPCost(s.stats));
        // A wing built from inline JSON at 25 OP drops to 20, while stub_wing's 8 and the medium
        // ballistic's 10 stay as they are.
        assertEquals(20, new WingSpec(new JSONObject("{\"id\":\"big\",\"OPs\":25}")).getOpCost(s.stats));
        assertEquals(8, Global.getSettings().getFighterWingSpec("stub_wing").getOpCost(s.stats));
    }

    @Test
    void smallWeaponIntegrationCutsSmallSlotsToAFloorOfZero() {
        combat();
        Ship s = ship("stub_frigate", 0, 0, 0, weapons("BS", "stub_ballistic_small", "ES", "stub_energy_small", "BM", "stub_ballistic_medium"),
                "Moci_SmallWeaponIntegration");
        // A flat -10 on small slots would make their costs negative, but they stop at 0; the
        // medium slot stays at 10.
        assertEquals(-10f, s.stats.getDynamic().getMod("small_ballistic_mod").getFlatBonus());
        assertEquals(0, s.weapon("BS").spec.getOPCost(s.stats));
        assertEquals(0, s.weapon("ES").spec.getOPCost(s.stats));
        assertEquals(10, s.weapon("BM").spec.getOPCost(s.stats));
    }

    @Test
    void ballisticRangefinderAddsRangeBySizeMixButNotToBuiltIns() {
        combat();
        Ship s = ship("stub_cruiser", 0, 0, 0, weapons("BL", "stub_ballistic_large", "BM", "stub_ballistic_medium", "BS", "stub_ballistic_small"),
                "Moci_ballisticweaponcountrangefinder");
        // Bonus range grows as the slot gets smaller: large +100, medium +200, small +400. The
        // built-in weapon in slot BI stays at 800.
        assertEquals(900f + 100f, s.weapon("BL").getRange());
        assertEquals(700f + 200f, s.weapon("BM").getRange());
        assertEquals(500f + 400f, s.weapon("BS").getRange());
        assertEquals(800f, s.weapon("BI").getRange());
    }

    @Test
    void energyRangefinderIgnoresPointDefence() {
        combat();
        Ship s = ship("stub_cruiser", 0, 0, 0, weapons("EL", "stub_energy_large", "EM", "stub_energy_medium", "ES", "stub_pd_laser"),
                "Moci_energyweaponcountrangefinder");
        // Large +50 and medium +150; the point-defence laser keeps its 400.
        assertEquals(900f + 50f, s.weapon("EL").getRange());
        assertEquals(700f + 150f, s.weapon("EM").getRange());
        assertEquals(400f, s.weapon("ES").getRange());
    }

    @Test
    void crimsonLightningShortensCooldownAndReloadsOnActivation() {
        CombatEngine e = combat();
        Ship s = ship("stub_frigate", 0, 0, 0, weapons("MS", "stub_missile_small"), "Moci_CrimsonLightning");
        assertEquals(20f, s.stats.getSystemUsesBonus().getPercentMod());
        // System cooldown must come out at 8 s.
        assertEquals(8f, s.system.getCooldown(), 1e-4);
        assertEquals(1.2f, s.stats.getHullDamageTakenMult().getModifiedValue());
        // After the system is used on an empty missile slot, two frames are enough to reload 2
        // missiles.
        s.weapon("MS").setAmmo(0);
        s.useSystem();
        advance(e, 2f / 60f);
        assertEquals(2, s.weapon("MS").getAmmo());
    }

    @Test
    void gravityAntennaCutsCrewAndExcludesTheReceiver() {
        combat();
        Ship s = ship("stub_frigate", 0, 0, 0, "Moci_GravityAntenna");
        Ship both = ship("stub_frigate", 0, 0, 0, "Moci_GravityReceiver");
        assertEquals(0.1f, s.stats.getMinCrewMod().getMult(), 1e-6);
        // isApplicableToShip on the antenna's effect must return false for a ship that already has
        // the receiver.
        assertFalse(Game.settings.getHullModSpec("Moci_GravityAntenna").getEffect().isApplicableToShip(both));
    }

    @Test
    void gravityReceiverReloadsAndHoldsCrNearAnAntenna() {
        CombatEngine e = combat();
        // A copy of the stub frigate's hull JSON with a new hullId and manufacturer; the
        // manufacturer value is what sets this ship apart from the plain receiver.
        JSONObject json = new JSONObject(((Settings) Global.getSettings()).getHullSpec("stub_frigate").json.toString());
        json.put("hullId", "nelgar_frigate").put("manufacturer", "尼尔加重工");
        Variant v = new Variant("nelgar_frigate_Hull", new HullSpec(json));
        v.hullMods.add("Moci_GravityReceiver");
        v.weapons.put("MM", "stub_missile_medium");
        Ship nelgar = Ship.create(v, 0);
        e.addShip(nelgar);
        // The antenna sits 2000 units from the built ship and 500 from the plain receiver. Over
        // 10.05 s, the built ship refills to 10 missiles and the plain one only to 4.
        Ship plain = ship("stub_frigate", 0, 2000, 500, weapons("MM", "stub_missile_medium"), "Moci_GravityReceiver");
        Ship antenna = ship("stub_frigate", 0, 2000, 0, "Moci_GravityAntenna");
        nelgar.weapon("MM").setAmmo(0);
        plain.weapon("MM").setAmmo(0);
        advance(e, 10.05f);
        assertEquals(10, nelgar.weapon("MM").getAmmo());
        assertEquals(4, plain.weapon("MM").getAmmo());
        // CR deployment time stays near zero while the antenna is in range; with the antenna moved
        // 5000 away, one second of time accrues.
        assertEquals(0f, nelgar.getTimeDeployedForCRReduction(), 0.05f);
        antenna.location.set(5000, 0);
        advance(e, 1f);
        assertEquals(1f, nelgar.getTimeDeployedForCRReduction(), 0.05f);
    }

    @Test
    void hiddenCoverAndHiddenMissileHideTheirSprites() {
        CombatEngine e = combat();
        Ship s = ship("stub_frigate", 0, 0, 0, weapons("MS", "stub_missile_small"), "Moci_HiddenCover", "Moci_HiddenMissile");
        e.advance(1f / 60f);
        assertEquals(0f, s.getSmallTurretCover().getWidth());
        assertEquals(0f, s.getLargeHardpointCover().getHeight());
        for (MissileRenderDataAPI m : s.weapon("MS").getMissileRenderData()) assertEquals(0f, m.getSprite().getWidth());
    }

    @Test
    void missileReloadRefillsAfterAKillWithinTwentySeconds() {
        CombatEngine e = combat();
        Ship s = ship("stub_frigate", 0, 0, 0, weapons("MS", "stub_missile_small"), "Moci_MissileReload");
        Ship late = ship("stub_frigate", 0, 5000, 0, weapons("MS", "stub_missile_small"), "Moci_MissileReload");
        Ship destroyer = ship("stub_destroyer", 1, 0, 600);
        Ship other = ship("stub_destroyer", 1, 5000, 600);
        assertEquals(1.3f, s.stats.getOverloadTimeMod().getMult(), 1e-6);
        s.setShipTarget(destroyer);
        late.setShipTarget(other);
        s.weapon("MS").fire(e);
        late.weapon("MS").fire(e);
        advance(e, 2f);
        // The fired missile must have hit, leaving total armour below the full 9 × 10 grid of
        // maximum cells.
        assertTrue(destroyer.armor.getTotal() < destroyer.armor.getMaxArmorInCell() * 9 * 10);
        other.location.set(5000, 3000);
        s.weapon("MS").setAmmo(2);
        e.destroy(destroyer);
        advance(e, 2f / 60f);
        // Killing the target right after the hit takes ammo from 2 to 4 within two frames.
        assertEquals(4, s.weapon("MS").getAmmo());
        // 25 s later, well past the 20-second window, the other kill leaves late's ammo at 2.
        advance(e, 25f);
        late.weapon("MS").setAmmo(2);
        e.destroy(other);
        advance(e, 2f / 60f);
        assertEquals(2, late.weapon("MS").getAmmo());
    }

    @Test
    void spriteScalerHalvesShipAndWeaponSprites() {
        CombatEngine e = combat();
        Ship s = ship("stub_frigate", 0, 0, 0, weapons("BM", "stub_ballistic_medium"), "Moci_SpriteScaler");
        e.advance(1f / 60f);
        // The ship sprite is 40 wide with its centre at 20, and the weapon sprite is 12 wide.
        assertEquals(40f, s.getSpriteAPI().getWidth());
        assertEquals(12f, s.weapon("BM").getSprite().getWidth());
        assertEquals(20f, s.getSpriteAPI().getCenterX());
    }

    @Test
    void whiteWolfBuffsOnlyWhileTheSystemIsOn() {
        CombatEngine e = combat();
        Ship s = ship("stub_frigate", 0, 0, 0, "Moci_WhiteWolf");
        assertEquals(300f, s.stats.getArmorBonus().getFlatBonus());
        // A flat +300 armour followed by a 1.1 multiplier: (150 + 300) × 1.1 = 495.
        assertEquals((150f + 300f) * 1.1f, s.armor.getArmorRating(), 1e-3);
        s.useSystem();
        advance(e, 2f / 60f);
        assertEquals(0.75f, s.stats.getHullDamageTakenMult().getModifiedValue());
        assertEquals(50f, s.stats.getBallisticWeaponRangeBonus().getPercentMod());
        // After five seconds the system has ended and both buffs are gone.
        advance(e, 5f);
        assertEquals(1f, s.stats.getHullDamageTakenMult().getModifiedValue());
        assertTrue(s.stats.getBallisticWeaponRangeBonus().isUnmodified());
    }

    @Test
    void omegaEngineRaisesRangeAndCrewsFightersWithAlphaCores() {
        CombatEngine e = combat();
        Ship s = ship("stub_carrier", 0, 0, 0, weapons("BS", "stub_ballistic_small"), "Moci_OmegaEngine");
        // The small ballistic must reach a range of 1000.
        assertEquals(1000f, s.weapon("BS").getRange());
        assertEquals(1f, s.stats.getHardFluxDissipationFraction().getModifiedValue());
        e.launch(s);
        // The first member of the first bay's wing must have an alpha_core captain with
        // helmsmanship at level 2.
        ShipAPI fighter = s.bays.get(0).wing.members.get(0);
        assertEquals("alpha_core", ((Person) fighter.getCaptain()).aiCoreId);
        assertEquals(2f, fighter.getCaptain().getStats().getSkillLevel("helmsmanship"));
        // Leaving out the carrier, six launched craft must be in the engine.
        assertEquals(6, e.getShips().size() - 1);
    }

    @Test
    void tempHullModRemovesItsListenerOnTheFirstFrame() {
        CombatEngine e = combat();
        Ship s = ship("stub_frigate", 0, 0, 0, "Moci_TempHullMod");
        // The hullmod adds one AdvanceableListener, and it is gone after the first frame.
        assertEquals(1, s.getListeners(AdvanceableListener.class).size());
        e.advance(1f / 60f);
        assertEquals(0, s.getListeners(AdvanceableListener.class).size());
    }
}
