/*
 * Ship system script that boosts point defense weapons while the system runs and keeps a smaller
 * passive bonus otherwise. Each apply call first builds a list, once, that pairs each decorative
 * lidar dish with its nearest ballistic turret. During the IN, ACTIVE and OUT states it copies
 * turret angles onto the dishes, applies the full stat package through modify, stops non-PD
 * weapons from firing and makes PD weapons glow. When the system leaves those states, unmodify
 * drops the stats back to the passive bonuses, clears the glow and resets the dishes; needsUnapply
 * makes this cleanup run once per activation.
 */
package data.shipsystems.scripts;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.impl.combat.BaseShipSystemScript;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import org.lwjgl.util.vector.Vector2f;

public class Moci_PointDefenseSystem extends BaseShipSystemScript {

    public static String LIDAR_WINDUP = "lidar_windup";

    public static Color WEAPON_GLOW = new Color(255, 200, 0,200);
    public static float RANGE_BONUS = 75f;
    public static float PASSIVE_RANGE_BONUS = 25f;
    public static float ROF_BONUS = 1f;
    public static float RECOIL_BONUS = 50f;
    public static float PROJECTILE_SPEED_BONUS = 50f;
    private static final float ACTIVE_TURN_RATE_BONUS = 50f;
    private static final float FLUX_REDUCTION = 35f;
    private static final float ARMOR_DAMAGE_REDUCTION = 0f;
    private static final float REPAIR_RATE_MULT = 1f;
    /**
     * Set on every active call, so the cleanup in the inactive branch runs only on the first
     * inactive call after an activation.
     */
    protected boolean needsUnapply = false;
    /**
     * Limits the windup sound to one play per activation; unmodify clears it.
     */
    protected boolean playedWindup= false;

    // track lidar weapons and their targets
    protected List<LidarDishData> lidarData = new ArrayList<>();

    /**
     * Per-dish record holding the decorative lidar weapon, the ballistic turret whose aim it
     * copies (null if the ship has no ballistic turret), and the last angle copied.
     */
    public static class LidarDishData {
        public WeaponAPI lidarWeapon;
        public WeaponAPI nearestBallistic;
        public float lastAngle;
    }

    @Override
    public void apply(MutableShipStatsAPI stats, String id, State state, float effectLevel) {
        ShipAPI ship = (ShipAPI) stats.getEntity();
        if (ship != null && !ship.isHulk()) {
            initLidarWeapons(ship);
        }

        if (ship != null && !ship.isHulk()) {
            // update lidar aiming while charging up, active or charging down
            if (state == State.IN || state == State.ACTIVE || state == State.OUT) {
                updateLidarWeapons(effectLevel);
            }

            boolean active = state == State.IN || state == State.ACTIVE || state == State.OUT;
            if (active) {
                modify(id, stats, effectLevel);
                needsUnapply = true;
            } else {
                // The passive bonus is written on every inactive call under the same id the active
                // package uses, so it is in place from the first frame and is what remains after
                // cleanup.
                stats.getBallisticWeaponRangeBonus().modifyPercent(id, PASSIVE_RANGE_BONUS);
                stats.getEnergyWeaponRangeBonus().modifyPercent(id, PASSIVE_RANGE_BONUS);
                stats.getWeaponTurnRateBonus().modifyPercent(id, PASSIVE_RANGE_BONUS);
                if (needsUnapply) {
                    unmodify(id, stats);

                    for (WeaponAPI w : ship.getAllWeapons()) {
                        if (w.getSlot().isSystemSlot()) continue;
                        if (w.isDecorative()) continue;
                        if (!w.getSlot().isHardpoint()) continue;
                        if (w.isBeam()) continue;

                        if (w.getType() == WeaponAPI.WeaponType.BALLISTIC || w.getType() == WeaponAPI.WeaponType.ENERGY) {
                            w.setGlowAmount(0f, null);
                        }
                    }
                    needsUnapply = false;
                }
            }

            if (!active) return;

            // only point defense weapons may fire while the system is on
            for (WeaponAPI w : ship.getAllWeapons()) {
                // The no-fire flag lasts one frame, so it must be set again on every active call:
                // non-PD weapons get true, while PD and SYSTEM-hinted weapons get false and keep
                // firing.
                w.setForceNoFireOneFrame(!isPointDefenseWeapon(w));
            }

            Color glowColor = WEAPON_GLOW;

            // glow point defense weapons
            for (WeaponAPI w : ship.getAllWeapons()) {
                if (w.isDecorative()) continue;
                if (isPointDefenseWeapon(w)) {
                    // Glow follows effectLevel, so it fades in during IN and fades out during OUT.
                    w.setGlowAmount(effectLevel, glowColor);
                }
            }

            // The windup starts once IN has begun ramping above zero, or right away if apply first
            // sees ACTIVE.
            if ((state == State.IN && effectLevel > 0f) || state == State.ACTIVE) {
                if (!playedWindup) {
                    Global.getSoundPlayer().playSound(LIDAR_WINDUP, 1f, 1f, ship.getLocation(), ship.getVelocity());
                    playedWindup = true;
                }
            }

        } else {
            // Reached when the ship check fails, such as after the ship becomes a hulk. Applied
            // bonuses drop to the passive set and the glow is cleared on hardpoint ballistic and
            // energy weapons.
            if (needsUnapply) {
                unmodify(id, stats);

                for (WeaponAPI w : ship.getAllWeapons()) {
                    if (w.isDecorative()) continue;
                    if (!w.getSlot().isHardpoint()) continue;
                    if (w.isBeam()) continue;

                    if (w.getType() == WeaponAPI.WeaponType.BALLISTIC || w.getType() == WeaponAPI.WeaponType.ENERGY) {
                        w.setGlowAmount(0f, null);
                    }
                }
                needsUnapply = false;
            }
        }
    }

    /**
     * SYSTEM-hinted weapons count as point defense here, so they are exempt from the fire block
     * and also glow.
     */
    private boolean isPointDefenseWeapon(WeaponAPI weapon) {
        if (weapon == null) return false;
        return weapon.hasAIHint(WeaponAPI.AIHints.PD) ||
                weapon.hasAIHint(WeaponAPI.AIHints.PD_ALSO) ||
                weapon.hasAIHint(WeaponAPI.AIHints.PD_ONLY) ||
                weapon.hasAIHint(WeaponAPI.AIHints.SYSTEM);
    }

    protected void initLidarWeapons(ShipAPI ship) {
        // Runs only until the list is filled. A ship with no lidar-tagged decorative weapons
        // leaves the list empty, so the scan repeats on every call.
        if (!lidarData.isEmpty()) return;

        // find lidar dishes
        List<WeaponAPI> lidarWeapons = new ArrayList<>();
        for (WeaponAPI w : ship.getAllWeapons()) {
            if (w.isDecorative() && w.getSpec().hasTag("lidar")) {
                // Automatic turning is suspended so the angle written by updateLidarWeapons is not
                // turned away again.
                w.setSuspendAutomaticTurning(true);
                lidarWeapons.add(w);
            }
        }

        // find all ballistic turrets
        List<WeaponAPI> ballisticWeapons = new ArrayList<>();
        for (WeaponAPI w : ship.getAllWeapons()) {
            // Only turret slots count, so hardpoint ballistics never drive a dish.
            if (w.getType() == WeaponAPI.WeaponType.BALLISTIC && w.getSlot().isTurret()) {
                ballisticWeapons.add(w);
            }
        }

        // store lidar data
        for (WeaponAPI lidar : lidarWeapons) {
            LidarDishData data = new LidarDishData();
            data.lidarWeapon = lidar;
            // Several dishes may share one turret. The result is null when no ballistic turret
            // exists, and updateLidarWeapons skips those entries.
            data.nearestBallistic = findNearestBallistic(lidar, ballisticWeapons);
            lidarData.add(data);
        }
    }

    private WeaponAPI findNearestBallistic(WeaponAPI lidar, List<WeaponAPI> ballistics) {
        if (ballistics.isEmpty()) return null;

        WeaponAPI nearest = null;
        float minDistance = Float.MAX_VALUE;

        for (WeaponAPI ballistic : ballistics) {
            float distance = getDistance(lidar.getLocation(), ballistic.getLocation());
            // The comparison is strict, so on a tie the turret that comes first in getAllWeapons
            // order is kept.
            if (distance < minDistance) {
                minDistance = distance;
                nearest = ballistic;
            }
        }
        return nearest;
    }

    private float getDistance(Vector2f p1, Vector2f p2) {
        return (float) Math.sqrt(Math.pow(p1.x - p2.x, 2) + Math.pow(p1.y - p2.y, 2));
    }

    protected void updateLidarWeapons(float effectLevel) {
        // At effectLevel 0, the first moments of IN, the dishes are neither fired nor turned.
        if (effectLevel <= 0) return;

        for (LidarDishData data : lidarData) {
            if (data.nearestBallistic != null) {
                data.lidarWeapon.setForceFireOneFrame(true);    // keeps the lidar dish animating

                // The dish is snapped to the turret's current angle each frame instead of turning
                // on its own, so it points wherever its paired turret aims.
                float targetAngle = data.nearestBallistic.getCurrAngle();
                data.lidarWeapon.setCurrAngle(targetAngle);
                data.lastAngle = targetAngle;
            }
        }
    }

    /**
     * Counts only ballistic weapons with a PD, PD_ALSO or PD_ONLY hint, ignoring SYSTEM hints and
     * energy weapons. Returns 0 when there are none.
     */
    private float getMaxWeaponRange(ShipAPI ship) {
        float maxRange = 0f;
        for (WeaponAPI w : ship.getAllWeapons()) {
            if (w.isDecorative()) continue;

            if (w.hasAIHint(WeaponAPI.AIHints.PD) ||
                    w.hasAIHint(WeaponAPI.AIHints.PD_ALSO) ||
                    w.hasAIHint(WeaponAPI.AIHints.PD_ONLY)) {
                if (w.getType() == WeaponAPI.WeaponType.BALLISTIC) {
                    maxRange = Math.max(maxRange, w.getRange());
                }
            }
        }
        return maxRange;
    }

    protected void modify(String id, MutableShipStatsAPI stats, float effectLevel) {
        ShipAPI ship = (ShipAPI) stats.getEntity();
        float maxRange = getMaxWeaponRange(ship);

        // PD beams gain whatever the longest PD ballistic range exceeds 1000 by. For example, 1200
        // gives +200, while 800 gives max(0, -200) = 0.
        stats.getBeamPDWeaponRangeBonus().modifyFlat("Moci_PointDefense_Range", Math.max(0f, maxRange - 1000f));

        // Rate of fire scales with effectLevel: 1 + 1 * 0.5 = 1.5 halfway through IN, and 2.0 at
        // full effect.
        float mult = 1f + ROF_BONUS * effectLevel;
        // Written under the same id as the passive 25%, so while active the 75% stands in its
        // place.
        stats.getBallisticWeaponRangeBonus().modifyPercent(id, RANGE_BONUS);
        stats.getEnergyWeaponRangeBonus().modifyPercent(id, RANGE_BONUS);

        stats.getBallisticRoFMult().modifyMult(id, mult);
        stats.getEnergyRoFMult().modifyMult(id, mult);
        stats.getWeaponTurnRateBonus().modifyPercent(id, ACTIVE_TURN_RATE_BONUS);

        // With RECOIL_BONUS 50, each recoil multiplier is 1 - 0.5 = 0.5.
        stats.getMaxRecoilMult().modifyMult(id, 1f - 0.01f * RECOIL_BONUS);
        stats.getRecoilPerShotMult().modifyMult(id, 1f - 0.01f * RECOIL_BONUS);
        stats.getRecoilDecayMult().modifyMult(id, 1f - 0.01f * RECOIL_BONUS);

        stats.getBallisticProjectileSpeedMult().modifyPercent(id, PROJECTILE_SPEED_BONUS);
        stats.getEnergyProjectileSpeedMult().modifyPercent(id, PROJECTILE_SPEED_BONUS);

        // A -35 percent modifier cuts weapon flux cost to 65% of normal.
        stats.getEnergyWeaponFluxCostMod().modifyPercent(id, -FLUX_REDUCTION);
        stats.getBallisticWeaponFluxCostMod().modifyPercent(id, -FLUX_REDUCTION);

        stats.getCombatEngineRepairTimeMult().modifyMult(id, REPAIR_RATE_MULT);
        stats.getCombatWeaponRepairTimeMult().modifyMult(id, REPAIR_RATE_MULT);

        stats.getArmorDamageTakenMult().modifyMult(id, 1f);
    }

    protected void unmodify(String id, MutableShipStatsAPI stats) {
        // Range and turn rate are set back to the passive percentage rather than removed, so the
        // passive bonus survives deactivation.
        stats.getBallisticWeaponRangeBonus().modifyPercent(id, PASSIVE_RANGE_BONUS);
        stats.getEnergyWeaponRangeBonus().modifyPercent(id, PASSIVE_RANGE_BONUS);
        stats.getWeaponTurnRateBonus().modifyPercent(id, PASSIVE_RANGE_BONUS);

        stats.getBallisticRoFMult().unmodifyMult(id);
        stats.getEnergyRoFMult().unmodifyMult(id);
        stats.getMaxRecoilMult().unmodifyMult(id);
        stats.getRecoilPerShotMult().unmodifyMult(id);
        stats.getRecoilDecayMult().unmodifyMult(id);
        stats.getBallisticProjectileSpeedMult().unmodifyPercent(id);
        stats.getEnergyProjectileSpeedMult().unmodifyPercent(id);

        stats.getEnergyWeaponFluxCostMod().unmodify(id);
        stats.getBallisticWeaponFluxCostMod().unmodify(id);

        stats.getCombatEngineRepairTimeMult().unmodify(id);
        stats.getCombatWeaponRepairTimeMult().unmodify(id);
        stats.getArmorDamageTakenMult().unmodify(id);
        // Cleared here so the next activation plays the windup again.
        playedWindup =false;
        stats.getBeamPDWeaponRangeBonus().unmodify("Moci_PointDefense_Range");

        for (LidarDishData data : lidarData) {
            // Arc facing plus ship facing gives the slot's rest direction as a world angle, so
            // each dish returns to its resting pose.
            float facing = data.lidarWeapon.getArcFacing() + data.lidarWeapon.getShip().getFacing();
            data.lidarWeapon.setFacing(facing);
        }
    }

    public StatusData getStatusData(int index, State state, float effectLevel) {
        // In IDLE or COOLDOWN only index 3 shows the passive line; other indices fall through to
        // the effectLevel check, which returns null.
        if ((state == State.IDLE || state == State.COOLDOWN) && index == 3) {
            return new StatusData("点防御射程/转速 +" + (int)PASSIVE_RANGE_BONUS + "%", false);
        }

        if (effectLevel <= 0) return null;

        // With ROF_BONUS 1 this shows 100, matching the doubled rate of fire at full effect.
        float bonusPercent = (int) (ROF_BONUS * 100);
        if (index == 3) {
            return new StatusData("点防御射程 +" + (int)RANGE_BONUS + "%", false);
        } else if (index == 2) {
            return new StatusData("点防御射速 +" + (int) bonusPercent + "%", false);
        } else if (index == 1) {
            return new StatusData("武器幅能消耗 -" + (int)FLUX_REDUCTION + "%", false);
        } else if (index == 0) {
            return new StatusData("后坐力减轻/快速修复", false);
        }
        return null;
    }

    public String getDisplayNameOverride(State state, float effectLevel) {
        // Returning null outside IDLE and COOLDOWN keeps the system's normal name while it runs.
        if (state == State.IDLE || state == State.COOLDOWN) {
            return "点防御阵列（被动）";
        }
        return null;
    }
}
