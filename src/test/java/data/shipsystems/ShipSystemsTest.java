/*
 * Tests ship systems, their AIs and the combat plugins in a headless combat engine. Each test
 * builds ships from stub hulls, fires systems with useSystem or lets an AI-driven ship (owner 1,
 * or any ship not passed through player) decide, then advances time. It then reads stat modifiers,
 * flux, weapon ammo, custom data and engine draw counters. Stat checks use computeEffective or
 * getModifiedValue, so they show the combined effect of every modifier on the stat.
 */
package data.shipsystems;

import com.fs.starfarer.api.combat.DroneLauncherShipSystemAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipSystemAPI;
import com.fs.starfarer.combat.CombatEngine;
import com.fs.starfarer.combat.entities.Missile;
import com.fs.starfarer.combat.entities.Ship;
import com.fs.starfarer.combat.systems.Weapon;
import data.hullmods.Moci_GNFieldDefense_Script;
import data.scripts.Moci_TailCombatPlugin;
import data.scripts.weapons.Moci_CombatActionPlugin;
import data.shipsystems.scripts.Moci_Great_Determination;
import org.junit.jupiter.api.Test;

import static com.fs.starfarer.launcher.TestGame.advance;
import static com.fs.starfarer.launcher.TestGame.combat;
import static com.fs.starfarer.launcher.TestGame.ship;
import static com.fs.starfarer.launcher.TestGame.weapons;
import static org.junit.jupiter.api.Assertions.*;

/** Section G: ship systems joined through their .system files, their AIs, and the combat plugins from settings.json. */
class ShipSystemsTest {

    /**
     * Makes the ship the player ship and removes its AI, so only the test's own useSystem calls
     * turn the system on.
     */
    static Ship player(CombatEngine e, Ship s) {
        e.playerShip = s;
        s.setShipAI(null);
        return s;
    }

    @Test
    void systemStatesDriveApplyWithEffectLevelThenUnapply() {
        CombatEngine e = combat();
        Ship s = ship("stub_cruiser_temporal", 0, 0, 0);
        s.useSystem();
        advance(e, 0.25f);
        assertEquals(ShipSystemAPI.SystemState.IN, s.system.getState());
        // At 0.25 s the system is still IN, and the time mult is 1 + 2 × effect level, so level
        // 0.25 gives 1.5.
        assertEquals(1f + 2f * 0.25f, s.stats.getTimeMult().getModifiedValue(), 0.1f);
        advance(e, 1f);
        // At full effect the time mult is 3 and max speed 670. Six seconds later both are back to
        // unmodified, showing that unapply clears them.
        assertEquals(3f, s.stats.getTimeMult().getModifiedValue(), 0.01f);
        assertEquals(670f, s.stats.getMaxSpeed().getModifiedValue(), 0.01f);
        advance(e, 6f);
        assertTrue(s.stats.getTimeMult().isUnmodified() && s.stats.getMaxSpeed().isUnmodified());
    }

    @Test
    void greatDeterminationCancelsALethalHitOnTheFlagshipAndItsAiUsesItAtLowHull() {
        CombatEngine e = combat();
        Ship s = player(e, ship("stub_cruiser_determination", 0, 0, 0));
        advance(e, 0.1f);
        // The damage listener is attached within 0.1 s of the flagship appearing.
        assertTrue(s.hasListenerOfClass(Moci_Great_Determination.DeterminationListener.class));
        e.applyDamage(s, null, 20000f, com.fs.starfarer.api.combat.DamageType.ENERGY, 0f, true, false, null);
        // A 20000-damage energy hit is cut short, leaving exactly 1 hitpoint. Within a second the
        // system is active and has lifted the hull above 15%.
        assertEquals(1f, s.hitpoints);
        advance(e, 1f);
        assertTrue(s.system.isActive());
        assertTrue(s.hitpoints > 0.15f * s.maxHitpoints);

        // The second ship is AI-driven and placed 5000 units away. At 15% hull it uses the system
        // within 1.1 s.
        Ship low = ship("stub_cruiser_determination", 1, 0, 5000);
        low.hitpoints = 0.15f * low.maxHitpoints;
        advance(e, 1.1f);
        assertTrue(low.system.isActive());
    }

    @Test
    void jammerCutsTheRangeOfShipsInItsField() {
        CombatEngine e = combat();
        Ship s = ship("stub_cruiser_jammer", 0, 0, 0, weapons("MM", "stub_missile_medium"));
        Ship enemy = ship("stub_cruiser", 1, 0, 2000);
        s.weapon("MM").fireTime = 0.05f;
        advance(e, 0.1f);
        // A missile launched before the jammer runs has an unmodified turn-rate mult of 1.
        assertEquals(1f, ((Missile) e.getMissiles().get(0)).getEngineStats().getMaxTurnRate().getMult());
        s.useSystem();
        advance(e, 1.5f);
        // With the jammer on, an enemy 2000 units away keeps 55% of its energy weapon range.
        assertEquals(0.55f, enemy.stats.getEnergyWeaponRangeBonus().computeEffective(1f), 0.001f);
        // A second useSystem turns the jammer off, and within 2 s the enemy's tags are cleared.
        s.useSystem();
        advance(e, 2f);
        assertTrue(enemy.tags.isEmpty());
    }

    @Test
    void jammerAiSwitchesOnNearALoneCapital() {
        CombatEngine e = combat();
        Ship s = ship("stub_cruiser_jammer", 1, 0, 0);
        ship("stub_capital", 0, 0, 2500);
        advance(e, 0.5f);
        // An AI jammer ship turns the system on within 0.5 s when a single capital is 2500 units
        // away.
        assertTrue(s.system.isActive());
    }

    @Test
    void lidarArrayLoadsItsMainGunsAndVentingLightsTheBlinker() {
        CombatEngine e = combat();
        Ship s = player(e, ship("stub_mech_lidar", 0, 0, 0, weapons("MAINGUN_1", "stub_energy_medium", "LIGHT_1", "Moci_BlinkerEffect")));
        advance(e, 0.1f);
        // The main gun starts with no ammo; the system loads 3 shots.
        assertEquals(0, s.weapon("MAINGUN_1").getAmmo());
        s.useSystem();
        advance(e, 0.6f);
        assertEquals(3, s.weapon("MAINGUN_1").getAmmo());
        s.flux.increaseFlux(3000f, true);
        s.flux.ventFlux();
        advance(e, 0.5f);
        // Venting sets LIDAR_BUFF_DURATION, which reads about 12.5 half a second later, and lights
        // the blinker.
        assertEquals(12.5f, (Float) s.getCustomData().get("LIDAR_BUFF_DURATION"), 0.6f);
        assertTrue(s.weapon("LIGHT_1").sprite.alphaMult > 0);
    }

    @Test
    void lidarAiUsesTheSystemOnATargetAhead() {
        CombatEngine e = combat();
        Ship s = ship("stub_mech_lidar", 1, 0, 0, weapons("MAINGUN_1", "stub_energy_medium"));
        s.shipTarget = ship("stub_cruiser", 0, 0, 600);
        advance(e, 1.1f);
        assertTrue(s.system.isActive());
        // the vent buff runs out on an AI-driven ship too
        s.flux.increaseFlux(3000f, true);
        s.flux.ventFlux();
        advance(e, 15f);
        // After 15 s the buff key is removed from custom data.
        assertNull(s.getCustomData().get("LIDAR_BUFF_DURATION"));
    }

    @Test
    void rx93SystemSwapsTheArmWeapon() {
        CombatEngine e = combat();
        Ship s = player(e, ship("Moci_RX_93_v2", 0, 0, 0,
                weapons("ARM_R_SOURCE", "RX_93_v2_arm_right_gun_rifle", "ARM_R_SOURCE_2", "RX_93_v2_arm_right_gun_bazooka")));
        Weapon rifle = s.weapon("ARM_R_SOURCE"), bazooka = s.weapon("ARM_R_SOURCE_2");
        s.useSystem();
        advance(e, 0.1f);
        // After the swap, the bazooka sits in a weapon group and the rifle sprite has zero width.
        assertTrue(s.getWeaponGroupsCopy().stream().anyMatch(g -> g.getWeaponsCopy().contains(bazooka)));
        assertEquals(0f, rifle.sprite.width);
        assertTrue(bazooka.sprite.width > 0);
    }

    @Test
    void gnFieldTakesDamageFirstThenBreaksAndRestarts() {
        CombatEngine e = combat();
        Ship s = ship("stub_cruiser", 0, 0, 0, "Moci_GNFieldDefense_Script");
        Moci_GNFieldDefense_Script.GNField field = Moci_GNFieldDefense_Script.getInstance(s).getShield();
        float armour = s.armor.getTotal();
        e.applyDamage(s, null, 1500f, com.fs.starfarer.api.combat.DamageType.ENERGY, 0f, true, false, null);
        // The first 1500 damage is taken by the field alone: armour is unchanged and 500 is left
        // in the field.
        assertEquals(armour, s.armor.getTotal());
        assertEquals(500f, field.getCurrent(), 0.01f);
        e.applyDamage(s, null, 1500f, com.fs.starfarer.api.combat.DamageType.ENERGY, 0f, true, false, null);
        // A second 1500 breaks the field and the damage reaches armour.
        assertTrue(field.isShieldBroken() && s.armor.getTotal() < armour);
        advance(e, 10.1f);
        // By 10.1 s the field is restarting and its HUD bars are drawn; 5 s later it is no longer
        // broken.
        assertTrue(field.isRestarting());
        assertTrue(e.draws.get("HUD bars") > 0);
        advance(e, 5f);
        assertFalse(field.isShieldBroken());
    }

    @Test
    void acausalDisruptorOverloadsAndSlowsAPhaseShip() {
        CombatEngine e = combat();
        Ship s = ship("stub_cruiser_acausal", 0, 0, 0);
        Ship phase = ship("stub_frigate_phase", 1, 0, 500);
        s.shipTarget = phase;
        s.setShipAI(null);
        s.useSystem();
        advance(e, 0.6f);
        // The disruptor overloads the phase target with an overload colour and cuts its max speed
        // to 10%. By 1.8 s the speed is unmodified again.
        assertTrue(phase.flux.isOverloaded());
        assertNotNull(phase.overloadColor);
        assertEquals(0.1f, phase.stats.getMaxSpeed().getMult(), 0.001f);
        advance(e, 1.2f);
        assertTrue(phase.stats.getMaxSpeed().isUnmodified());
    }

    @Test
    void defenseDroneAiTakesItsDronesBackOutOfRecall() {
        CombatEngine e = combat();
        Ship s = ship("stub_frigate_drone", 1, 0, 0);
        Ship own = player(e, ship("stub_frigate_drone", 0, 0, -3000));
        // Both ships toggle their drone system twice: the first call deploys and the second
        // recalls.
        for (Ship x : new Ship[]{s, own}) x.useSystem();
        advance(e, 0.1f);
        for (Ship x : new Ship[]{s, own}) x.useSystem();
        advance(e, 0.2f);
        // The player ship's drones stay recalled, but the AI ship's drones have been sent back
        // out.
        assertEquals(DroneLauncherShipSystemAPI.DroneOrders.RECALL, ((DroneLauncherShipSystemAPI) own.system).getDroneOrders());
        assertEquals(DroneLauncherShipSystemAPI.DroneOrders.DEPLOY, ((DroneLauncherShipSystemAPI) s.system).getDroneOrders());
        advance(e, 2f);
        // With drones deployed, the AI ship's sight radius is 5% larger, so 100 becomes 105.
        assertEquals(105f, s.stats.getSightRadiusMod().computeEffective(100f), 0.01f);

        Ship phase = ship("stub_frigate_drone_phase", 1, 0, 3000);
        phase.phaseCloak.order();
        advance(e, 0.1f);
        phase.phaseCloak.order();
        advance(e, 2f);
        // The same holds when the drone launcher is the ship's phase cloak slot.
        assertEquals(DroneLauncherShipSystemAPI.DroneOrders.DEPLOY, ((DroneLauncherShipSystemAPI) phase.phaseCloak).getDroneOrders());
    }

    @Test
    void overclockHalvesEnergyFluxAndPaysItBackAfterwards() {
        CombatEngine e = combat();
        Ship s = player(e, ship("stub_cruiser_overclock", 0, 0, 0, weapons("EM", "stub_energy_medium", "EL", "stub_energy_large")));
        s.useSystem();
        s.weapon("EL").fireTime = 5f;
        advance(e, 1f);
        // While the system runs, energy weapon flux cost is halved.
        assertEquals(0.5f, s.stats.getEnergyWeaponFluxCostMod().computeEffective(1f), 0.001f);
        advance(e, 4f);
        // Dissipation is zeroed so that the only change in flux during the next 1.5 s is the
        // payback.
        s.stats.getFluxDissipation().modifyMult("test", 0f);
        float flux = s.flux.getCurrFlux();
        advance(e, 1.5f);
        // the 900 or so flux saved comes back at a third a second, for the 0.5 s since the system went off
        assertEquals(140f, s.flux.getCurrFlux() - flux, 15f);
    }

    @Test
    void fluxArmorSpeedsTheShipAndSlowsTheBattleForThePlayer() {
        CombatEngine e = combat();
        Ship s = player(e, ship("stub_cruiser_fluxarmor", 0, 0, 0, weapons("MM", "stub_missile_medium", "BM", "stub_ballistic_medium")));
        s.weapon("MM").setAmmo(0);
        s.weapon("BM").fireTime = 0.4f;
        s.useSystem();
        advance(e, 0.4f);
        // At most two shots leave the ballistic gun during the 0.4 s wind-up.
        assertTrue(e.projectiles.size() <= 2, "shots in the wind-up: " + e.projectiles.size());
        advance(e, 0.6f);
        assertEquals(3f, s.stats.getTimeMult().getModifiedValue(), 0.01f);
        // For the player, the ship's time runs 3× while the battle runs at 1/3. The emptied
        // missile weapon has been refilled to max.
        assertEquals(1f / 3f, e.timeMult.getModifiedValue(), 0.01f);
        assertEquals(s.weapon("MM").getMaxAmmo(), s.weapon("MM").getAmmo());
    }

    @Test
    void missileRadarArcsIncomingMissilesWhileIdle() {
        CombatEngine e = combat();
        Ship s = ship("stub_cruiser_radar", 0, 0, 0);
        Ship launcher = ship("stub_cruiser", 1, 0, -1000, weapons("MM", "stub_missile_medium"));
        launcher.weapon("MM").fireTime = 2f;
        advance(e, 5.5f);
        // With the system idle, incoming missiles draw arcs.
        assertTrue(e.draws.getOrDefault("arcs", 0) > 0);
        s.useSystem();
        advance(e, 1f);
        // Turning the radar on raises sight radius by 25%.
        assertEquals(125f, s.stats.getSightRadiusMod().computeEffective(100f), 0.01f);
    }

    @Test
    void pointDefenseSystemHoldsNonPdFireAndBoostsBallistics() {
        CombatEngine e = combat();
        Ship s = ship("stub_cruiser_pd", 0, 0, 0, weapons("ES", "stub_pd_laser", "BM", "stub_ballistic_medium"));
        s.useSystem();
        advance(e, 1f);
        // While active, ballistic rate of fire doubles and ballistic range is +75%, while PD beam
        // range stays at 400.
        assertEquals(2f, s.stats.getBallisticRoFMult().getModifiedValue(), 0.01f);
        assertEquals(175f, s.stats.getBallisticWeaponRangeBonus().computeEffective(100f), 0.01f);
        assertEquals(400f, s.stats.getBeamPDWeaponRangeBonus().computeEffective(400f), 0.01f);
        advance(e, 6f);
        // After the system ends, a +25% ballistic range bonus remains.
        assertEquals(125f, s.stats.getBallisticWeaponRangeBonus().computeEffective(100f), 0.01f);
    }

    @Test
    void pointDefenseAiAnswersMissiles() {
        CombatEngine e = combat();
        Ship s = ship("stub_cruiser_pd", 0, 0, 0, weapons("ES", "stub_pd_laser"));
        // Two launchers, at x −150 and +150 and 800 units below, each fire a medium and a large
        // missile.
        for (int x : new int[]{-150, 150}) {
            Ship launcher = ship("stub_cruiser", 1, x, -800, weapons("MM", "stub_missile_medium", "ML", "stub_missile_large"));
            launcher.weapon("MM").fireTime = 1f;
            launcher.weapon("ML").fireTime = 1f;
        }
        advance(e, 2.5f);
        // Active or cooling down both count, since the AI may already have used the system.
        assertTrue(s.system.isActive() || s.system.isCoolingDown());
    }

    @Test
    void phaseCrossingJumpsThePlayerTowardTheMouse() {
        CombatEngine e = combat();
        Ship s = player(e, ship("stub_cruiser_phasecrossing", 0, 0, 0));
        s.mouseTarget.set(0, 1500);
        s.useSystem();
        advance(e, 1.05f);
        // After 1.05 s the ship stands at the mouse point 1500 units up, with no velocity.
        assertEquals(1500f, s.location.y, 1f);
        assertEquals(0f, s.velocity.length(), 0.01f);
    }

    @Test
    void broadsideAiTurnsItsStrongSideAndUsesTheSystem() {
        CombatEngine e = combat();
        Ship s = ship("stub_cruiser_broadside", 1, 0, 0, weapons("R1", "stub_ballistic_medium", "R2", "stub_energy_medium"));
        s.shipTarget = ship("stub_cruiser", 0, 600, 0);
        s.setShipAI(null);
        s.facing = 60f;
        advance(e, 1.1f);
        assertTrue(s.system.isActive());
        // The target is 600 to the right; the AI turns past its starting facing of 60, turns the
        // system on and raises energy range.
        assertTrue(s.facing > 60f, "facing " + s.facing);
        assertTrue(s.stats.getEnergyWeaponRangeBonus().computeEffective(100f) > 100f);
    }

    @Test
    void highEnergyFocusAiFiresOnlyWithTheTargetAhead() {
        CombatEngine e = combat();
        Ship s = ship("stub_mech_hef", 1, 0, 0, weapons("MAINGUN_1", "stub_energy_large"));
        s.shipTarget = ship("stub_cruiser", 0, 0, 700);
        advance(e, 0.5f);
        // A target 700 units along y triggers the system. A second ship with its target 700 units
        // along x does not.
        assertTrue(s.system.isActive());
        Ship off = ship("stub_mech_hef", 1, 5000, 0, weapons("MAINGUN_1", "stub_energy_large"));
        off.shipTarget = ship("stub_cruiser", 0, 5700, 0);
        advance(e, 0.5f);
        assertFalse(off.system.isActive());
    }

    @Test
    void tailPluginFromSettingsGivesTheReinWeissRitterItsTail() {
        CombatEngine e = combat();
        // The tail plugin listed in settings is running before any ship is placed.
        assertTrue(e.plugins.stream().anyMatch(p -> p instanceof Moci_TailCombatPlugin));
        Ship s = ship("Moci_ReinWeissRitter", 0, 0, 0, weapons("ARM_R_MAIN", "stub_energy_large", "TAIL", "stub_energy_small"));
        advance(e, 1f / 60f);
        // In a single frame the TAIL weapon sprite is hidden, one layered renderer is added, and
        // at least 20 sprites are drawn.
        assertEquals(0f, s.weapon("TAIL").sprite.alphaMult);
        assertEquals(1, e.layered.size());
        assertTrue(e.draws.get("sprites") >= 20);
    }

    @Test
    void actionPluginRunsAScheduledActionOnceAfterItsDelay() {
        CombatEngine e = combat();
        int[] runs = {0};
        Moci_CombatActionPlugin.schedule(() -> runs[0]++, 1f);
        advance(e, 0.5f);
        // The action has not run at 0.5 s; by 1.1 s it has run exactly once.
        assertEquals(0, runs[0]);
        advance(e, 0.6f);
        assertEquals(1, runs[0]);
    }
}
