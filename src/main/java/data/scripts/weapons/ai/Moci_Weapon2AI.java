/*
 * Turns the weapon's autofire into a ramming charge. advance finds the nearest enemy using a
 * FRIGATE size filter within 1200 units and leads its position by its velocity. If the enemy is
 * closer than 500 units and the lead point is within 10 degrees of the facing, it orders
 * acceleration, blocks backward thrust and deceleration for the frame, and turns toward the lead
 * point. It then sets shouldFire and stores the ship and point for getTargetShip and getTarget.
 * forceOff only clears the flag.
 */
package data.scripts.weapons.ai;

import com.fs.starfarer.api.combat.AutofireAIPlugin;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipCommand;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.util.Misc;

import org.lazywizard.lazylib.MathUtils;
import org.lwjgl.util.vector.Vector2f;

/**
 * Moci_Weapon2 AI控制
 * 當敵方單位進入指定半徑範圍內且方位與本船重合時，朝該單位高速衝刺。
 */
public class Moci_Weapon2AI implements AutofireAIPlugin {

    private static final float TRIGGER_RANGE = 500f; // 觸發距離
    private static final float ARC = 10f;            // 攻擊扇區角度（度）

    private final WeaponAPI weapon;
    private final ShipAPI ship;

    private boolean shouldFire = false;
    private ShipAPI targetShip = null;
    private Vector2f target = null;

    public Moci_Weapon2AI(WeaponAPI weapon) {
        this.weapon = weapon;
        this.ship = weapon.getShip();
    }

    @Override
    public void advance(float amount) {
        // Cleared every frame, so the charge and fire signal last only while the conditions keep
        // holding.
        shouldFire = false;

        // 一些基本判空
        if (ship == null || !ship.isAlive() || weapon == null) return;
        if (ship.getShipAI() == null) return;

        // 尋找最近的敵方艦船（優先候選目標）
        ShipAPI nearest = Misc.findClosestShipEnemyOf(
                ship,
                ship.getLocation(),
                ShipAPI.HullSize.FRIGATE,
                1200f,
                true
        );

        // No enemy matching the size filter within 1200 units means neither moving nor firing.
        if (nearest == null || !nearest.isAlive()) {
            return;
        }

        // --- 目標預測：以目前位置與目標速度估算接舷時的位置 ---
        Vector2f toTarget = Vector2f.sub(nearest.getLocation(), ship.getLocation(), null);
        // This distance is to the enemy's current position, not the lead point, and it is the
        // value tested against TRIGGER_RANGE.
        float distance = toTarget.length();

        // 估算抵達時間（粗略使用本船最大速度）
        float speed = ship.getMaxSpeed();
        Vector2f predicted = new Vector2f(nearest.getLocation());
        // Example: distance 400 at max speed 200 gives 2 seconds, so an enemy moving at (50, 0) is
        // led 100 units along x. At zero speed no lead is added, which also avoids dividing by
        // zero.
        if (speed > 0f) {
            float timeToReach = distance / speed; // 估計時間（秒）
            predicted.x += nearest.getVelocity().x * timeToReach;
            predicted.y += nearest.getVelocity().y * timeToReach;
        }

        float angleTo = Misc.getAngleInDegrees(ship.getLocation(), predicted);
        float facing = ship.getFacing();
        // The absolute shortest rotation, from 0 to 180 degrees, measures how far the facing is
        // off the lead point.
        float diff = Math.abs(MathUtils.getShortestRotation(facing, angleTo));

        // 判斷是否進入攻擊範圍與扇區
        if (distance < TRIGGER_RANGE && diff < ARC) {
            // 啟動衝刺指令（單次給出推進與反向制止，禁止切換指令）
            ship.giveCommand(ShipCommand.ACCELERATE, null, 0);
            ship.blockCommandForOneFrame(ShipCommand.ACCELERATE_BACKWARDS);
            ship.blockCommandForOneFrame(ShipCommand.DECELERATE);

            // 僅做微調：轉向只在偏差過大時執行（減少頻繁切換）
            if (diff > 2f) {
                // A positive shortest rotation is answered with TURN_LEFT and a negative one with
                // TURN_RIGHT.
                if (MathUtils.getShortestRotation(facing, angleTo) > 0) {
                    ship.giveCommand(ShipCommand.TURN_LEFT, null, 0);
                } else {
                    ship.giveCommand(ShipCommand.TURN_RIGHT, null, 0);
                }
            }

            // 設定為可開火狀態並保存目標資訊
            shouldFire = true;
            // These fields are not cleared when the conditions fail, so the getters can keep
            // returning the last target while shouldFire is false.
            targetShip = nearest;
            target = predicted;
        }
    }

    @Override
    public boolean shouldFire() {
        return shouldFire;
    }

    @Override
    public void forceOff() {
        // Only clears the flag; the next advance decides it again.
        shouldFire = false;
    }

    @Override
    public Vector2f getTarget() {
        return target;
    }

    @Override
    public ShipAPI getTargetShip() {
        return targetShip;
    }

    @Override
    public WeaponAPI getWeapon() {
        return weapon;
    }

    @Override
    public MissileAPI getTargetMissile() {
        return null;
    }
}
