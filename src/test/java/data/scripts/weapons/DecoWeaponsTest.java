/*
 * Checks decorative and animated weapon scripts mounted on the stub_mech_modules hull, each
 * attached to a slot through the weapons map passed to mech. Tests move the engine either with
 * advance for whole stretches or with step for exact 60 fps frames. They then read the engine
 * weapon's public frame, angle, sprite colour and held-frame fields. Module helpers let a test
 * destroy a named station module and watch the decoration react. Engine draw counters and the
 * sound player's played map show effects that leave no other state.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipCommand;
import com.fs.starfarer.combat.CombatEngine;
import com.fs.starfarer.combat.entities.Ship;
import com.fs.starfarer.combat.systems.Weapon;
import data.shipsystems.scripts.Moci_Lidararray;
import org.dark.shaders.light.LightShader;
import org.junit.jupiter.api.Test;

import java.awt.Color;

import static com.fs.starfarer.launcher.TestGame.advance;
import static com.fs.starfarer.launcher.TestGame.combat;
import static com.fs.starfarer.launcher.TestGame.ship;
import static com.fs.starfarer.launcher.TestGame.weapons;
import static org.junit.jupiter.api.Assertions.*;

/** Section E1: decorative and animated weapons on the stand-in's stub_mech hull, each joined to its script by its .wpn file. */
class DecoWeaponsTest {

    /** A player-flown stub_mech with its four modules and the weapons given. */
    static Ship mech(CombatEngine e, String... slotWeapon) {
        Ship s = ship("stub_mech_modules", 0, 0, 0, weapons(slotWeapon));
        // Makes this the player ship, so scripts that act only for the player's ship act here.
        e.playerShip = s;
        return s;
    }

    /**
     * Finds a module by its station slot id, throwing with the slot name when none matches.
     */
    static Ship module(Ship s, String slot) {
        for (ShipAPI m : s.modules) if (m.getStationSlot().getId().equals(slot)) return (Ship) m;
        throw new IllegalArgumentException(slot);
    }

    /**
     * Computes the visible alpha as colour alpha times alphaMult, rounded. For example, 255 × 0.5
     * = 127.5 rounds to 128, which is why the blinker checks allow a delta of 1 around 127.
     */
    static int alpha(Weapon w) {
        return Math.round(w.sprite.color.getAlpha() * w.sprite.alphaMult);
    }

    /**
     * Fixed 1/60 s frames, for checks that depend on an exact frame count.
     */
    static void step(CombatEngine e, int frames) {
        for (int i = 0; i < frames; i++) e.advance(1f / 60f);
    }

    @Test
    void advancedGunFlaresWhileChargingAndLeavesRiftMines() {
        CombatEngine e = combat();
        Ship s = mech(e, "MAINGUN_1", "Moci_AdvancedWeaponEffect");
        // 1.1 s of fire time keeps the gun charging through the half second below.
        s.weapon("MAINGUN_1").fireTime = 1.1f;
        advance(e, 0.5f);
        // Half a second is 30 frames; requiring 3 × 29 lens flare draws means three flares a
        // frame, with one frame of slack.
        assertTrue(e.draws.get("lens flares") >= 3 * 29);
        advance(e, 2f);
        // The ui_discovered_entity sound must have played at least once during the next two
        // seconds.
        assertTrue(((com.fs.starfarer.sound.SoundPlayer) com.fs.starfarer.api.Global.getSoundPlayer()).played.getOrDefault("ui_discovered_entity", 0) > 0);
    }

    @Test
    void backpackGunFramesFollowChargeAndSpendPseudoAmmo() {
        CombatEngine e = combat();
        Ship s = mech(e, "GUN_1", "Moci_BackpackGun");
        Weapon w = s.weapon("GUN_1");
        step(e, 1);
        // When idle, the gun rests on frame 3 after a single frame.
        assertEquals(3, w.frame);
        w.fireTime = 2f;
        advance(e, 1f);
        assertEquals(0, w.frame);
        int ammo = w.ammo;
        advance(e, 1f);
        // One more second of fire spends four pseudo-ammo, plus or minus one.
        assertEquals(4, ammo - w.ammo, 1);
        assertTrue(e.draws.get("smoke") > 0);
    }

    @Test
    void blinkerShowsTheLidarBuffThatIsLeft() {
        CombatEngine e = combat();
        Ship s = mech(e, "DECO_1", "Moci_BlinkerEffect");
        s.setCustomData("LIDAR_BUFF_DURATION", 7.5f);
        step(e, 1);
        // 7.5 s of lidar buff left shows the blinker at half alpha (127 ± 1) on frame 1. Removing
        // the key blanks it within a frame.
        assertEquals(127, alpha(s.weapon("DECO_1")), 1);
        assertEquals(1, s.weapon("DECO_1").frame);
        s.removeCustomData("LIDAR_BUFF_DURATION");
        step(e, 1);
        assertEquals(0, alpha(s.weapon("DECO_1")));
        assertEquals(0, s.weapon("DECO_1").frame);
    }

    @Test
    void remnantsBlinkerCyclesAndStopsWhileVenting() {
        CombatEngine e = combat();
        Ship s = mech(e, "DECO_1", "Moci_BlinkerEffect_Remnants");
        advance(e, 2.5f);
        assertNotEquals(0, s.weapon("DECO_1").frame);
        // A full vent must stop the cycling blinker within two frames.
        s.flux.increaseFlux(1000f, false);
        s.flux.ventFlux();
        step(e, 2);
        assertEquals(0, s.weapon("DECO_1").frame);
    }

    @Test
    void bodyDecoRefillsItsGunsUntilTheArmourModuleDies() {
        CombatEngine e = combat();
        Ship s = mech(e, "BODY", "Moci_BodyDecoWeaponEffect", "WS0001", "stub_missile_small", "WS0002", "stub_missile_small");
        s.weapon("WS0001").setAmmo(0);
        // After 12.6 s the emptied WS0001 is back to full ammo while the armour module lives.
        advance(e, 12.6f);
        assertEquals(s.weapon("WS0001").getMaxAmmo(), s.weapon("WS0001").getAmmo());
        assertEquals(0, s.weapon("BODY").frame);
        // Once BODY_ARMOR_HWS dies, the body shows frame 1. WS0002 is held from firing and taken
        // out of every weapon group.
        e.destroy(module(s, "BODY_ARMOR_HWS"));
        step(e, 3);
        assertEquals(1, s.weapon("BODY").frame);
        assertTrue(s.weapon("WS0002").heldFrames > 0);
        assertNull(s.getWeaponGroupFor(s.weapon("WS0002")));
    }

    @Test
    void decoLaserRegistersAndSweepsWithTheLidar() {
        CombatEngine e = combat();
        Ship s = mech(e, "DECO_1", "Moci_DecoLaserFacingController");
        step(e, 1);
        // The lidar array keeps its deco controllers in a map keyed by a string; this is the entry
        // for DECO_1.
        Moci_DecoLaserFacingController laser = Moci_Lidararray.getDecoWeapons(s).get("0.0_-30.0").get(0);
        // A run with level 0.5 and angle 30 turns the laser to 30 and fires it once. Counting both
        // forcedFires and forceFire accepts either way the engine records that fire.
        laser.run(0.5f, 0f, 30f);
        assertEquals(30f, s.weapon("DECO_1").currAngle, 1e-3);
        assertEquals(1, s.weapon("DECO_1").forcedFires + (s.weapon("DECO_1").forceFire ? 1 : 0));
        // A zero-level run leaves the laser held on the next frame.
        laser.run(0f, 0f, 30f);
        step(e, 1);
        assertTrue(s.weapon("DECO_1").heldFrames > 0);
    }

    @Test
    void dualModeRifleTransformsFiresRocketsAndReloads() {
        CombatEngine e = combat();
        Ship s = mech(e, "GUN_1", "Moci_DualModeCombineWeaponEffect");
        Weapon w = s.weapon("GUN_1");
        w.setAmmo(0);
        // Empty ammo makes the rifle transform, reaching frame 6 by 0.8 s.
        advance(e, 0.8f);
        assertEquals(6, w.frame);
        advance(e, 1f);
        // About three hammer_fire rockets go off in the next second; after 5 more seconds the ammo
        // is back to max.
        assertEquals(3, ((com.fs.starfarer.sound.SoundPlayer) com.fs.starfarer.api.Global.getSoundPlayer()).played.get("hammer_fire"), 1);
        advance(e, 5f);
        assertEquals(w.getMaxAmmo(), w.getAmmo());
    }

    @Test
    void heatSinkHeatsUpWithEachMainGunShotAndCools() {
        CombatEngine e = combat();
        Ship s = mech(e, "DECO_1", "Moci_HeatSinkEffect", "MAIN_L", "Moci_MagicAnimationGun");
        step(e, 2);
        // Each drop in MAIN_L's ammo between frames counts as a main gun shot for the heat sink.
        s.weapon("MAIN_L").setAmmo(19);
        step(e, 1);
        s.weapon("MAIN_L").setAmmo(18);
        step(e, 1);
        assertEquals(1, s.weapon("DECO_1").frame);
        // The heat frame returns to 0 once about 6.2 s of cooling have passed.
        advance(e, 6.2f);
        assertEquals(0, s.weapon("DECO_1").frame);
    }

    @Test
    void hiryuPodFramesFollowChargeThenPlayOut() {
        CombatEngine e = combat();
        Ship s = mech(e, "MISSILE_1", "Moci_Hiryu_missileAnimEffect");
        Weapon w = s.weapon("MISSILE_1");
        w.fireTime = 0.5f;
        advance(e, 0.5f);
        // Halfway through a charge the pod is near frame 5; a longer charge reaches frame 12 or
        // later, and 2 s after firing it is back at 0.
        assertEquals(5, w.frame, 1);
        w.fireTime = 1f;
        advance(e, 0.6f);
        assertTrue(w.frame >= 12, "frame " + w.frame);
        advance(e, 2f);
        assertEquals(0, w.frame);
    }

    @Test
    void mainGunSlidesBackWithChargeBySide() {
        CombatEngine e = combat();
        Ship s = mech(e, "MAIN_L", "Moci_MagicAnimationGun", "GUN_1", "Moci_MagicAnimationGun");
        float left = s.weapon("MAIN_L").sprite.centerX, other = s.weapon("GUN_1").sprite.centerX;
        s.weapon("MAIN_L").fireTime = 3f;
        s.weapon("GUN_1").fireTime = 3f;
        advance(e, 2.5f);
        // Only the main gun slot slides back: MAIN_L moves 15 px in x while GUN_1, with the same
        // script and charge, stays put.
        assertEquals(left + 15f, s.weapon("MAIN_L").sprite.centerX, 1f);
        assertEquals(other, s.weapon("GUN_1").sprite.centerX, 1e-3);
        assertTrue(s.weapon("MAIN_L").ammo < s.weapon("MAIN_L").getMaxAmmo());
    }

    @Test
    void chargeBlinkerLightsUpAndDimsTheHullWithMainCharge() {
        CombatEngine e = combat();
        Ship s = mech(e, "DECO_2", "Moci_MainWeaponChargeBlinker", "MAIN_L", "Moci_MagicAnimationGun", "GUN_1", "stub_energy_medium");
        step(e, 1);
        // At rest the blinker is invisible, the hull sprite is white and one light is registered.
        assertEquals(0, alpha(s.weapon("DECO_2")));
        assertEquals(Color.WHITE, s.sprite.color);
        assertEquals(1, LightShader.lights().size());
        s.weapon("MAIN_L").fireTime = 3f;
        advance(e, 2f);
        // At full charge the blinker is fully opaque. The hull red channel falls to 127 (about
        // half of 255), and GUN_1's falls to 102 (40% of 255).
        assertEquals(255, alpha(s.weapon("DECO_2")), 2);
        assertEquals(127, s.sprite.color.getRed(), 2);
        assertEquals(102, s.weapon("GUN_1").sprite.color.getRed(), 2);
    }

    /** A ship target at the bearing given, relative to the ship's facing (90). */
    static Ship targetAt(Ship s, float relative) {
        // Places the target 1500 units away on bearing 90 + relative. For relative 30 the bearing
        // is 120°, about (−750, 1299) from the ship.
        org.lwjgl.util.vector.Vector2f at = com.fs.starfarer.api.util.Misc.getUnitVectorAtDegreeAngle(90f + relative);
        Ship t = ship("stub_frigate", 1, s.location.x + at.x * 1500f, s.location.y + at.y * 1500f);
        s.setShipTarget(t);
        return t;
    }

    @Test
    void headDecoTurnsPartWayToTheTargetAndPicksAFrame() {
        CombatEngine e = combat();
        Ship s = mech(e, "HEAD", "Moci_MechLightingHeadDecoWeaponEfect");
        targetAt(s, 30f);
        advance(e, 1f);
        assertEquals(1, s.weapon("HEAD").frame);
        // The head turns only part way: 3° toward a target 30° off, landing on 93, and frame 1
        // shows a target is held.
        assertEquals(93f, s.weapon("HEAD").currAngle, 0.5f);
        s.setShipTarget(null);
        advance(e, 1f);
        assertEquals(0, s.weapon("HEAD").frame);
        // With no target the head returns to 90 and frame 0.
        assertEquals(90f, s.weapon("HEAD").currAngle, 0.5f);
    }

    @Test
    void jadeHeadDrivesTheHeadLight() {
        CombatEngine e = combat();
        Ship s = mech(e, "HEAD", "Moci_MechLightingHeadDeco_JADEWeaponEffect", "HEAD_LIGHT", "Moci_HSITunnelDecoController");
        Ship t = targetAt(s, 30f);
        advance(e, 0.5f);
        assertEquals(1, s.weapon("HEAD_LIGHT").frame);
        // The head light copies the head's angle exactly.
        assertEquals(s.weapon("HEAD").currAngle, s.weapon("HEAD_LIGHT").currAngle, 1e-3);
        // (750, 1300) from the ship is bearing 60°, 30° to the other side of the facing, which
        // moves the light to frame 4.
        t.location.set(s.location.x + 750f, s.location.y + 1300f);
        step(e, 2);
        assertEquals(4, s.weapon("HEAD_LIGHT").frame);
    }

    @Test
    void msHeadUsesWiderBands() {
        CombatEngine e = combat();
        Ship s = mech(e, "HEAD", "Moci_MechLightingHeadDeco_MSWeaponEffect", "HEAD_LIGHT", "Moci_HSITunnelDecoController");
        Ship t = targetAt(s, 0f);
        step(e, 2);
        // A target dead ahead gives frame 3.
        assertEquals(3, s.weapon("HEAD_LIGHT").frame);
        org.lwjgl.util.vector.Vector2f at = com.fs.starfarer.api.util.Misc.getUnitVectorAtDegreeAngle(40f);
        // Bearing 40° from the origin, where the mech stands, is 50° off its facing, which gives
        // frame 5.
        t.location.set(at.x * 1500f, at.y * 1500f);
        step(e, 2);
        assertEquals(5, s.weapon("HEAD_LIGHT").frame);
    }

    @Test
    void armDecoWithShieldControlHidesAndHoldsItsGunWhenTheShieldDies() {
        CombatEngine e = combat();
        Ship s = mech(e, "ARM_L", "Moci_MechProjDecoWeaponWithShieldControl_Effect", "ARM_L_SOURCE", "stub_energy_medium");
        s.weapon("ARM_L_SOURCE").currAngle = 120f;
        step(e, 2);
        // The deco arm follows ARM_L_SOURCE's angle, and the gun is not held while SHIELD_L lives.
        assertEquals(s.weapon("ARM_L_SOURCE").currAngle, s.weapon("ARM_L").currAngle, 1e-3);
        assertEquals(0, s.weapon("ARM_L_SOURCE").heldFrames);
        e.destroy(module(s, "SHIELD_L"));
        step(e, 3);
        // Losing SHIELD_L hides the source gun (alpha 0) and holds its fire.
        assertEquals(0, alpha(s.weapon("ARM_L_SOURCE")));
        assertTrue(s.weapon("ARM_L_SOURCE").heldFrames > 0);
    }

    @Test
    void armDecoShowsTheGunTypeAndItsShield() {
        CombatEngine e = combat();
        Ship s = mech(e, "ARM_R", "Moci_MechProjDecoWeaponWithShield_Effect", "ARM_R_SOURCE", "stub_energy_medium",
                "ARM_R_TYPE", "Moci_HSITunnelDecoController");
        step(e, 2);
        // An energy gun in ARM_R_SOURCE shows type frame 2, and the source sprite is made fully
        // transparent.
        assertEquals(2, s.weapon("ARM_R_TYPE").frame);
        assertEquals(new Color(0, 0, 0, 0), s.weapon("ARM_R_SOURCE").sprite.color);
        // ARM_R shows frame 1 while SHIELD_R lives and frame 0 after it dies.
        assertEquals(1, s.weapon("ARM_R").frame);
        e.destroy(module(s, "SHIELD_R"));
        step(e, 2);
        assertEquals(0, s.weapon("ARM_R").frame);
    }

    @Test
    void msShoulderWingsTiltWithThrust() {
        CombatEngine e = combat();
        Ship s = mech(e, "WING_L", "Moci_MechShoulderDecoWeaponEffect_MS", "WING_R", "Moci_MechShoulderDecoWeaponEffect_MS");
        // 180 frames (3 s) of forward thrust tilt the wings 27° outward to either side.
        for (int i = 0; i < 180; i++) {
            s.giveCommand(ShipCommand.ACCELERATE, null, 0);
            e.advance(1f / 60f);
        }
        assertEquals(s.facing + 27f, s.weapon("WING_L").currAngle, 0.5f);
        assertEquals(s.facing - 27f, s.weapon("WING_R").currAngle, 0.5f);
        // 400 frames of reverse thrust swing the left wing to the opposite 27° tilt.
        for (int i = 0; i < 400; i++) {
            s.giveCommand(ShipCommand.ACCELERATE_BACKWARDS, null, 0);
            e.advance(1f / 60f);
        }
        assertEquals(s.facing - 27f, s.weapon("WING_L").currAngle, 0.5f);
    }

    @Test
    void zakuShoulderShowsItsShieldModule() {
        CombatEngine e = combat();
        Ship s = mech(e, "SHOULDER_L", "Moci_MechShoulderDecoWeaponEffect_Zaku");
        step(e, 2);
        // Frame 1 shows while SHIELD_LS lives; destroying it drops the frame to 0.
        assertEquals(1, s.weapon("SHOULDER_L").frame);
        e.destroy(module(s, "SHIELD_LS"));
        step(e, 2);
        assertEquals(0, s.weapon("SHOULDER_L").frame);
    }

    @Test
    void ledStaysLitWhileTheMainGunChargesAndBlinksOtherwise() {
        CombatEngine e = combat();
        Ship s = mech(e, "LIGHT_1", "Moci_PendingBill_LED", "MAINGUN_1", "Moci_AdvancedWeaponEffect");
        s.weapon("MAINGUN_1").fireTime = 0.9f;
        advance(e, 0.8f);
        // While MAINGUN_1 charges, the LED stays fully lit on frame 4.
        assertEquals(255, alpha(s.weapon("LIGHT_1")));
        assertEquals(4, s.weapon("LIGHT_1").frame);
        advance(e, 5f);
        int low = 255, high = 0;
        // Over 300 frames (5 s) after the charge, the LED must dip below 30 alpha and rise above
        // 225.
        for (int i = 0; i < 300; i++) {
            e.advance(1f / 60f);
            low = Math.min(low, alpha(s.weapon("LIGHT_1")));
            high = Math.max(high, alpha(s.weapon("LIGHT_1")));
        }
        assertTrue(low < 30 && high > 225, low + " " + high);
    }

    @Test
    void mainGunAnimationFollowsItsChargeThenPlaysDown() {
        CombatEngine e = combat();
        Ship s = mech(e, "LIGHT_2", "Moci_PendingBill_MainGun_AnimeEffect", "MAINGUN_1", "Moci_SimpleAnimationGun");
        s.weapon("MAINGUN_1").fireTime = 0.25f;
        advance(e, 0.25f);
        // The light's frame tracks the main gun's charge: about 3 at 0.25 s and 7 to 10 at 0.6 s,
        // then 0 after 3 s.
        assertEquals(3, s.weapon("LIGHT_2").frame, 1);
        s.weapon("MAINGUN_1").fireTime = 0.6f;
        advance(e, 0.6f);
        assertTrue(s.weapon("LIGHT_2").frame >= 7 && s.weapon("LIGHT_2").frame <= 10);
        advance(e, 3f);
        assertEquals(0, s.weapon("LIGHT_2").frame);
    }

    @Test
    void missilePodFramesFollowChargeThenPlayOut() {
        CombatEngine e = combat();
        Ship s = mech(e, "MISSILE_1", "Moci_PendingBill_missileAnimeEffect");
        Weapon w = s.weapon("MISSILE_1");
        w.fireTime = 1.1f;
        // A sorted set records every frame seen over 150 frames (2.5 s), so the failure message
        // lists them in order.
        java.util.Set<Integer> seen = new java.util.TreeSet<>();
        for (int i = 0; i < 150; i++) {
            e.advance(1f / 60f);
            seen.add(w.frame);
        }
        // The pod must pass through frames 5 to 8 and end back at 0.
        assertTrue(seen.containsAll(java.util.Arrays.asList(5, 6, 7, 8)), seen.toString());
        assertEquals(0, w.frame);
    }

    @Test
    void simpleGunRecoilsAlongItsSlotAndFlashesAtTheBarrel() {
        CombatEngine e = combat();
        Ship s = mech(e, "GUN_1", "Moci_SimpleAnimationGun");
        float y = s.weapon("GUN_1").sprite.centerY;
        s.weapon("GUN_1").fireTime = 3f;
        advance(e, 2f);
        // Recoil moves the sprite 15 px back along the slot's y axis, and the muzzle flash shows
        // up as particle draws.
        assertEquals(y - 15f, s.weapon("GUN_1").sprite.centerY, 1f);
        assertTrue(e.draws.get("particles") > 0);
    }

    @Test
    void capeLagsBehindTheShipsTurnAndAnimatesWithThrust() {
        CombatEngine e = combat();
        Ship s = mech(e, "SMOKE_1", "Moci_WeaponAnimationWithLag");
        step(e, 2);
        // Jumping the facing from 90 to 120 leaves the cape near 100 after 0.5 s, lagging 20°
        // behind.
        s.facing = 120f;
        advance(e, 0.5f);
        assertEquals(100f, s.weapon("SMOKE_1").currAngle, 3f);
        for (int i = 0; i < 30; i++) {
            s.giveCommand(ShipCommand.ACCELERATE, null, 0);
            e.advance(1f / 60f);
        }
        // Half a second of forward thrust moves the cape off frame 0.
        assertTrue(s.weapon("SMOKE_1").frame > 0);
        // The facing is set 130° behind the cape's angle. After 0.15 s the cape sits at turned +
        // 87, so it has followed 43° of that turn.
        float turned = s.weapon("SMOKE_1").currAngle - 130f;
        s.facing = turned;
        advance(e, 0.15f);
        assertEquals(turned + 87f, s.weapon("SMOKE_1").currAngle, 3f);
    }
}
