/*
 * Checks the hullmods that change stats by building stub ships with one hullmod id and asserting
 * on ship stats, string-keyed dynamic stats and mods, the armour grid, flux, sprites, and the
 * amounts that CombatEngine.applyDamage reports. Expected values are written as multipliers of the
 * stub hulls' base values: the frigate is taken to have armour 150, flux 2000 and top speed 150.
 * Where a hullmod changes damage, a plain ship gets the same hit and the two results are compared.
 * Most tests need only combat(); the ones that depend on per-frame hullmod code run the engine
 * with e.advance or advance first.
 */
package data.hullmods;

import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.MissileRenderDataAPI;
import com.fs.starfarer.api.combat.ShipSystemAPI;
import com.fs.starfarer.api.loading.DamagingExplosionSpec;
import com.fs.starfarer.combat.CombatEngine;
import com.fs.starfarer.combat.entities.Ship;
import com.fs.starfarer.fleet.ShipStats;
import org.junit.jupiter.api.Test;

import java.util.Collections;

import static com.fs.starfarer.launcher.TestGame.advance;
import static com.fs.starfarer.launcher.TestGame.combat;
import static com.fs.starfarer.launcher.TestGame.ship;
import static org.junit.jupiter.api.Assertions.*;

/** Section A: hullmods that change stats, each found by its id in hull_mods.csv and put on a ship as the game does. */
class StatHullmodsTest {

    @Test
    void allTerrainAdaptationKeepsCrAtHullLevelAndHidesMissiles() {
        CombatEngine e = combat();
        Ship s = ship("stub_frigate", 0, 0, 0, Collections.singletonMap("MS", "stub_missile_small"), "Moci_AllTerrainAdaptation");
        // corona_resistance is read as a dynamic stat and ground_support as a dynamic mod with a
        // flat bonus of 250.
        assertEquals(0f, s.stats.getDynamic().getStat("corona_resistance").getModifiedValue());
        assertEquals(250f, s.stats.getDynamic().getMod("ground_support").getFlatBonus());
        // With hull at 90% and CR at 0.5, one frame sets CR to the hull fraction, 0.9.
        s.hitpoints = 0.9f * s.maxHitpoints;
        s.cr = 0.5f;
        e.advance(1f / 60f);
        assertEquals(0.9f, s.getCurrentCR(), 1e-4);
        // Every missile sprite in the first weapon must have a width of 0.
        for (MissileRenderDataAPI m : s.getAllWeapons().get(0).getMissileRenderData()) assertEquals(0f, m.getSprite().getWidth());
    }

    @Test
    void antiBeamCoatingHalvesBeamDamageTaken() {
        combat();
        Ship s = ship("stub_frigate", 0, 0, 0, "Moci_AntiBeamCoating");
        assertEquals(0.5f, s.stats.getBeamDamageTakenMult().getModifiedValue());
        assertEquals(0f, s.stats.getDynamic().getStat("corona_resistance").getModifiedValue());
    }

    @Test
    void antiBeamCoatingModuleAlsoStopsVenting() {
        combat();
        Ship s = ship("stub_frigate", 0, 0, 0, "Moci_AntiBeamCoating_Module");
        assertEquals(0.5f, s.stats.getBeamDamageTakenMult().getModifiedValue());
        assertEquals(0.5f, s.stats.getBeamShieldDamageTakenMult().getModifiedValue());
        // 500 soft flux is added so venting is possible; ventFlux() must still leave the ship not
        // venting.
        s.flux.increaseFlux(500f, false);
        s.flux.ventFlux();
        assertFalse(s.flux.isVenting());
    }

    /**
     * The bonus only counts larger hull sizes: a frigate gets +20% against destroyers and
     * capitals, a destroyer gets nothing against destroyers but +20% against cruisers, and a
     * capital gets nothing against capitals.
     */
    @Test
    void btsAddsDamageAgainstLargerHullsOnly() {
        CombatEngine e = combat();
        Ship frigate = ship("stub_frigate", 0, 0, 0, "Moci_BTS");
        Ship plain = ship("stub_frigate", 0, 0, 0);
        Ship destroyer = ship("stub_destroyer", 1, 0, 0, "Moci_BTS");
        Ship capital = ship("stub_capital", 1, 0, 0, "Moci_BTS");
        assertEquals(20f, frigate.stats.getDamageToDestroyers().getPercentMod());
        assertEquals(20f, frigate.stats.getDamageToCapital().getPercentMod());
        assertEquals(0f, destroyer.stats.getDamageToDestroyers().getPercentMod());
        assertEquals(20f, destroyer.stats.getDamageToCruisers().getPercentMod());
        assertTrue(capital.stats.getDamageToCapital().isUnmodified());
        destroyer.shield.toggleOn();
        // The same 100 energy hit on the destroyer's raised shield is credited first to the BTS
        // frigate, then to a plain frigate at the same spot. With a control result of 80 shield
        // damage, for example, the modded result must be 96.
        float withBts = e.applyDamage(null, destroyer, null, 100f, DamageType.ENERGY, 0f, false, false, frigate).shields;
        float without = e.applyDamage(null, destroyer, null, 100f, DamageType.ENERGY, 0f, false, false, plain).shields;
        assertEquals(1.2f * without, withBts, 1e-3);
    }

    @Test
    void captainMachineCountsSameClassShipsInRange() {
        CombatEngine e = combat();
        // a and b are frigates 600 units apart; the destroyer 300 units from a is not the same
        // class, so only b counts toward a's bonus.
        Ship a = ship("stub_frigate", 0, 0, 0, "Moci_CaptainMachine");
        Ship b = ship("stub_frigate", 0, 600, 0, "Moci_CaptainMachine");
        ship("stub_destroyer", 0, 0, 300);
        advance(e, 0.3f);
        // Mod ids are made from a fixed prefix plus the ship id, with "_extra" added for the bonus
        // from nearby ships.
        String id = "captain_machine_bonus" + a.getId();
        assertEquals(4f, a.stats.getFluxDissipation().getPercentStatMod(id + "_extra").value);
        // Two shield multipliers stack: 0.95 × 0.96 = 0.912.
        assertEquals(0.95f * 0.96f, a.stats.getShieldDamageTakenMult().getModifiedValue(), 1e-5);
        assertEquals(0.04f, a.stats.getHardFluxDissipationFraction().getModifiedValue(), 1e-5);
        // With b moved 3000 units away, the "_extra" mod is removed entirely, not just set to
        // zero.
        b.location.set(3000, 0);
        advance(e, 0.3f);
        assertNull(a.stats.getFluxDissipation().getPercentStatMod(id + "_extra"));
    }

    @Test
    void einstWeaponRepairsHullAndArmour() {
        CombatEngine e = combat();
        Ship s = ship("stub_cruiser", 0, 0, 0, "Moci_EinstWeapon");
        // Hull set to 50% and armour cell (0, 0) emptied; after one second, hull is at about 51%
        // (within 0.5 hp) and the cell holds 1% of its maximum, so each repairs 1% per second.
        s.hitpoints = 0.5f * s.maxHitpoints;
        s.armor.setArmorValue(0, 0, 0f);
        advance(e, 1f);
        assertEquals(0.51f * s.maxHitpoints, s.hitpoints, 0.5f);
        assertEquals(0.01f * s.armor.getMaxArmorInCell(), s.armor.getArmorValue(0, 0), 1e-3);
        assertEquals(1000f, s.stats.getDynamic().getMod("individual_ship_recovery_mod").getFlatBonus());
    }

    @Test
    void entropySuppressorRepairsFastButWeakensArmourAndFlux() {
        combat();
        Ship s = ship("stub_frigate", 0, 0, 0, "Moci_EntropySuppressor");
        assertEquals(0.01f, s.stats.getCombatWeaponRepairTimeMult().getModifiedValue(), 1e-5);
        assertEquals(0.01f, s.stats.getCombatEngineRepairTimeMult().getModifiedValue(), 1e-5);
        // 0.8 × 150 = 120 armour and 0.8 × 2000 = 1600 flux.
        assertEquals(0.8f * 150f, s.armor.getArmorRating(), 1e-3);
        assertEquals(0.8f * 2000f, s.flux.getMaxFlux(), 1e-3);
    }

    @Test
    void hiddenHullmodMakesAFreeInvisibleShip() {
        combat();
        Ship s = ship("stub_frigate", 0, 0, 0, "Moci_Hidden_Hullmod");
        // computeEffective(10f) applies the mod to a 10-point base cost; the expected result is 0.
        assertEquals(0f, s.stats.getDynamic().getMod("deployment_points_mod").computeEffective(10f));
        assertEquals(240000f, s.stats.getPeakCRDuration().getModifiedValue());
        assertEquals(0f, s.stats.getSuppliesPerMonth().getModifiedValue());
        assertEquals(CollisionClass.NONE, s.getCollisionClass());
        assertEquals(0f, s.getSpriteAPI().getWidth());
    }

    @Test
    void highEnergyFocusBoostsEnergyAndDisablesTheSystem() {
        CombatEngine e = combat();
        Ship s = ship("stub_frigate", 0, 0, 0, "Moci_HighEnergyFocus");
        assertEquals(1.5f, s.stats.getEnergyWeaponDamageMult().getModifiedValue());
        // The flux mod is checked by applying it to a base of 1.
        assertEquals(1.5f, s.stats.getEnergyWeaponFluxCostMod().computeEffective(1f));
        e.advance(1f / 60f);
        assertTrue(s.isShipSystemDisabled());
        // Once the system is disabled after one frame, using it leaves the state IDLE.
        s.useSystem();
        e.advance(1f / 60f);
        assertEquals(ShipSystemAPI.SystemState.IDLE, s.getSystem().getState());
    }

    @Test
    void increaseExplosionShrinksTheDeathExplosion() {
        CombatEngine e = combat();
        Ship small = ship("stub_cruiser", 0, 0, 0, "Moci_IncreaseExplosion");
        Ship normal = ship("stub_cruiser", 0, 5000, 0);
        // The modded cruiser's death explosion radius must be a quarter of the plain cruiser's.
        assertEquals(0.25f * DamagingExplosionSpec.getShipExplosionRadius(normal), DamagingExplosionSpec.getShipExplosionRadius(small), 1e-3);
        // Each enemy frigate is 250 units from one cruiser. The one near the small blast keeps all
        // its armour, and the one near the normal blast loses some, so 250 lies outside the
        // quarter-size radius but inside the full one.
        Ship nearSmall = ship("stub_frigate", 1, 250, 0);
        Ship nearNormal = ship("stub_frigate", 1, 5250, 0);
        float fullArmour = nearNormal.armor.getTotal();
        e.destroy(small);
        e.destroy(normal);
        assertEquals(fullArmour, nearSmall.armor.getTotal());
        assertTrue(nearNormal.armor.getTotal() < fullArmour);
    }

    @Test
    void livingShipRegeneratesAndTurnsReckless() {
        CombatEngine e = combat();
        Ship s = ship("stub_frigate", 0, 0, 0, "Moci_LivingShip");
        assertEquals(500f, s.stats.getSensorProfile().getPercentMod());
        // Hull goes from 50% to about 51% in ten seconds, within 0.5 hp, so regeneration runs at
        // 0.1% of maximum per second.
        s.hitpoints = 0.5f * s.maxHitpoints;
        advance(e, 10f);
        assertEquals(0.51f * s.maxHitpoints, s.hitpoints, 0.5f);
        assertEquals("reckless", s.getShipAI().getConfig().personalityOverride);
    }

    @Test
    void mobileArmourTraitsAndCollisionProtection() {
        CombatEngine e = combat();
        Ship ma = ship("stub_frigate", 0, 0, 0, "Moci_MobileArmour");
        Ship plain = ship("stub_frigate", 0, 0, 0);
        ShipStats st = ma.stats;
        assertEquals(0.5f, st.getSensorProfile().getMult());
        assertEquals(0.75f, st.getVentRateMult().getModifiedValue());
        assertEquals(0.25f, st.getHardFluxDissipationFraction().getModifiedValue(), 1e-6);
        assertEquals(0.75f, st.getWeaponDamageTakenMult().getModifiedValue());
        assertEquals(0.75f, st.getEmpDamageTakenMult().getModifiedValue());
        assertEquals(100f, st.getSightRadiusMod().getPercentMod());
        assertEquals(0.55f, st.getMaxCombatReadiness().getModifiedValue(), 1e-6);
        assertEquals(30f, st.getMinCrewMod().getPercentMod());
        e.advance(1f / 60f);
        // The large turret cover sprite is hidden after the first frame, not at build time.
        assertEquals(0f, ma.getLargeTurretCover().getWidth());
        ma.shield.toggleOn();
        plain.shield.toggleOn();
        // The same 100 kinetic hit on raised shields: the modded ship takes half of what the plain
        // one takes.
        float hit = e.applyDamage(null, ma, null, 100f, DamageType.KINETIC, 0f, false, false, null).shields;
        float full = e.applyDamage(null, plain, null, 100f, DamageType.KINETIC, 0f, false, false, null).shields;
        assertEquals(0.5f * full, hit, 1e-3);
    }

    @Test
    void nuclearFusionReactorTurnsADyingFighterIntoAShip() {
        CombatEngine e = combat();
        Ship s = ship("stub_frigate", 0, 0, 0, "Moci_NuclearFusionReactor");
        assertEquals(1.25f * 2000f, s.flux.getMaxFlux(), 1e-3);
        assertEquals(5f, s.stats.getDynamic().getStat("explosion_radius_mult").getModifiedValue());
        // The class is set to FIGHTER by hand, so the lethal 1e6 hit can be seen to turn it back
        // into SHIP as the ship becomes a hulk.
        s.setCollisionClass(CollisionClass.FIGHTER);
        e.applyDamage(null, s, null, 1e6f, DamageType.ENERGY, 0f, true, false, null);
        assertEquals(CollisionClass.SHIP, s.getCollisionClass());
        assertTrue(s.isHulk());
    }

    @Test
    void rx93HeavyWeaponSystemArmour() {
        combat();
        Ship s = ship("stub_frigate", 0, 0, 0, "Moci_RX93_HWS");
        assertEquals(0.5f, s.stats.getWeaponDamageTakenMult().getModifiedValue());
        assertEquals(0.5f, s.stats.getEmpDamageTakenMult().getModifiedValue());
        // 0.8 × 150 = 120 top speed and 1.2 × 2000 = 2400 flux.
        assertEquals(0.8f * 150f, s.stats.getMaxSpeed().getModifiedValue(), 1e-3);
        assertEquals(1.2f * 2000f, s.flux.getMaxFlux(), 1e-3);
        assertEquals(0.9f, s.stats.getShieldDamageTakenMult().getModifiedValue());
        assertEquals(1.35f, s.stats.getCombatEngineRepairTimeMult().getModifiedValue());
        assertEquals(1.35f, s.stats.getDynamic().getMod("deployment_points_mod").getMult());
    }

    @Test
    void signalDistortionAmplifierRefundsSystemFlux() {
        CombatEngine e = combat();
        Ship s = ship("stub_frigate", 0, 0, 0, "Moci_SignalDistortionAmplifier");
        Ship plain = ship("stub_frigate", 0, 0, 500);
        assertEquals(200f, s.stats.getSystemRangeBonus().getPercentMod());
        // Applying the cooldown bonus to a 10-second base must give 5 seconds.
        assertEquals(5f, s.getMutableStats().getSystemCooldownBonus().computeEffective(10f), 1e-4);
        s.useSystem();
        plain.useSystem();
        // Two frames after both systems are used, the plain ship holds more than 190 flux and the
        // modded one less than 5.
        advance(e, 2f / 60f);
        assertTrue(plain.flux.getCurrFlux() > 190f);
        assertTrue(s.flux.getCurrFlux() < 5f);
    }

    @Test
    void superAlloyArmorReducesHitsOnStrippedArmour() {
        CombatEngine e = combat();
        Ship alloy = ship("stub_frigate", 0, 0, 0, "Moci_SuperAlloyArmor");
        Ship plain = ship("stub_frigate", 0, 0, 0);
        // Minimum armour fraction is checked as the exact value 150.05, within 0.001.
        assertEquals(150.05f, alloy.stats.getMinArmorFraction().getModifiedValue(), 1e-3);
        // Every armour cell on both ships is set to zero, so the 500 high-explosive hit falls on
        // hull. The alloy ship takes exactly 75, and the plain ship takes more than 400.
        for (float[] col : alloy.armor.getGrid()) java.util.Arrays.fill(col, 0f);
        for (float[] col : plain.armor.getGrid()) java.util.Arrays.fill(col, 0f);
        assertEquals(75f, e.applyDamage(null, alloy, null, 500f, DamageType.HIGH_EXPLOSIVE, 0f, true, false, null).hull, 1e-3);
        assertTrue(e.applyDamage(null, plain, null, 500f, DamageType.HIGH_EXPLOSIVE, 0f, true, false, null).hull > 400f);
    }

    @Test
    void weaponOverloadRaisesDamageAndRateOfFire() {
        combat();
        Ship s = ship("stub_frigate", 0, 0, 0, "Moci_WeaponOverload");
        assertEquals(1.5f, s.stats.getBallisticWeaponDamageMult().getModifiedValue());
        assertEquals(1.5f, s.stats.getEnergyWeaponDamageMult().getModifiedValue());
        assertEquals(1.5f, s.stats.getMissileRoFMult().getModifiedValue());
    }
}
