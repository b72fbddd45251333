/*
 * Checks mod weapon effects in a fresh combat engine. Each test spawns a ship carrying one weapon
 * and places a target at a fixed offset. It then starts fire through fireTime or forceFire,
 * advances time, and checks damage, flux, speed modifiers, spawned ships or projectiles, and
 * render calls. Hits records the total each damaging hit applies to a target, and shooter() makes
 * the firing ship the engine's player ship.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.listeners.ApplyDamageResultAPI;
import com.fs.starfarer.api.combat.listeners.DamageListener;
import com.fs.starfarer.combat.CombatEngine;
import com.fs.starfarer.combat.entities.Missile;
import com.fs.starfarer.combat.entities.Ship;
import data.scripts.weapons.render.Moci_SingularityRenderer;
import org.dark.shaders.distortion.DistortionShader;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static com.fs.starfarer.launcher.TestGame.advance;
import static com.fs.starfarer.launcher.TestGame.combat;
import static com.fs.starfarer.launcher.TestGame.ship;
import static com.fs.starfarer.launcher.TestGame.weapons;
import static org.junit.jupiter.api.Assertions.*;

/** Section F: beams, on-fire and on-hit effects and the gravity cannons, each joined to its scripts by its .wpn file. */
class BeamWeaponsTest {

    /** The hits a ship takes: what each did to armour and hull, or to shields. */
    static class Hits implements DamageListener {
        /**
         * One entry per damaging hit, in the order the hits arrive.
         */
        final List<Float> amounts = new ArrayList<>();

        public void reportDamageApplied(Object source, CombatEntityAPI target, ApplyDamageResultAPI result) {
            CombatEngine.Result r = (CombatEngine.Result) result;
            // Hits that applied nothing are skipped, so the list size counts only hits that did
            // damage.
            if (r.armor + r.hull + r.shields > 0) amounts.add(r.armor + r.hull + r.shields);
        }
    }

    static Ship shooter(CombatEngine e, String hull, String slot, String weapon, float x) {
        Ship s = ship(hull, 0, x, 0, weapons(slot, weapon));
        // Makes the shooter the engine's player ship.
        e.playerShip = s;
        return s;
    }

    @Test
    void axeSweepsThenLandsASmallerLumpOnItsReturnSwing() {
        // the player's mech, then an AI-driven one whose weapon aiming turns the arm toward a target straight ahead
        for (boolean ai : new boolean[]{false, true}) {
            CombatEngine e = combat();
            Ship s = ship("stub_mech", 0, 0, 0, weapons("ARM_L_SOURCE", "Moci_Axe_BeamEffect"));
            // In the player case the target sits at x -40. In the AI case it sits straight ahead
            // at x 0 and is set as the ship's target.
            Ship t = ship("stub_cruiser", 1, ai ? 0 : -40, 250);
            if (ai) s.setShipTarget(t); else e.playerShip = s;
            Hits h = new Hits();
            t.addListener(h);
            // A 0.1 s fire starts the attack. The first 0.8 s covers the sweep and the second 0.8
            // s the return swing.
            s.weapon("ARM_L_SOURCE").fireTime = 0.1f;
            advance(e, 0.8f);
            int sweepHits = h.amounts.size();
            float sweep = (float) h.amounts.stream().mapToDouble(f -> f).sum();
            advance(e, 0.8f);
            float back = (float) h.amounts.stream().mapToDouble(f -> f).sum() - sweep;
            // Afterwards the beam, if any, deals 0. The sweep needs at least one hit, and the
            // return swing's total must be above 0 but below the sweep's.
            assertEquals(0f, s.weapon("ARM_L_SOURCE").beam == null ? 0f : s.weapon("ARM_L_SOURCE").beam.getDamage().getDamage());
            assertTrue(sweepHits >= 1 && back > 0 && back < sweep, ai + " " + h.amounts);
        }
    }

    @Test
    void beamHardFluxMakesShieldFluxHard() {
        CombatEngine e = combat();
        Ship s = shooter(e, "stub_frigate", "EM", "Moci_BeamHardFlux", 0);
        Ship t = ship("stub_frigate", 1, 0, 300);
        t.shield.toggleOn();
        s.weapon("EM").fireTime = 0.5f;
        advance(e, 0.5f);
        // The beam's damage is flagged to force hard flux, so all the flux the shielded target
        // gains is hard.
        assertTrue(s.weapon("EM").beam.getDamage().isForceHardFlux());
        assertTrue(t.flux.getHardFlux() > 0 && t.flux.getHardFlux() == t.flux.getCurrFlux());
    }

    @Test
    void bladeHitsOncePerBurstSwingingItsArmAndAgainOnTheNext() {
        CombatEngine e = combat();
        Ship s = shooter(e, "stub_mech", "ARM_R_SOURCE", "Moci_Blade_BeamEffect", 0);
        Ship t = ship("stub_cruiser", 1, 40, 250);
        Hits h = new Hits();
        t.addListener(h);
        s.weapon("ARM_R_SOURCE").fireTime = 0.1f;
        advance(e, 1.2f);
        // Over 1.2 s of firing there is exactly one hit, and the arm angle must end more than 1
        // degree away from 90.
        assertEquals(1, h.amounts.size());
        assertNotEquals(90f, s.weapon("ARM_R_SOURCE").currAngle, 1f);
        // After a 2.3 s wait, a new 0.1 s fire lands a second hit.
        advance(e, 2.3f);
        s.weapon("ARM_R_SOURCE").fireTime = 0.1f;
        advance(e, 1.2f);
        assertEquals(2, h.amounts.size());
    }

    @Test
    void plainBladeDealsItsBurstOnceWithDistanceFalloff() {
        CombatEngine e = combat();
        Ship s = shooter(e, "stub_frigate", "EM", "Moci_Blade_BeamEffect_base", 0);
        Ship t = ship("stub_cruiser", 1, 0, 250);
        Hits h = new Hits();
        t.addListener(h);
        s.weapon("EM").fireTime = 0.1f;
        advance(e, 1.5f);
        // One hit below 400 on a target 250 away, which the test takes as distance falloff.
        assertEquals(1, h.amounts.size());
        assertTrue(h.amounts.get(0) < 400f, h.amounts.toString());
    }

    @Test
    void discardableLauncherSpeedsTheShipWhenDryAndThrowsADrone() {
        CombatEngine e = combat();
        Ship s = shooter(e, "stub_frigate", "MM", "Moci_DiscardableLauncher_Effect", 0);
        Ship d = ship("stub_frigate", 0, 3000, 0, weapons("MM", "Moci_DiscardableLauncher_drone"));
        // Both launchers are emptied. Within 0.1 s the shooter's weapon frame becomes 1, max speed
        // gets a percent mod of 10 under "discarded_launcher", and the engine gains exactly one
        // ship.
        s.weapon("MM").setAmmo(0);
        d.weapon("MM").setAmmo(0);
        int ships = e.ships.size();
        advance(e, 0.1f);
        assertEquals(1, s.weapon("MM").frame);
        assertEquals(10f, s.stats.getMaxSpeed().getPercentStatMod("discarded_launcher").value);
        assertEquals(ships + 1, e.ships.size());
        // Refilling the ammo sets the frame back to 0 and leaves max speed with no modifiers.
        s.weapon("MM").resetAmmo();
        advance(e, 0.1f);
        assertEquals(0, s.weapon("MM").frame);
        assertTrue(s.stats.getMaxSpeed().isUnmodified());
    }

    @Test
    void gravityBeamCannonLaysMinesThatGoOffScaledByTheirSize() {
        CombatEngine e = combat();
        Ship s = shooter(e, "stub_capital", "EL", "Moci_GravityBeamCannonEffect", 0);
        Ship t = ship("stub_cruiser", 1, 0, 900);
        s.weapon("EL").fireTime = 0.1f;
        Set<Missile> mines = new HashSet<>();
        // 180 steps of 1/60 s make three seconds. Mines are collected on every frame because they
        // leave the projectile list once they expire.
        for (int i = 0; i < 180; i++) {
            e.advance(1f / 60f);
            e.projectiles.stream().filter(p -> p.spec.id.equals("Moci_GravityWaveCannon_minelayer")).forEach(p -> mines.add((Missile) p));
        }
        assertTrue(e.draws.get("lens flares") > 0);
        assertFalse(mines.isEmpty());
        // Every mine must expire without a direct hit and deal between 320 and 480. More than one
        // distinct amount shows that the damage scales.
        assertTrue(mines.stream().allMatch(m -> m.expired && !m.didDamage && m.dealt() > 319.9f && m.dealt() < 480.1f));
        assertTrue(mines.stream().map(Missile::dealt).distinct().count() > 1);
        assertTrue(t.hitpoints < t.maxHitpoints);
    }

    @Test
    void gravityWaveCannonFlaresAndDistortsWhileCharging() {
        CombatEngine e = combat();
        Ship s = shooter(e, "stub_capital", "EL", "Moci_GravityWaveCannonEffect", 0);
        s.weapon("EL").fireTime = 0.1f;
        advance(e, 1.2f);
        // After 1.2 s there must be at least 180 lens-flare draws and at least one distortion.
        assertTrue(e.draws.get("lens flares") >= 3 * 60);
        assertFalse(DistortionShader.distortions().isEmpty());
    }

    @Test
    void gravityCannonShotIsTrackedAndGoesOffAsAMine() {
        CombatEngine e = combat();
        Ship s = shooter(e, "stub_cruiser", "EL", "Moci_GravityCannonEffect", 0);
        Ship near = ship("stub_frigate", 1, 0, 900);
        s.weapon("EL").forceFire = true;
        e.advance(1f / 60f);
        // After one frame the first projectile is the shot. It must be tracked by the renderer and
        // be an unprimed mine, and exactly one charge glow must be layered.
        Missile shot = (Missile) e.projectiles.get(0);
        assertTrue(Moci_SingularityRenderer.getOrCreate().isTracked(shot));
        assertTrue(shot.isMine() && !shot.minePrimed);
        assertEquals(1, e.layered.stream().filter(p -> p instanceof Moci_GravityCannonChargeGlow).count());
        advance(e, 1f);
        assertTrue(e.projectiles.contains(shot));
        // The shot still exists after 1 s and is gone by 3 s. The frigate 900 away must then have
        // combined hull and armour below its max hull plus 300.
        advance(e, 2f);
        assertFalse(e.projectiles.contains(shot));
        assertTrue(near.hitpoints + near.armor.getTotal() < near.maxHitpoints + 300f);
    }

    @Test
    void rx93BeamBlastsAtItsTipSpareTheTarget() {
        CombatEngine e = combat();
        Ship s = shooter(e, "stub_frigate", "EM", "Moci_RX_93_BeamEffect", 0);
        Ship target = ship("stub_cruiser", 1, 0, 500);
        Ship beside = ship("stub_frigate", 1, 90, 380);
        // The frigate beside the path, offset 90, must lose hull or armour, while each hit on the
        // aimed target stays under 50.
        float before = beside.hitpoints + beside.armor.getTotal();
        Hits h = new Hits();
        target.addListener(h);
        s.weapon("EM").fireTime = 1f;
        advance(e, 1f);
        assertTrue(beside.hitpoints + beside.armor.getTotal() < before);
        assertTrue(h.amounts.stream().allMatch(a -> a < 50f), h.amounts.toString());
    }

    @Test
    void warpBeamPullsALightTargetAndSlowsItsShooter() {
        CombatEngine e = combat();
        Ship s = shooter(e, "stub_cruiser", "EM", "Moci_WarpBeamEffect", 0);
        Ship t = ship("stub_frigate", 1, 0, 600);
        s.weapon("EM").fireTime = 0.5f;
        advance(e, 0.5f);
        // Negative y velocity means the target, placed at positive y, moves toward the shooter at
        // the origin. The shooter's max speed is multiplied by 0.9, and the modifier is gone 2.5 s
        // later.
        assertTrue(t.velocity.y < 0);
        assertEquals(0.9f, s.stats.getMaxSpeed().getMultMods().get("moci_warp_debuff").value);
        advance(e, 2.5f);
        assertNull(s.stats.getMaxSpeed().getMultMods().get("moci_warp_debuff"));
    }

    @Test
    void magicBeamReplacesTheShotWithAFakeBeam() {
        CombatEngine e = combat();
        Ship s = shooter(e, "stub_frigate", "EM", "Moci_Weapon_MagicBeam", 0);
        Ship t = ship("stub_cruiser", 1, 0, 200);
        Hits h = new Hits();
        t.addListener(h);
        s.weapon("EM").forceFire = true;
        e.advance(1f / 60f);
        // One frame after firing, no projectile from the shooter exists, yet the target has
        // already taken a hit above 1000.
        assertTrue(e.projectiles.stream().noneMatch(p -> p.getSource() == s));
        assertTrue(h.amounts.get(0) > 1000f);
    }

    @Test
    void vulcanSplashesOnShieldHitsOnly() {
        CombatEngine e = combat();
        Ship s = shooter(e, "stub_frigate", "BS", "Moci_heavry_vulcan", 0);
        Ship t = ship("stub_cruiser", 1, 0, 300);
        Ship fighter = ship("stub_fighter", 1, 20, 220);
        t.shield.toggleOn();
        s.weapon("BS").forceFire = true;
        advance(e, 0.5f);
        // With the cruiser's shield up, the nearby fighter loses hull or has armour below 12.
        assertTrue(fighter.hitpoints < fighter.maxHitpoints || fighter.armor.getTotal() < 12f);
        float fighterHull = fighter.hitpoints;
        t.shield.toggleOff();
        s.weapon("BS").forceFire = true;
        advance(e, 0.5f);
        // With the shield down, the fighter's hull does not change.
        assertEquals(fighterHull, fighter.hitpoints);
    }
}
