/*
 * Speeds up fighter replacement for wings tagged moci_ms, but only after every wing on the ship
 * has been at full strength in the same frame. Ship creation clears the refit-time modifier, and
 * if any fitted wing carries the tag it attaches one MSRepairBayListener. Each combat frame,
 * advanceInCombat checks the bays: once all wings are full and a tagged wing exists, it adds a
 * tiny percent modifier under MOD_ID. The listener does nothing until that modifier exists. From
 * then on it grants one fast replacement to each depleted tagged bay, then puts that bay on a
 * cooldown of half its scaled refit time.
 */
package data.hullmods;

import com.fs.starfarer.api.GameState;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.FighterLaunchBayAPI;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.listeners.AdvanceableListener;
import com.fs.starfarer.api.loading.FighterWingSpecAPI;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Moci_MSRepairBay extends BaseHullMod {

    private static final String MOCI_MS_TAG = "moci_ms";
    private static final String MOD_ID = "moci_ms_repair_bay";

    @Override
    public void applyEffectsBeforeShipCreation(ShipAPI.HullSize hullSize, MutableShipStatsAPI stats, String id) {
        // Removes the modifier that advanceInCombat adds, so rebuilt stats start without it and
        // the listener stays idle until the wings are full again.
        stats.getFighterRefitTimeMult().unmodify(MOD_ID);
    }

    @Override
    public void applyEffectsAfterShipCreation(ShipAPI ship, String id) {
        boolean hasMSWings = false;
        for (String wingId : ship.getVariant().getFittedWings()) {
            // Empty wing slots give null or empty ids and are skipped; the loop stops at the first
            // tagged wing.
            if (wingId == null || wingId.isEmpty()) continue;
            FighterWingSpecAPI spec = Global.getSettings().getFighterWingSpec(wingId);
            if (spec != null && spec.hasTag(MOCI_MS_TAG)) {
                hasMSWings = true;
                break;
            }
        }

        // The class check keeps repeated creation calls from stacking several listeners on one
        // ship.
        if (hasMSWings && !ship.hasListenerOfClass(MSRepairBayListener.class)) {
            ship.addListener(new MSRepairBayListener(ship));
        }
    }

    @Override
    public void advanceInCombat(ShipAPI ship, float amount) {
        boolean allDeployed = true;
        boolean hasMSWings = false;

        // Ships with original owner -1 never get the modifier, so their listener never acts.
        if (ship.getOriginalOwner() == -1) return;

        for (FighterLaunchBayAPI bay : ship.getLaunchBaysCopy()) {
            if (bay.getWing() != null) {
                FighterWingSpecAPI wingSpec = bay.getWing().getSpec();
                int deployed = bay.getWing().getWingMembers().size();
                int maxTotal = wingSpec.getNumFighters();

                if (isMSFighter(wingSpec)) hasMSWings = true;
                // One bay below its wing's fighter count keeps the flag false for this frame; bays
                // without a wing are ignored.
                if (deployed < maxTotal) allDeployed = false;
            }
        }

        // The modifier is added once and never removed here, so after the first frame with every
        // wing full the listener stays active even when fighters are lost later. Its +0.1 percent
        // also becomes part of the refit multiplier that the listener reads.
        if (ship.getMutableStats().getFighterRefitTimeMult().getPercentStatMod(MOD_ID) == null &&
                allDeployed && hasMSWings) {
            ship.getMutableStats().getFighterRefitTimeMult().modifyPercent(MOD_ID, 0.1f);
        }
    }

    private boolean isMSFighter(FighterWingSpecAPI wingSpec) {
        return wingSpec.hasTag(MOCI_MS_TAG);
    }

    public static class MSRepairBayListener implements AdvanceableListener {
        protected ShipAPI ship;
        /**
         * Bays still waiting out a cooldown, mapped to the seconds left; a bay missing from the
         * map may be refilled.
         */
        protected Map<FighterLaunchBayAPI, Float> bayCooldowns = new HashMap<>();

        public MSRepairBayListener(ShipAPI ship) {
            this.ship = ship;
        }

        public void advance(float amount) {
            if (ship.getCurrentCR() < 0) return;
            // Waits for the marker modifier set by advanceInCombat.
            if (ship.getMutableStats().getFighterRefitTimeMult().getPercentStatMod(MOD_ID) == null) return;

            // 更新所有槽位冷却计时器
            Iterator<Map.Entry<FighterLaunchBayAPI, Float>> iterator = bayCooldowns.entrySet().iterator();
            // Timers tick before the bay loop, so a bay whose cooldown ends this frame can be
            // refilled in the same call.
            while (iterator.hasNext()) {
                Map.Entry<FighterLaunchBayAPI, Float> entry = iterator.next();
                float newCooldown = entry.getValue() - amount;
                if (newCooldown <= 0) {
                    iterator.remove();
                } else {
                    entry.setValue(newCooldown);
                }
            }

            // 检查需要补充的机库
            for (FighterLaunchBayAPI bay : ship.getLaunchBaysCopy()) {
                if (bay.getWing() == null) continue;

                FighterWingSpecAPI wingSpec = bay.getWing().getSpec();
                if (!wingSpec.hasTag(MOCI_MS_TAG)) continue;
                if (bayCooldowns.containsKey(bay)) continue;

                int deployed = bay.getWing().getWingMembers().size();
                int maxTotal = wingSpec.getNumFighters();

                if (deployed < maxTotal) {
                    // Only one fast replacement is granted per check; the bay then waits out its
                    // cooldown even if more fighters are still missing.
                    bay.setFastReplacements(1);

                    float baseRefitTime = wingSpec.getRefitTime();
                    float shipRefitMult = ship.getMutableStats().getFighterRefitTimeMult().getModifiedValue();
                    // Half the scaled refit time: a wing with refit time 10 on a ship whose
                    // multiplier is 1.001 (just the marker) waits 10 × 1.001 × 0.5 = 5.005
                    // seconds.
                    float cooldownTime = baseRefitTime * shipRefitMult * 0.5f;

                    bayCooldowns.put(bay, cooldownTime);
                }
            }

            // 状态显示
            if (Global.getCurrentState() == GameState.COMBAT &&
                    Global.getCombatEngine() != null &&
                    Global.getCombatEngine().getPlayerShip() == ship) {

                // Counts bays on cooldown, not fighters, and is shown only when this ship is the
                // player's ship.
                int activeCooldowns = bayCooldowns.size();
                String status = activeCooldowns > 0 ?
                        "MS" + "整备中" + " (" + activeCooldowns + "个机库)" :
                        "待机中";

                Global.getCombatEngine().maintainStatusForPlayerShip(
                        "moci_ms_repair",
                        Global.getSettings().getSpriteName("ui", "icon_tactical_cr_penalty"),
                        "MS专用整备库", status, false
                );
            }
        }
    }

    @Override
    public String getDescriptionParam(int index, ShipAPI.HullSize hullSize) {
        // Both description placeholders read 50%; any other index gives null.
        switch (index) {
            case 0: return "50%";
            case 1: return "50%";
            default: return null;
        }
    }
}
