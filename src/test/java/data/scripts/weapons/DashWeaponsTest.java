/*
 * Tests for dash and melee weapons that move the firing ship itself, for the autofire AIs of those
 * weapons, and for a drone AI that guards a mothership. Each test builds a fresh combat engine
 * with combat(), places ships by hull id, owner side and x, y position, and equips them by slot
 * and weapon id. The engine is then stepped with advance(engine, seconds) or single 1/60 s frames.
 * Assertions read ship stats, collision class, positions, hitpoints and the engine's per-kind draw
 * counters. AI tests build an AI on a weapon, call advance and then read shouldFire.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.combat.CombatEngine;
import com.fs.starfarer.combat.entities.Projectile;
import com.fs.starfarer.combat.entities.Ship;
import com.fs.starfarer.combat.systems.Weapon;
import data.scripts.weapons.ai.Moci_Aestivalis_Weapon1AI;
import data.scripts.weapons.ai.Moci_Weapon1AI;
import data.scripts.weapons.ai.Moci_Weapon2AI;
import org.junit.jupiter.api.Test;
import org.lwjgl.util.vector.Vector2f;

import static com.fs.starfarer.launcher.TestGame.advance;
import static com.fs.starfarer.launcher.TestGame.combat;
import static com.fs.starfarer.launcher.TestGame.ship;
import static com.fs.starfarer.launcher.TestGame.weapons;
import static org.junit.jupiter.api.Assertions.*;

/** Section E2: dash and melee weapons, joined to their scripts through their .wpn files, and their autofire AIs. */
class DashWeaponsTest {

    @Test
    void phaseDashPassesThroughAndBlowsUpBehind() {
        // Ships sit on the y axis, so a dash toward the enemy at y 300 shows up as the shooter's y
        // passing the enemy's y.
        CombatEngine e = combat();
        Ship s = ship("stub_frigate", 0, 0, 0, weapons("EM", "Moci_Weapon1"));
        Ship enemy = ship("stub_frigate", 1, 0, 300);
        e.playerShip = s;
        s.weapon("EM").fireTime = 0.1f;
        // During the first 0.3 s the dash is expected to be under way: the ship has no collisions,
        // a flat max speed bonus of 600 and a vent rate of zero.
        advance(e, 0.3f);
        assertEquals(CollisionClass.NONE, s.getCollisionClass());
        assertEquals(600f, s.stats.getMaxSpeed().getFlatMod());
        assertEquals(0f, s.stats.getVentRateMult().getModifiedValue());
        // After another second the ship should be past the enemy with collisions back on and its
        // speed capped at 150.
        advance(e, 1f);
        assertTrue(s.location.y > enemy.location.y);
        assertEquals(CollisionClass.SHIP, s.getCollisionClass());
        // The 1e-3 margin absorbs float rounding in the velocity length.
        assertTrue(s.velocity.length() <= 150f + 1e-3f);
        // Exactly one explosion is counted, so the blast behind the target goes off only once.
        assertEquals(1, e.draws.get("explosions"));
        assertTrue(enemy.hitpoints < enemy.maxHitpoints);
    }

    @Test
    void weapon1AiWaitsForAnEmptyPartnerGun() {
        CombatEngine e = combat();
        // The partner ballistic gun in BS starts with ammo, so the AI has to hold fire until that
        // gun runs empty.
        Ship s = ship("stub_frigate", 0, 0, 0, weapons("EM", "Moci_Weapon1", "BS", "Moci_heavry_vulcan", "ES", "Moci_Weapon2"));
        ship("stub_frigate", 1, 0, 500);
        Moci_Weapon1AI ai = new Moci_Weapon1AI(s.weapon("EM"));
        ai.advance(1f / 60f);
        assertFalse(ai.shouldFire());
        s.weapon("BS").setAmmo(0);
        ai.advance(1f / 60f);
        assertTrue(ai.shouldFire());
        // Facing 180 turns the ship away from the enemy at (0, 500), and the AI holds fire again.
        s.facing = 180f;
        ai.advance(1f / 60f);
        assertFalse(ai.shouldFire());
        // A friendly ship at (-500, 0) lies along the 180 facing; with it there, fire stays held.
        ship("stub_frigate", 0, -500, 0);
        ai.advance(1f / 60f);
        assertFalse(ai.shouldFire());
    }

    @Test
    void weapon2ShotBecomesAChargeThenADashIntoTheEnemy() {
        CombatEngine e = combat();
        Ship s = ship("stub_frigate", 0, 0, 0, weapons("ES", "Moci_Weapon2"));
        Ship enemy = ship("stub_destroyer", 1, 0, 400);
        // Hull and armour are summed because the hit can land on either one.
        float before = enemy.hitpoints + enemy.armor.getTotal();
        e.playerShip = s;
        Weapon w = s.weapon("ES");
        w.forceFire = true;
        // After one frame no projectile exists, so the shot has turned into the charge state
        // instead of flying.
        e.advance(1f / 60f);
        assertTrue(e.getProjectiles().isEmpty());
        assertTrue(Moci_Weapon2Effect.getEffectScriptInstance(s).isCharging());
        // The charge should end by 0.6 s and leave a flat max speed bonus of 800 for the dash.
        advance(e, 0.6f);
        assertFalse(Moci_Weapon2Effect.getEffectScriptInstance(s).isCharging());
        assertEquals(800f, s.stats.getMaxSpeed().getFlatMod());
        // By 1.2 s the dash has hit the enemy and the speed bonus has been removed.
        advance(e, 0.6f);
        assertTrue(enemy.hitpoints + enemy.armor.getTotal() < before);
        assertTrue(s.stats.getMaxSpeed().isUnmodified());
    }

    @Test
    void weapon2AiTurnsTowardAnEnemyOffItsBow() {
        CombatEngine e = combat();
        Ship s = ship("stub_frigate", 0, 0, 0, weapons("ES", "Moci_Weapon2"));
        // The unit vector at 95 degrees, scaled by 400, puts the enemy 400 units away, 5 degrees
        // past straight up.
        Vector2f at = com.fs.starfarer.api.util.Misc.getUnitVectorAtDegreeAngle(95f);
        ship("stub_frigate", 1, at.x * 400f, at.y * 400f);
        Moci_Weapon2AI ai = new Moci_Weapon2AI(s.weapon("ES"));
        ai.advance(1f / 60f);
        assertTrue(ai.shouldFire());
        // Advancing the engines one frame shows whether the AI set a turn: a facing above 90 means
        // the ship turned toward 95.
        s.engines.advance(1f / 60f);
        assertTrue(s.facing > 90f);
    }

    @Test
    void pileBunkerDashesStakesTheTargetAndTheAnchorBlows() {
        CombatEngine e = combat();
        Ship s = ship("Moci_Gespenst", 0, 0, 0, weapons("WM1", "Moci_Weapon4"));
        Ship enemy = ship("stub_frigate", 1, 0, 350);
        e.playerShip = s;
        s.weapon("WM1").forceFire = true;
        advance(e, 0.2f);
        // The pile bunker fires no projectile; the ship itself dashes with fighter collision and a
        // flat speed bonus of 350.
        assertTrue(e.getProjectiles().isEmpty());
        assertEquals(CollisionClass.FIGHTER, s.getCollisionClass());
        assertEquals(350f, s.stats.getMaxSpeed().getFlatMod());
        float before = enemy.hitpoints + enemy.armor.getTotal();
        advance(e, 0.6f);
        assertEquals(CollisionClass.SHIP, s.getCollisionClass());
        // More than 1000 combined hull and armour lost within 0.6 s marks the stake hit.
        assertTrue(before - enemy.hitpoints - enemy.armor.getTotal() > 1000f);
        // getOrDefault gives 0 when no explosion has been drawn yet, so the later comparison still
        // works.
        int blasts = e.draws.getOrDefault("explosions", 0);
        // The anchor blast comes later; within a further 2.1 s the explosion count must rise above
        // this baseline.
        advance(e, 2.1f);
        assertTrue(e.draws.get("explosions") > blasts);
    }

    @Test
    void aestivalisRamMarksWhatItHitsAndBlastsItWhenDone() {
        CombatEngine e = combat();
        Ship s = ship("Moci_Aestivalis_AKITO", 0, 0, 0, weapons("ARM_L_SOURCE", "Moci_Aestivalis_Weapon1"));
        Ship enemy = ship("stub_destroyer", 1, 0, 250);
        e.playerShip = s;
        s.weapon("ARM_L_SOURCE").fireTime = 0.1f;
        advance(e, 0.3f);
        assertEquals(700f, s.stats.getMaxSpeed().getFlatMod());
        assertEquals(0f, s.stats.getVentRateMult().getModifiedValue());
        // A hull without a shield passes as well, because of the null check.
        assertTrue(s.shield == null || s.shield.isOn());
        advance(e, 1.5f);
        assertTrue(s.stats.getMaxSpeed().isUnmodified());
        assertTrue(e.draws.get("explosions") >= 1);
        assertTrue(enemy.hitpoints < enemy.maxHitpoints);
    }

    @Test
    void aiWeaponFiresWhenItsAutofireAiSaysSo() {
        CombatEngine e = combat();
        Ship s = ship("stub_frigate", 0, 0, 0, weapons("EM", "Moci_Aestivalis_Weapon1"));
        Weapon w = s.weapon("EM");
        // The autofire AI comes from the weapon's definition, so the weapon already holds this AI
        // type when it is equipped.
        assertInstanceOf(Moci_Aestivalis_Weapon1AI.class, w.autofireAI);
        Ship enemy = ship("stub_frigate", 1, 400, 0);
        // The friendly at (0, 500) is ahead; the enemy at (400, 0) is off to the side, so the AI
        // should not fire.
        ship("stub_frigate", 0, 0, 500);
        advance(e, 0.2f);
        assertFalse(w.isFiring());
        // Moving the enemy onto the bearing of the friendly is meant to trigger fire; two frames
        // are allowed before isFiring must turn true.
        enemy.location.set(0, 500);
        e.advance(1f / 60f);
        e.advance(1f / 60f);
        assertTrue(w.isFiring());
    }

    @Test
    void wingmanDroneCirclesItsMothershipAndInterceptsBigShots() {
        CombatEngine e = combat();
        Ship mother = ship("stub_cruiser", 0, 0, 0);
        Ship drone = ship("stub_frigate", 0, 300, 0);
        // The drone is given the wingman AI with the cruiser as its mothership, and then runs for
        // 3 s to settle into orbit.
        drone.setShipAI(new Moci_WingmanDroneAI(drone, mother));
        advance(e, 3f);
        float d = com.fs.starfarer.api.util.Misc.getDistance(drone.location, mother.location);
        // The orbit must stay outside the mother's collision radius and within 400 beyond it; the
        // message reports the measured distance.
        assertTrue(d > mother.collisionRadius && d < mother.collisionRadius + 400f, "distance " + d);
        Ship enemy = ship("stub_frigate", 1, 0, 1500, weapons("BL", "stub_ballistic_large"));
        Projectile shot = new Projectile(enemy.weapon("BL"), 500f, 300f, 3000f, false);
        // The shot starts at y 1500 and moves at -300 in y, straight down toward the mothership at
        // the origin.
        shot.velocity.set(0, -300);
        e.spawn(shot);
        // The AI re-evaluates right away, so it can react to the newly spawned shot.
        drone.getShipAI().forceCircumstanceEvaluation();
        advance(e, 6f);
        // Damage to the drone shows that it put itself in the shot's path.
        assertTrue(drone.hitpoints < drone.maxHitpoints);
    }
}
