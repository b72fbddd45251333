/*
 * Drives one ship of a predator–prey pair in combat as a ShipAIPlugin, with a separate instance
 * for each side. The prey steers to the predator's mouth weapon, and within 50 units it is phased,
 * has collision off and is pinned there. The predator moves away from the map origin while facing
 * its prey, and starts the prey's landing animation when it comes within 50 units. Five seconds
 * later it zeroes the prey's hitpoints. Both instances push a FIGHTER collision override through
 * the shared Moci_CollisionStateManager each frame, and abort hands the ship back to its default
 * AI.
 */
package data.hullmods;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.ShipAIConfig;
import com.fs.starfarer.api.combat.ShipAIPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipwideAIFlags;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.util.Misc;

import data.scripts.Moci_CollisionStateManager;

import java.awt.Color;

import org.lazywizard.lazylib.VectorUtils;
import org.lwjgl.util.vector.Vector2f;
import org.magiclib.subsystems.drones.PIDController;

public class Moci_PredationAI implements ShipAIPlugin {
    // 暂存资料
    private ShipwideAIFlags flag;
    private ShipAIConfig config;
    private WeaponAPI mouthWeapon;
    private ShipAPI ship, partner;
    private ROLE role;
    /**
     * Each role leaves MOVING on its own distance check; only the predator reaches
     * ANIMATION_PLAYING.
     */
    private STATE state = STATE.MOVING;
    private PIDController controller = new PIDController(2f, 2f, 6f, 0.5f);
    private boolean finished = false;
    /**
     * Seconds spent in FEEDING; predation completes once this reaches ANIMATION_DURATION.
     */
    private float animationTimer = 0f;
    private static final float ANIMATION_DURATION = 5f;

    // 碰撞箱配置
    private static final String COLLISION_MODIFIER_ID = "Moci_PredationAI";
    /**
     * Priority passed to the collision manager; Moci_PsycommuSystem registers its own id at 200.
     */
    private static final int COLLISION_PRIORITY = 350; // 高优先级

    // 碰撞状态记录类
    private Moci_CollisionStateManager collisionManager;

    public enum ROLE {
        PREDATOR, PREY
    }

    public enum STATE {
        MOVING, FEEDING, ANIMATION_PLAYING
    }

    public Moci_PredationAI(ShipAPI ship, ShipAPI target, ShipwideAIFlags flag, ShipAIConfig config,
            WeaponAPI mouthWeapon) {
        this.ship = ship;
        this.partner = target;
        this.flag = flag;
        this.config = config;
        this.mouthWeapon = mouthWeapon;
        this.role = ROLE.PREDATOR;
        this.collisionManager = Moci_CollisionStateManager.getInstance();

        // For a prey instance this runs before createPreyAI swaps the fields, so the ship
        // initialised here is the predator passed as ship.
        collisionManager.initializeDefaultCollision(ship);
    }

    public static Moci_PredationAI createPreyAI(ShipAPI target, ShipAPI ship, ShipwideAIFlags flag,
            ShipAIConfig config, WeaponAPI mouthWeapon) {
        Moci_PredationAI prey = new Moci_PredationAI(ship, target, flag, config, mouthWeapon);
        // Swapped after construction so this instance drives the target while partner points back
        // at the predator.
        prey.ship = target;
        prey.partner = ship;
        prey.role = ROLE.PREY;
        return prey;
    }

    @Override
    public void setDoNotFireDelay(float amount) {
    }

    @Override
    public void forceCircumstanceEvaluation() {
    }

    public void advance(float amount) {
        // The death of either ship ends the pairing for this instance.
        if (!ship.isAlive() || !partner.isAlive()) {
            abort();
            return;
        }

        // 更新碰撞箱
        collisionManager.setCollisionModifier(ship, COLLISION_MODIFIER_ID, COLLISION_PRIORITY,
                CollisionClass.FIGHTER);

        if (role == ROLE.PREDATOR) {
            advancePredator(amount);
        } else {
            advancePrey(amount);
        }
    }

    private void advancePredator(float amount) {
        switch (state) {
            case MOVING:
                retreatFromBattle();

                if (mouthWeapon != null) {
                    float distanceToMouth = Misc.getDistance(partner.getLocation(), mouthWeapon.getLocation());

                    // Distance is measured from the prey to the mouth, the same 50-unit radius the
                    // prey uses to enter FEEDING.
                    if (distanceToMouth <= 50f) {
                        state = STATE.FEEDING;
                        if (partner.isAlive()) {
                            partner.beginLandingAnimation(ship);
                            // Child modules get the same animation so the whole prey lands
                            // together.
                            for (ShipAPI module : partner.getChildModulesCopy()) {
                                module.beginLandingAnimation(ship);
                            }
                        }
                    }
                }
                break;
            case FEEDING:
                // Halving velocity every frame brings the predator nearly to a stop while it
                // feeds.
                ship.getVelocity().scale(0.5f);
                animationTimer += amount;
                if (animationTimer >= ANIMATION_DURATION) {
                    // Killing and completion run once, in this frame; the next frame sees finished
                    // and aborts.
                    state = STATE.ANIMATION_PLAYING;
                    killPrey();
                    completePredation();
                }
                break;
            case ANIMATION_PLAYING:
                if (finished) {
                    abort();
                }
            default:
                break;
        }
    }

    private void advancePrey(float amount) {
        // Ends the prey's instance if the mouth weapon is gone or the ship carrying it has died.
        if (mouthWeapon == null || !mouthWeapon.getShip().isAlive()) {
            abort();
            return;
        }
        Vector2f targetLoc = mouthWeapon.getLocation();
        float targetFacing = mouthWeapon.getCurrAngle();

        switch (state) {
            case MOVING:
                float dist = Misc.getDistance(ship.getLocation(), targetLoc);
                // Beyond 200 units the prey faces the mouth's position; from 50 to 200 it turns to
                // the weapon's angle so it arrives aligned.
                if (dist >= 200f) {
                    // 远距离：朝目标位置移动并面向目标
                    controller.move(targetLoc, ship);
                    controller.rotate(VectorUtils.getAngle(ship.getLocation(), targetLoc), ship);
                } else if (dist >= 50f) {
                    // 近距离：移动到武器位置并对齐朝向
                    controller.move(targetLoc, ship);
                    controller.rotate(targetFacing, ship);
                } else {
                    state = STATE.FEEDING;
                    // 强制禁用碰撞
                    ship.setCollisionClass(CollisionClass.NONE);
                    ship.setPhased(true);
                }
                break;
            case FEEDING:
                // 锁定在武器位置
                ship.getLocation().set(targetLoc);
                ship.setFacing(targetFacing);
                // 禁用所有运动和攻击
                ship.setControlsLocked(true);
                ship.setDefenseDisabled(true);
                ship.setShipSystemDisabled(true);
                break;
            default:
                break;
        }
    }

    private void retreatFromBattle() {
        // 远离中心
        Vector2f battleCenter = new Vector2f(0, 0);
        // The direction runs from the map origin through the ship: a ship at (300, 400) gets (0.6,
        // 0.8) and a target 500 units further out, at (600, 800).
        Vector2f retreatDirection = Vector2f.sub(ship.getLocation(), battleCenter, null);
        retreatDirection.normalise();

        Vector2f retreatTarget = new Vector2f();
        Vector2f.add(ship.getLocation(),
                (Vector2f) retreatDirection.scale(500f), retreatTarget);
        controller.move(retreatTarget, ship);
        if(partner.isAlive()){
            controller.rotate(VectorUtils.getAngle(ship.getLocation(), partner.getLocation()), ship);
        }
    }

    private void killPrey() {
        if (partner.isAlive()) {
            partner.setHitpoints(0f);
            Global.getCombatEngine().addFloatingText(
                    partner.getLocation(),
                    "被捕食！",
                    20f,
                    Color.RED,
                    partner,
                    2f, 3f);
        }
    }

    private void completePredation() {
        if (role == ROLE.PREDATOR) {
            // The prey is stored under "Moci_PredationCompleted" only when getListeners returns
            // non-null.
            Object listenerObj = ship.getListeners(Moci_VortexClanEvolution.VortexEvolutionListener.class);
            if (listenerObj != null) {
                // 存储进化目标到自定义数据
                ship.setCustomData("Moci_PredationCompleted", partner);
            }
        }
        finished = true;
    }

    protected void abort() {
        // Restores the default AI and clears the active flag. A living prey also regains controls,
        // defense, system and FIGHTER collision, and the override id is removed for either role.
        ship.resetDefaultAI();
        ship.getShipAI().forceCircumstanceEvaluation();
        ship.setCustomData("Moci_PredationAIActive", false);

        if (role == ROLE.PREY && ship.isAlive()) {
            // 恢复碰撞和控制
            ship.setControlsLocked(false);
            ship.setDefenseDisabled(false);
            ship.setShipSystemDisabled(false);
            ship.setPhased(false);
            ship.setCollisionClass(CollisionClass.FIGHTER);
        }

        // 移除碰撞箱修改器
        collisionManager.removeCollisionModifier(ship, COLLISION_MODIFIER_ID);
    }

    @Override
    public void cancelCurrentManeuver() {
    }

    @Override
    public ShipAIConfig getConfig() {
        return this.config;
    }

    @Override
    public boolean needsRefit() {
        return false;
    }

    public ShipwideAIFlags getAIFlags() {
        return flag;
    }
}
