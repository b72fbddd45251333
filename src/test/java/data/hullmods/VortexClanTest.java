/*
 * Tests the Vortex clan scripts in a headless combat engine. Each test builds a fresh engine with
 * combat(), places ships with ship(hullId, owner, x, y), advances simulated time, then reads ship
 * fields, custom data and AI classes. Several advance calls stop just past a whole-second mark
 * (3.1, 2.1), so the checked change must already have landed by then. The tests cover wrecks
 * turning into food, food healing a clan ship, evolution into the next hull, and predation.
 */
package data.hullmods;

import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.ShipAIConfig;
import com.fs.starfarer.combat.CombatEngine;
import com.fs.starfarer.combat.entities.Ship;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.stream.Collectors;

import static com.fs.starfarer.launcher.TestGame.advance;
import static com.fs.starfarer.launcher.TestGame.combat;
import static com.fs.starfarer.launcher.TestGame.ship;
import static org.junit.jupiter.api.Assertions.*;

/** Section C: the Vortex clan: food from wrecks, feeding, evolution and predation. */
class VortexClanTest {

    /**
     * Returns every engine ship whose hull id matches exactly, cast to the engine's Ship class so
     * tests can read its public fields. The list is empty when nothing matches.
     */
    static List<Ship> ofHull(CombatEngine e, String hullId) {
        return e.ships.stream().map(s -> (Ship) s).filter(s -> s.hull.hullId.equals(hullId)).collect(Collectors.toList());
    }

    @Test
    void wreckSplitsIntoFoodShipsThatLookForTheClan() {
        CombatEngine e = combat();
        Ship wreck = ship("vortex_juvenile", 1, 0, 0);
        // Destroying a juvenile is what starts the split; the food ships only exist after the
        // following advance.
        e.destroy(wreck);
        advance(e, 3.1f);
        List<Ship> food = ofHull(e, "Moci_VortexClan_food");
        // One juvenile wreck yields five food ships, which start almost invisible (alpha under
        // 0.2) and keep the wreck's owner, 1.
        assertEquals(5, food.size());
        assertTrue(food.get(0).alphaMult < 0.2f);
        assertEquals(1, food.get(0).owner);
        // Three seconds later the wreck is gone, and the first food ship has faded in fully, taken
        // the feeding AI and become collidable.
        advance(e, 3f);
        assertFalse(e.ships.contains(wreck));
        assertTrue(food.get(0).getShipAI() instanceof Moci_FeedingAI);
        assertEquals(1f, food.get(0).alphaMult);
        assertNotEquals(CollisionClass.NONE, food.get(0).getCollisionClass());
    }

    @Test
    void foodFliesToTheMouthAndFeedsTheClanShip() {
        CombatEngine e = combat();
        Ship clan = ship("vortex_embryo", 0, 600, 0);
        // Puts the clan ship at 40% hull so there is room to heal. It sits 600 units to the right
        // of the food.
        clan.hitpoints = 0.4f * clan.maxHitpoints;
        Ship food = ship("Moci_VortexClan_food_Base", 0, 0, 0);
        food.setShipAI(new Moci_FeedingAI(food, food.getAIFlags(), new ShipAIConfig()));
        float t = 0;
        // Steps at 60 frames a second until the food phases on arrival. The 15-second cap makes a
        // food that never arrives fail the assert instead of looping forever.
        while (!food.phased && t < 15f) {
            e.advance(1f / 60f);
            t += 1f / 60f;
        }
        assertTrue(food.phased);
        assertEquals(CollisionClass.NONE, food.getCollisionClass());
        assertEquals(clan, food.landingOn);
        advance(e, 2.1f);
        assertFalse(e.ships.contains(food));
        // The stored heal rate is 5% of max hull spread over 5 seconds. For example, a max hull of
        // 1000 gives 10 per second.
        assertEquals(clan.maxHitpoints * 0.05f / 5f, (Float) clan.getCustomData().get("Moci_FeedingHeal_Rate"), 1e-3);
    }

    @Test
    void enoughFoodEvolvesTheShipIntoTheNextStage() {
        CombatEngine e = combat();
        Ship embryo = ship("vortex_embryo", 0, 0, 0);
        // Marks the embryo as fed; the ship itself is the stored value.
        embryo.setCustomData("Moci_FeedingReceived", embryo);
        advance(e, 0.25f);
        // During evolution the embryo takes half hull damage.
        assertEquals(0.5f, embryo.stats.getHullDamageTakenMult().getModifiedValue());
        // At 3.25 s the embryo is still present; by 5.75 s one larva has replaced it.
        advance(e, 3f);
        assertTrue(e.ships.contains(embryo));
        advance(e, 2.5f);
        assertFalse(e.ships.contains(embryo));
        List<Ship> larva = ofHull(e, "vortex_larva");
        assertEquals(1, larva.size());
        assertTrue(larva.get(0).hasListenerOfClass(Moci_VortexClanEvolution.VortexEvolutionListener.class));
        // The fleet member's hull spec is switched to the larva as well, not just the combat ship.
        assertEquals("vortex_larva", embryo.member.getHullSpec().getHullId());
    }

    @Test
    void predatorCatchesAndEatsItsPrey() {
        CombatEngine e = combat();
        Ship pred = ship("vortex_adult", 1, 1000, 0);
        pred.facing = 180f;
        Ship prey = ship("stub_frigate", 1, 1000, 600);
        // Predator and prey AIs share the predator's MOUTH weapon. The prey starts 600 units above
        // the predator, which faces 180.
        pred.setShipAI(new Moci_PredationAI(pred, prey, pred.getAIFlags(), new ShipAIConfig(), pred.weapon("MOUTH")));
        prey.setShipAI(Moci_PredationAI.createPreyAI(prey, pred, prey.getAIFlags(), new ShipAIConfig(), pred.weapon("MOUTH")));
        advance(e, 7f);
        // Within 7 s the prey's controls are locked and it is landing on the predator.
        assertTrue(prey.controlsLocked && prey.landingOn == pred);
        advance(e, 5f);
        assertTrue(prey.isHulk());
        // Once the prey is a hulk, the predator records it in custom data and drops the predation
        // AI.
        assertEquals(prey, pred.getCustomData().get("Moci_PredationCompleted"));
        assertFalse(pred.getShipAI() instanceof Moci_PredationAI);
    }
}
