/*
 * Fires only when a gating condition holds and an enemy is within 700 units plus its radius and
 * inside a 10-degree arc around the ship's facing. The constructor scans the ship's weapons once:
 * partner weapons go into checkWeapon by ID, and the Moci_Weapon2 mount is remembered. Each frame
 * advance clears shouldFire, then opens the gate if a partner weapon has zero ammo, or if weapon2
 * is cooling down while the Moci_Weapon2Effect script for this ship is not charging. After that it
 * runs the same range-and-arc enemy scan.
 */
package data.scripts.weapons.ai;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.AutofireAIPlugin;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.util.Misc;

import data.scripts.weapons.Moci_Weapon2Effect;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.util.vector.Vector2f;

public class Moci_Weapon1AI implements AutofireAIPlugin {

    private static final float RANGE = 700f;
    private static final float ARC = 10f;

    private final WeaponAPI weapon;
    private final ShipAPI ship;

    // 添加武器列表用于检查模式
    private List<WeaponAPI> checkWeapon = new ArrayList<>();
    /**
     * Stays null when no weapon has that ID, which makes the cooldown condition false.
     */
    private WeaponAPI weapon2 = null;

    public Moci_Weapon1AI(WeaponAPI weapon) {
        this.weapon = weapon;
        this.ship = weapon.getShip();

        // 初始化需要检查的武器
        for (WeaponAPI w : ship.getAllWeapons()) {
            // 检查搭档武器
            if (w.getId().equals("Moci_heavry_vulcan") ||
                    w.getId().equals("Moci_heavry_phasecl")) {
                // IDs are matched exactly with equals, so case and spelling must agree with the
                // weapon data.
                checkWeapon.add(w);
            }
            // 查找 Moci_Weapon2
            if (w.getId().equals("Moci_Weapon2")) {
                // If several mounts share this ID, the last one returned by getAllWeapons is kept.
                this.weapon2 = w;
            }

        }
    }

    @Override
    public void advance(float amount) {



        shouldFire = false;

        if (ship.getShipAI() == null) return;

        // True as soon as any partner weapon reports exactly zero ammo. An empty checkWeapon
        // leaves it false.
        boolean oldConditionMet = false;
        for (WeaponAPI w : checkWeapon) {
            if (w.getAmmo() == 0) {
                oldConditionMet = true;
                break; // 找到一个符合条件的武器
            }
        }




        boolean newConditionMet = false;
        // 检查 weapon2 是否在冷却时间内
        boolean weapon2InCooldown = (weapon2 != null &&
                weapon2.getCooldownRemaining() > 0);

        // 检查新距离传送效果是否正在充能
        boolean notInChargingState = true;

        // 检查是否处于充能状态
        Moci_Weapon2Effect.Moci_EffectScript effectScript =
                Moci_Weapon2Effect.getEffectScriptInstance(ship);
        if (effectScript != null) {
            notInChargingState = !effectScript.isCharging();
        }

        // Example: weapon2 has 2 seconds of cooldown left and the script is not charging, so the
        // result is true. Zero cooldown or an active charge gives false.
        newConditionMet = weapon2InCooldown && notInChargingState;

        // Either condition alone is enough. With neither, the enemy scan is skipped entirely.
        if(!oldConditionMet&& !newConditionMet){return;}





        // Also waits while this weapon is still firing or cooling down.
        if (weapon.isFiring() || weapon.getCooldownRemaining() != 0) return;


        // 遍历所有艦船
        List<ShipAPI> ships = new ArrayList<>(Global.getCombatEngine().getShips());
        for (ShipAPI target : ships) {
            if (!target.isAlive() || target.isHulk()) continue;
            if (target == ship || target.getOwner() == ship.getOwner()) continue;

            // 检查距离
            float range = target.getCollisionRadius() + RANGE;
            // Squared comparison as before. For example, a target radius of 50 allows 750 units,
            // or 562500 squared.
            if (Misc.getDistanceSq(target.getLocation(), ship.getLocation()) <
                    range * range) {

                // 检查方向
                if (Misc.isInArc(ship.getFacing(), ARC, ship.getLocation(),
                        target.getLocation())) {
                    shouldFire = true;
                    return; // 找到目标即可开火
                }
            }
        }

    }

    private boolean shouldFire = false;
    @Override
    public boolean shouldFire() {
        return shouldFire;
    }

    @Override
    public void forceOff() {
    }

    private Vector2f target = null;
    @Override
    public Vector2f getTarget() {
        return target;
    }

    private ShipAPI targetShip = null;
    @Override
    public ShipAPI getTargetShip() {
        return targetShip;
    }

    @Override
    public WeaponAPI getWeapon() {
        return weapon;
    }

    private MissileAPI targetMissile = null;
    @Override
    public MissileAPI getTargetMissile() {
        return targetMissile;
    }
}
