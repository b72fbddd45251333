/*
 * Turns one weapon into a charge-and-ram move for the ship that carries it. The per-frame advance
 * finds or creates a single Moci_EffectScript in the ship's custom data, hands it the weapon and
 * steps its state machine. setFire moves the script from IDLE to CHARGING, where the ship is held
 * nearly still for 0.5 s. It then switches to DASHING, which forces the ship forward with raised
 * speed and acceleration for 0.6 s while enemies within touching range take the weapon's damage
 * once each. endDash removes the bonuses and clamps any leftover speed.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipCommand;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;
import java.util.HashSet;
import java.util.Set;

import org.lazywizard.lazylib.combat.AIUtils;
import org.lwjgl.util.vector.Vector2f;

/**
 * Moci_Weapon2 每帧效果
 * 每艘舰船一个效果脚本：开火（Moci_Weapon2OnFireEffect）后先原地蓄力，随后驱动舰船向前高速冲刺，
 * 冲刺中撞到的敌舰各受到一次武器伤害。
 */
public class Moci_Weapon2Effect implements EveryFrameWeaponEffectPlugin {

    /**
     * Custom-data key for the ship's one script, so every weapon with this effect on that ship
     * shares one state and one hit list.
     */
    private static final String SCRIPT_KEY = "Moci_Weapon2Effect_script";

    @Override
    public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
        if (engine.isPaused() || weapon.getShip() == null) return;
        Moci_EffectScript script = getEffectScriptInstance(weapon.getShip());
        // The weapon is reassigned every frame; the damage step reads its damage and type, and
        // skips hits while it is still null.
        script.weapon = weapon;
        script.advance(amount, engine);
    }

    /**
     * 获取（必要时创建）舰船的效果脚本
     */
    public static Moci_EffectScript getEffectScriptInstance(ShipAPI ship) {
        Moci_EffectScript script = (Moci_EffectScript) ship.getCustomData().get(SCRIPT_KEY);
        if (script == null) {
            script = new Moci_EffectScript(ship);
            ship.setCustomData(SCRIPT_KEY, script);
        }
        return script;
    }

    /**
     * 角度正规化到 -180 ~ 180 度
     */
    public static float normalizeAngle(float ang) {
        // Java's % keeps the sign of the dividend, so one correction is enough: 370 becomes 10,
        // -190 becomes 170, and 540 becomes 180 and stays there.
        ang = ang % 360f;
        if (ang > 180f) ang -= 360f;
        if (ang < -180f) ang += 360f;
        return ang;
    }

    public static class Moci_EffectScript {
        private static final String ID = "Moci_Weapon2";
        private static final float CHARGE_DURATION = 0.5f;   // 蓄力时间（秒）
        private static final float DASH_DURATION = 0.6f;     // 冲刺时间（秒）
        private static final float DASH_SPEED_BONUS = 800f;  // 冲刺最大速度加成
        private static final float DASH_ACCEL_BONUS = 5000f; // 冲刺加速度加成
        private static final Color CHARGE_COLOR = new Color(255, 120, 60, 150);

        private enum State { IDLE, CHARGING, DASHING }

        private final ShipAPI ship;
        private WeaponAPI weapon;
        private State state = State.IDLE;
        private float timer = 0f;
        private final Set<ShipAPI> hitTargets = new HashSet<>();

        public Moci_EffectScript(ShipAPI ship) {
            this.ship = ship;
        }

        /**
         * 开火：空闲时进入蓄力
         */
        public void setFire() {
            // A fire during charging or dashing is ignored, so one move must end before the next
            // can start.
            if (state == State.IDLE) {
                state = State.CHARGING;
                timer = 0f;
                hitTargets.clear();
            }
        }

        public boolean isCharging() {
            return state == State.CHARGING;
        }

        private void advance(float amount, CombatEngineAPI engine) {
            if (state == State.IDLE) return;
            // A dead ship leaves the move at once, and endDash also strips the dash bonuses.
            if (!ship.isAlive()) {
                endDash();
                return;
            }
            timer += amount;

            if (state == State.CHARGING) {
                // 蓄力：停在原地，禁止移动
                ship.blockCommandForOneFrame(ShipCommand.ACCELERATE);
                ship.blockCommandForOneFrame(ShipCommand.ACCELERATE_BACKWARDS);
                ship.blockCommandForOneFrame(ShipCommand.STRAFE_LEFT);
                ship.blockCommandForOneFrame(ShipCommand.STRAFE_RIGHT);
                // Speed bleeds off each frame: at a 1/60 s frame the factor is about 0.917, and a
                // frame of 0.2 s or longer stops the ship outright.
                ship.getVelocity().scale(Math.max(0f, 1f - amount * 5f));
                ship.setJitterUnder(this, CHARGE_COLOR, timer / CHARGE_DURATION, 10, 0f, 15f);
                if (timer >= CHARGE_DURATION) {
                    state = State.DASHING;
                    // The timer restarts rather than carrying over, so time past 0.5 s does not
                    // count toward the dash.
                    timer = 0f;
                }
                return;
            }

            // 冲刺：强制向前加速
            ship.getMutableStats().getMaxSpeed().modifyFlat(ID, DASH_SPEED_BONUS);
            // modifyFlat under the same ID replaces the earlier value, so repeating these every
            // frame does not stack the bonus.
            ship.getMutableStats().getAcceleration().modifyFlat(ID, DASH_ACCEL_BONUS);
            ship.blockCommandForOneFrame(ShipCommand.ACCELERATE_BACKWARDS);
            ship.blockCommandForOneFrame(ShipCommand.DECELERATE);
            ship.giveCommand(ShipCommand.ACCELERATE, null, 0);

            // 撞到的敌舰各受一次伤害
            for (ShipAPI enemy : AIUtils.getEnemiesOnMap(ship)) {
                if (enemy != null && weapon != null && !hitTargets.contains(enemy)) {
                    float range = ship.getCollisionRadius() + enemy.getCollisionRadius();
                    // Ships touch when their centres are closer than the sum of their collision
                    // radii; squares avoid a root. With radii 50 and 70 the range is 120, so a
                    // distance of 110 hits.
                    if (Misc.getDistanceSq(enemy.getLocation(), ship.getLocation()) < range * range) {
                        hitTargets.add(enemy);
                        engine.applyDamage(enemy, new Vector2f(enemy.getLocation()), weapon.getDamage().getDamage(),
                                weapon.getDamageType(), 0f, false, false, ship);
                        Global.getSoundPlayer().playSound("Moci_Weapon2Sound", 1f, 1f, enemy.getLocation(), new Vector2f());
                    }
                }
            }

            if (timer >= DASH_DURATION) {
                endDash();
            }
        }

        /**
         * 结束冲刺，恢复速度
         */
        private void endDash() {
            state = State.IDLE;
            timer = 0f;
            ship.getMutableStats().getMaxSpeed().unmodify(ID);
            ship.getMutableStats().getAcceleration().unmodify(ID);
            // This is read after the bonus is removed, so it is the normal top speed; a ship at
            // 900 with a normal maximum of 150 is scaled by 150/900 down to 150.
            float maxSpeed = ship.getMaxSpeed();
            if (ship.getVelocity().length() > maxSpeed) {
                ship.getVelocity().scale(maxSpeed / ship.getVelocity().length());
            }
        }
    }
}
