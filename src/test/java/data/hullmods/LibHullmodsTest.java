/*
 * Checks the hullmods that rely on LazyLib and MagicLib by building ships in a new combat engine,
 * running it, and asserting on stats, damage reports, ammo, flux, collision classes and subsystem
 * state. Every test calls combat() before ship(hull, owner, x, y, ...), and the ships it then
 * creates are the ones the engine steps and later reports in e.ships. advance(e, t) runs the
 * engine for t seconds, while e.advance(1f / 60f) runs a single frame. Ships without the hullmod
 * often sit 3000 units away as controls, far enough apart that the two setups do not overlap.
 */
package data.hullmods;

import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.listeners.ApplyDamageResultAPI;
import com.fs.starfarer.api.combat.listeners.DamageListener;
import com.fs.starfarer.api.loading.DamagingExplosionSpec;
import com.fs.starfarer.combat.CombatEngine;
import com.fs.starfarer.combat.entities.Ship;
import com.fs.starfarer.combat.systems.Weapon;
import data.scripts.Moci_CollisionStateManager;
import data.subsystems.Moci_MobilitySubsystem;
import org.junit.jupiter.api.Test;
import org.magiclib.subsystems.MagicSubsystem;
import org.magiclib.subsystems.MagicSubsystemsManager;
import org.magiclib.util.MagicIncompatibleHullmods;

import java.util.List;

import static com.fs.starfarer.launcher.TestGame.advance;
import static com.fs.starfarer.launcher.TestGame.combat;
import static com.fs.starfarer.launcher.TestGame.ship;
import static com.fs.starfarer.launcher.TestGame.weapons;
import static org.junit.jupiter.api.Assertions.*;

/** Section C: hullmods that use LazyLib and MagicLib, each found by its id in hull_mods.csv and put on a ship as the game does. */
class LibHullmodsTest {

    /** Counts the hits that took armour or hull. */
    static class Hits implements DamageListener {
        /**
         * Rises once per damage report whose armour, hull and shield amounts add up to more than
         * zero, so reports that dealt nothing are not counted.
         */
        int count;

        public void reportDamageApplied(Object source, CombatEntityAPI target, ApplyDamageResultAPI result) {
            // The cast to the engine's own Result type gives direct access to its armor, hull and
            // shields fields.
            CombatEngine.Result r = (CombatEngine.Result) result;
            if (r.armor + r.hull + r.shields > 0) count++;
        }
    }

    /**
     * Two matching lanes: a beam with the hullmod fires at t1 and one without it fires at t2, 3000
     * units away, each target 150 units in front. After one second of fire at 60 frames a second,
     * the plain beam records more than 30 hits but the bladed one records exactly one.
     */
    @Test
    void bladeBeamHitsEachTargetOnceInsteadOfEveryFrame() {
        CombatEngine e = combat();
        Ship blade = ship("stub_frigate", 0, 0, 0, weapons("EM", "RX_78_2_arm_right_gun_Sabre"), "Moci_BladeWeaponDamageHullmod");
        Ship plain = ship("stub_frigate", 0, 3000, 0, weapons("EM", "RX_78_2_arm_right_gun_Sabre"));
        Ship t1 = ship("stub_frigate", 1, 0, 150), t2 = ship("stub_frigate", 1, 3000, 150);
        Hits h1 = new Hits(), h2 = new Hits();
        t1.addListener(h1);
        t2.addListener(h2);
        blade.weapon("EM").fireTime = 1f;
        plain.weapon("EM").fireTime = 1f;
        advance(e, 1f);
        assertEquals(1, h1.count);
        // Proves the single counted hit did real damage, either to hull or by leaving less armour
        // than the other target has.
        assertTrue(t1.hitpoints < t1.maxHitpoints || t1.armor.getTotal() < t2.armor.getTotal());
        assertTrue(h2.count > 30);
    }

    @Test
    void damperArmourHalvesDamageUnlessOverloaded() {
        CombatEngine e = combat();
        Ship s = ship("stub_cruiser", 0, 0, 0, "Moci_damped_armor");
        assertNull(s.getShield());
        assertEquals(0, s.getLaunchBaysCopy().size());
        assertEquals(2f, s.stats.getOverloadTimeMod().getMult());
        // Mass is read before the first frame runs, so the check after it shows the doubling
        // happens while the engine steps, not when the ship is built.
        float mass = s.mass;
        advance(e, 1f);
        assertEquals(2 * mass, s.mass);
        assertEquals(0.5f, s.stats.getHullDamageTakenMult().getModifiedValue());
        assertTrue(s.weapon("BI").heldFrames > 0);
        // Once the ship is overloaded, the hull damage multiplier returns to 1 but the doubled
        // mass stays, so only the damage cut depends on the overload state.
        s.flux.forceOverload(5f);
        advance(e, 0.1f);
        assertEquals(1f, s.stats.getHullDamageTakenMult().getModifiedValue());
        assertEquals(2 * mass, s.mass);
    }

    @Test
    void emergencyFactoryGivesMissilesBackBySize() {
        CombatEngine e = combat();
        // The small missile slot's maximum of 6 is the reference size; both slots are emptied
        // before time runs.
        Ship s = ship("stub_frigate", 0, 0, 0, weapons("MS", "stub_missile_small", "MM", "stub_missile_medium"), "Moci_EmergencyMissileFactory");
        Weapon small = s.weapon("MS"), medium = s.weapon("MM");
        assertEquals(6, small.getMaxAmmo());
        small.setAmmo(0);
        medium.setAmmo(0);
        // After 10.1 s the small slot has one missile back and the medium slot has none. After
        // 15.1 s in total the medium slot has one, so the medium refill takes longer than 10.1 s
        // but no more than 15.1 s.
        advance(e, 10.1f);
        assertEquals(1, small.getAmmo());
        assertEquals(0, medium.getAmmo());
        advance(e, 5f);
        assertEquals(1, medium.getAmmo());
    }

    @Test
    void highScatterAmpBeamsPutHardFluxOnShields() {
        CombatEngine e = combat();
        Ship amp = ship("stub_frigate", 0, 0, 0, weapons("EM", "RX_78_2_arm_right_gun_Sabre"), "Moci_HighScatterAmp");
        Ship plain = ship("stub_frigate", 0, 3000, 0, weapons("EM", "RX_78_2_arm_right_gun_Sabre"));
        Ship t1 = ship("stub_frigate", 1, 0, 150), t2 = ship("stub_frigate", 1, 3000, 150);
        // Both targets raise shields so the beam's flux type can be read: the amp's target ends
        // with all of its flux hard, and the control target has flux but no hard flux.
        t1.shield.toggleOn();
        t2.shield.toggleOn();
        assertEquals(1.25f, amp.stats.getVentRateMult().getModifiedValue());
        assertEquals(0.75f, amp.stats.getBeamWeaponTurnRateBonus().getMult());
        amp.weapon("EM").fireTime = 0.2f;
        plain.weapon("EM").fireTime = 0.2f;
        e.advance(1f / 60f);
        assertTrue(t1.flux.getHardFlux() > 0 && t1.flux.getHardFlux() == t1.flux.getCurrFlux());
        assertTrue(t2.flux.getCurrFlux() > 0 && t2.flux.getHardFlux() == 0);
    }

    @Test
    void highSpeedRackCostsFluxAndCutsTheCooldown() {
        CombatEngine e = combat();
        Ship s = ship("stub_frigate", 0, 0, 0, weapons("MS", "stub_missile_small"), "Moci_HighSpeedMissileRack");
        Weapon w = s.weapon("MS");
        assertEquals(5, w.getMaxAmmo());
        // One frame runs before the shot is forced, and two frames run after it, before the
        // cooldown and flux are checked.
        e.advance(1f / 60f);
        w.forceFire = true;
        e.advance(1f / 60f);
        e.advance(1f / 60f);
        // The cooldown left must be about 10% of the weapon's full cooldown, within 0.02 s, and
        // the shot must add hard flux of about 2.5% of maximum flux, within 5.
        assertEquals(0.1f * w.getCooldown(), w.cooldownRemaining, 0.02f);
        assertEquals(0.025f * s.getMaxFlux(), s.flux.getHardFlux(), 5f);
    }

    @Test
    void mobileSuitFrigatePassesThroughShipsAndShrugsOffBlasts() {
        CombatEngine e = combat();
        Ship ms = ship("stub_frigate", 0, 0, 0, "Moci_MobileSuitsIDcard");
        // The second suit also carries safetyoverrides, so the flat +50 speed bonus can be seen to
        // apply only without it (50 versus 0).
        Ship so = ship("stub_frigate", 0, 3000, 0, "Moci_MobileSuitsIDcard", "safetyoverrides");
        assertEquals(0.1f, ms.stats.getSensorProfile().getMult());
        assertEquals(0.5f, ms.stats.getOverloadTimeMod().getMult());
        assertEquals(1.5f, ms.stats.getCRLossPerSecondPercent().getMult());
        e.advance(1f / 60f);
        assertEquals(CollisionClass.FIGHTER, ms.getCollisionClass());
        assertEquals(true, ms.getCustomData().get("moci_frigate_rules_active"));
        assertEquals(50f, ms.stats.getMaxSpeed().getFlatMod());
        assertEquals(0f, so.stats.getMaxSpeed().getFlatMod());
        assertTrue(e.draws.get("sprites") > 0);
        // An enemy cruiser destroyed 200 units away must leave the suit at full hitpoints.
        Ship bomb = ship("stub_cruiser", 1, 0, 200);
        e.destroy(bomb);
        assertEquals(ms.maxHitpoints, ms.hitpoints);
    }

    @Test
    void mobilitySubsystemSpendsChargesToChaseAFarTarget() {
        CombatEngine e = combat();
        Ship s = ship("stub_frigate", 0, 0, 0, "Moci_MobilitySubsystemHullmod");
        // Subsystems are looked up through MagicSubsystemsManager's map keyed by ship; the hullmod
        // must register exactly one, a Moci_MobilitySubsystem.
        List<MagicSubsystem> subs = MagicSubsystemsManager.subsystems.get(s);
        assertEquals(1, subs.size());
        Moci_MobilitySubsystem sub = (Moci_MobilitySubsystem) subs.get(0);
        assertEquals(4, sub.getMaxCharges());
        assertEquals(6f, sub.getBaseChargeRechargeDuration());
        // A target 5000 units away is far enough that, within 0.5 s, one of the 4 charges is spent
        // (4 to 3) and top speed becomes the base 150 plus 450, which is 600.
        s.setShipTarget(ship("stub_frigate", 1, 0, 5000));
        advance(e, 0.5f);
        assertEquals(3, sub.getCharges());
        assertEquals(150f + 450f, s.stats.getMaxSpeed().getModifiedValue());
        assertTrue(s.velocity.length() > 150f);
    }

    @Test
    void psycommuActsOnlyWhileTheSystemIsOn() {
        CombatEngine e = combat();
        Ship d = ship("stub_destroyer", 0, 0, 0, "Moci_PsycommuSystem");
        Ship c = ship("stub_capital", 0, 3000, 0, "Moci_PsycommuSystem");
        // The destroyer and the capital both carry the same hullmod but get different effects
        // while the system is on: the destroyer gets 1.5x energy rate of fire, half energy flux
        // cost and FIGHTER collision, and the capital gets +50 flat speed and keeps SHIP
        // collision.
        d.useSystem();
        c.useSystem();
        advance(e, 0.1f);
        assertEquals(1.5f, d.stats.getEnergyRoFMult().getModifiedValue());
        assertEquals(0.5f, d.stats.getEnergyWeaponFluxCostMod().getMult());
        assertEquals(CollisionClass.FIGHTER, d.getCollisionClass());
        assertEquals(50f, c.stats.getMaxSpeed().getFlatMod());
        assertEquals(CollisionClass.SHIP, c.getCollisionClass());
        // Five more seconds are enough for the systems to end, and by then every effect has been
        // taken off again.
        advance(e, 5f);
        assertTrue(d.stats.getEnergyRoFMult().isUnmodified());
        assertEquals(CollisionClass.SHIP, d.getCollisionClass());
        assertTrue(c.stats.getMaxSpeed().isUnmodified());
    }

    @Test
    void redCometRemovesSafetyOverridesAndKeepsTheBoostAtFullFlux() {
        combat();
        Ship s = ship("stub_frigate", 0, 0, 0, "Moci_RedComet", "safetyoverrides");
        // When both hullmods are on, safetyoverrides is removed, and the newest warning
        // MagicIncompatibleHullmods has recorded names Moci_RedComet.
        assertFalse(s.variant.hasHullMod("safetyoverrides"));
        assertTrue(MagicIncompatibleHullmods.warnings.get(MagicIncompatibleHullmods.warnings.size() - 1).contains("Moci_RedComet"));
        assertEquals(20f, s.stats.getMaxSpeed().getPercentMod());
        // Hard flux at 99% of capacity must still leave the engine boost active.
        s.flux.increaseFlux(s.getMaxFlux() * 0.99f, true);
        assertTrue(s.flux.isEngineBoostActive());
    }

    @Test
    void unstableReactorHulkRamsItsKillerAndExplodes() {
        CombatEngine e = combat();
        Ship s = ship("stub_destroyer", 1, 0, 0, "Moci_UnstableReactor");
        Ship killer = ship("stub_cruiser", 0, 0, 400);
        assertEquals(500f, s.stats.getFluxCapacity().getFlatMod());
        // Lethal damage is credited to a killer placed 400 units along +y from the owner-1 ship.
        e.applyDamage(null, s, null, 99999f, DamageType.HIGH_EXPLOSIVE, 0f, true, false, killer);
        advance(e, 1.6f);
        // After 1.6 s the hulk moves straight at the killer, with positive y velocity and x under
        // 0.001, and is still in the engine. After 2 s more it is gone and the killer has lost
        // hull.
        assertTrue(s.velocity.y > 0 && Math.abs(s.velocity.x) < 1e-3);
        assertTrue(e.ships.contains(s));
        advance(e, 2f);
        assertFalse(e.ships.contains(s));
        assertTrue(killer.hitpoints < killer.maxHitpoints);
    }

    @Test
    void volatileAmmunitionDoublesTheDeathBlastAndSetsOffMissiles() {
        CombatEngine e = combat();
        Ship s = ship("stub_cruiser", 0, 0, 0, "Moci_VolatileAmmunition");
        DamagingExplosionSpec blast = DamagingExplosionSpec.explosionSpecForShip(s);
        // The death blast is doubled in both size and damage. For example, a collision radius of
        // 50 would give a radius of 2 × (50 + 100) = 300, and 4000 maximum hitpoints would give a
        // maximum damage of 2 × 0.25 × 4000 = 2000.
        assertEquals(2f * (s.collisionRadius + 100f), blast.radius);
        assertEquals(2f * 0.25f * s.maxHitpoints, blast.maxDamage);
        Weapon missile = s.weapon("BI");
        // Ten 499-damage hits leave the missile ammo full, so no single hit below 500 triggers it.
        for (int i = 0; i < 10; i++) e.applyDamage(null, s, null, 499f, DamageType.ENERGY, 0f, true, false, null);
        assertEquals(missile.getMaxAmmo(), missile.getAmmo());
        // Hull is restored before each of the twenty 500-damage hits, so the ship survives 10000
        // damage in total; at least one of those hits must cost missile ammo and draw an
        // explosion.
        for (int i = 0; i < 20; i++) {
            s.hitpoints = s.maxHitpoints;
            e.applyDamage(null, s, null, 500f, DamageType.ENERGY, 0f, true, false, null);
        }
        assertTrue(missile.getAmmo() < missile.getMaxAmmo());
        assertTrue(e.draws.get("explosions") > 0);
    }

    @Test
    void vortexRageChargesTheNearestEnemyThenCalmsDown() {
        CombatEngine e = combat();
        Ship s = ship("stub_destroyer", 0, 0, 0, "Moci_VortexRage");
        // The only enemy is a frigate 1500 units along +x, so the charge should point mostly along
        // +x.
        ship("stub_frigate", 1, 1500, 0);
        e.advance(1f / 60f);
        // Hull is dropped to 60% after one frame. Within 0.5 s every engine is disabled, hull
        // damage taken becomes 0.75, and velocity runs mostly along +x.
        s.hitpoints = 0.6f * s.maxHitpoints;
        advance(e, 0.5f);
        assertTrue(s.engines.allDisabled());
        assertEquals(0.75f, s.stats.getHullDamageTakenMult().getModifiedValue());
        assertTrue(s.velocity.x > 0 && Math.abs(s.velocity.y) < s.velocity.x);
        // At 5% hull, after 5.1 s the engines work again and the ship has stopped turning.
        s.hitpoints = 0.05f * s.maxHitpoints;
        advance(e, 5.1f);
        assertFalse(s.engines.allDisabled());
        assertEquals(0f, s.getAngularVelocity());
    }

    @Test
    void collisionModifiersApplyByPriorityAndFallBackToTheDefault() {
        combat();
        Ship s = ship("stub_frigate", 0, 0, 0);
        // Modifiers are stored per ship under a string id with an integer priority, and the
        // highest priority sets the collision class.
        Moci_CollisionStateManager m = Moci_CollisionStateManager.getInstance();
        m.setCollisionModifier(s, "low", 100, CollisionClass.FIGHTER);
        m.setCollisionModifier(s, "high", 300, CollisionClass.NONE);
        assertEquals(CollisionClass.NONE, s.getCollisionClass());
        // Setting "low" again with the same values does not override the higher-priority "high"
        // entry.
        m.setCollisionModifier(s, "low", 100, CollisionClass.FIGHTER);
        assertEquals(CollisionClass.NONE, s.getCollisionClass());
        m.removeCollisionModifier(s, "high");
        assertEquals(CollisionClass.FIGHTER, s.getCollisionClass());
        // When no modifiers remain, the class returns to SHIP, the ship's own class before any
        // modifier.
        m.removeCollisionModifier(s, "low");
        assertEquals(CollisionClass.SHIP, s.getCollisionClass());
    }
}
