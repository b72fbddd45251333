package com.fs.starfarer.combat;

import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.launcher.Game;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.MutableStat;
import com.fs.starfarer.api.combat.ShipSystemAPI.SystemState;
import com.fs.starfarer.api.combat.StatBonus;
import com.fs.starfarer.api.combat.listeners.HullDamageAboutToBeTakenListener;
import com.fs.starfarer.combat.entities.Ship;
import com.fs.starfarer.combat.systems.Weapon;
import data.hullmods.Moci_VortexClanEvolution;
import data.scripts.Moci_CollisionStateManager;
import org.junit.jupiter.api.Test;
import org.lwjgl.util.vector.Vector2f;
import org.magiclib.subsystems.MagicSubsystem;
import org.magiclib.subsystems.MagicSubsystemsManager;

import java.util.HashMap;
import java.util.Map;

import static com.fs.starfarer.launcher.TestGame.advance;
import static com.fs.starfarer.launcher.TestGame.combat;
import static com.fs.starfarer.launcher.TestGame.ship;
import static org.junit.jupiter.api.Assertions.*;

/** The stand-in game's rules that the hullmods' jobs rest on. */
class StandInRulesTest {

    @Test
    void statModifiersCombineAndAreRemovedById() {
        MutableStat s = new MutableStat(100f);
        s.modifyFlat("a", 20f);
        s.modifyPercent("b", 50f);
        s.modifyPercent("c", 50f);
        s.modifyMult("d", 0.5f);
        assertEquals(120f * 2f * 0.5f, s.getModifiedValue(), 1e-4);
        s.modifyMult("d", 2f);
        assertEquals(480f, s.getModifiedValue(), 1e-4);
        s.unmodify("b");
        s.unmodify("d");
        assertEquals(180f, s.getModifiedValue(), 1e-4);
        StatBonus b = new StatBonus();
        b.modifyFlat("a", -10f);
        b.modifyPercent("b", -50f);
        b.modifyMult("c", 2f);
        assertEquals(30f, b.computeEffective(40f), 1e-4);
    }

    @Test
    void hullmodsAreFoundByTheirCsvIdWithOneEffectEach() {
        combat();
        assertSame(Game.settings.getHullModSpec("Moci_BTS").getEffect(), Game.settings.getHullModSpec("Moci_BTS").getEffect());
        assertEquals("data.hullmods.Moci_BTS", Game.settings.getHullModSpec("Moci_BTS").getEffect().getClass().getName());
    }

    @Test
    void shieldHitsBecomeFluxAndOverload() {
        CombatEngine e = combat();
        Ship s = ship("stub_frigate", 0, 0, 0);
        s.shield.toggleOn();
        e.applyDamage(null, s, null, 100f, DamageType.KINETIC, 0f, false, false, null);
        assertEquals(100f * 2f * 0.8f, s.flux.getHardFlux(), 1e-3);
        assertEquals(s.maxHitpoints, s.hitpoints);
        e.applyDamage(null, s, null, 5000f, DamageType.KINETIC, 0f, false, false, null);
        assertTrue(s.flux.isOverloaded());
    }

    @Test
    void hardFluxStaysWhileShieldsAreUp() {
        CombatEngine e = combat();
        Ship s = ship("stub_frigate", 0, 0, 0);
        s.flux.increaseFlux(300f, true);
        s.flux.increaseFlux(100f, false);
        s.shield.toggleOn();
        advance(e, 1f);
        assertEquals(300f, s.flux.getCurrFlux(), 1e-3);
        s.shield.toggleOff();
        advance(e, 1f);
        assertEquals(150f, s.flux.getCurrFlux(), 1e-3);
    }

    @Test
    void armourReducesHitsAndHullDamageCanBeCancelled() {
        CombatEngine e = combat();
        Ship s = ship("stub_frigate", 0, 0, 0);
        CombatEngine.Result r = e.applyDamage(null, s, null, 20f, DamageType.HIGH_EXPLOSIVE, 0f, true, false, null);
        assertEquals(40f * 40f / 190f, r.armor, 1e-3);
        assertEquals(0f, r.hull);
        s.addListener((HullDamageAboutToBeTakenListener) (param, ship, point, amount) -> true);
        r = e.applyDamage(null, s, null, 5000f, DamageType.HIGH_EXPLOSIVE, 0f, true, false, null);
        assertEquals(0f, r.hull);
        assertEquals(s.maxHitpoints, s.hitpoints);
    }

    @Test
    void weaponCostsAndRangesTakeTheirModifiersInTheGamesOrder() {
        combat();
        Map<String, String> w = new HashMap<>();
        w.put("EL", "stub_energy_large");
        w.put("BS", "stub_ballistic_small");
        Ship s = ship("stub_cruiser", 0, 0, 0, w, "Moci_AdaptiveWeaponSystem", "Moci_AdvanceWeaponIntegration", "Moci_OmegaEngine");
        Weapon el = s.weapon("EL"), bs = s.weapon("BS");
        assertEquals(12, el.spec.getOPCost(s.stats));
        s.stats.getBallisticWeaponRangeBonus().modifyPercent("t", 50f);
        assertEquals(1500f, bs.getRange(), 1e-3);
    }

    @Test
    void ammoRegeneratesAtTheSpecRateTimesTheRegenMult() {
        CombatEngine e = combat();
        Ship s = ship("stub_frigate", 0, 0, 0, java.util.Collections.singletonMap("EM", "stub_energy_medium"));
        Weapon em = (Weapon) s.weapons.get(0);
        em.setAmmo(0);
        advance(e, 4.01f);
        assertEquals(2, em.getAmmo());
        s.stats.getEnergyAmmoRegenMult().modifyMult("t", 2f);
        advance(e, 4.01f);
        assertEquals(6, em.getAmmo());
    }

    @Test
    void systemRunsThroughItsStatesWithTheCooldownBonus() {
        CombatEngine e = combat();
        Ship s = ship("stub_frigate", 0, 0, 0);
        s.stats.getSystemCooldownBonus().modifyPercent("t", -50f);
        s.useSystem();
        e.advance(1f / 60f);
        assertEquals(SystemState.IN, s.getSystem().getState());
        assertEquals(200f, s.flux.getHardFlux() + 150f / 60f, 1e-3);
        advance(e, 0.5f);
        assertEquals(SystemState.ACTIVE, s.getSystem().getState());
        advance(e, 3.6f);
        assertEquals(SystemState.COOLDOWN, s.getSystem().getState());
        assertEquals(5f, s.getSystem().getCooldownRemaining(), 0.1f);
        advance(e, 5f);
        assertEquals(SystemState.IDLE, s.getSystem().getState());
    }

    @Test
    void collisionModifiersApplyByPriorityAndFallBackToTheDefault() {
        combat();
        Ship s = ship("stub_frigate", 0, 0, 0);
        Moci_CollisionStateManager m = Moci_CollisionStateManager.getInstance();
        m.setCollisionModifier(s, "low", 100, CollisionClass.FIGHTER);
        m.setCollisionModifier(s, "high", 300, CollisionClass.NONE);
        assertEquals(CollisionClass.NONE, s.getCollisionClass());
        m.setCollisionModifier(s, "low", 100, CollisionClass.FIGHTER);
        assertEquals(CollisionClass.NONE, s.getCollisionClass());
        m.removeCollisionModifier(s, "high");
        assertEquals(CollisionClass.FIGHTER, s.getCollisionClass());
        m.removeCollisionModifier(s, "low");
        assertEquals(CollisionClass.SHIP, s.getCollisionClass());
    }

    @Test
    void subsystemChargesAreSpentAndComeBackOneAtATime() {
        CombatEngine e = combat();
        Ship s = ship("stub_frigate", 0, 0, 0, "Moci_MobilitySubsystemHullmod");
        e.playerShip = s;
        MagicSubsystem sub = MagicSubsystemsManager.subsystems.get(s).get(0);
        for (int i = 0; i < 4; i++) {
            assertTrue(sub.activate());
            advance(e, 1.4f);
        }
        assertEquals(0, sub.getCharges());
        assertFalse(sub.activate());
        advance(e, 1f);
        assertEquals(1, sub.getCharges());
    }

    @Test
    void shipsSpawnedMidBattleJoinTheirSideWithTheirHullmods() {
        CombatEngine e = combat();
        FleetManager fm = (FleetManager) e.getFleetManager(1);
        ShipAPI s = fm.spawnShipOrWing("vortex_larva", new Vector2f(100, 200), 45f, 0f, null);
        assertTrue(e.ships.contains(s) && fm.deployed.contains(s));
        assertEquals(1, s.getOwner());
        assertEquals(new Vector2f(100, 200), s.getLocation());
        assertNotNull(s.getShipAI());
        assertTrue(s.hasListenerOfClass(Moci_VortexClanEvolution.VortexEvolutionListener.class));
        e.removeEntity(s);
        assertFalse(e.ships.contains(s));
    }
}
