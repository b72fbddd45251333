package data.scripts.weapons;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipwideAIFlags;
import com.fs.starfarer.api.combat.WeaponAPI;

import org.lazywizard.lazylib.MathUtils;
import org.lazywizard.lazylib.VectorUtils;

/**
 * Decorative head that turns a fraction of the way toward the target at a capped rate and picks an
 * animation frame from which side the target is on.
 */
public class Moci_MechLightingHeadDecoWeaponEfect extends Moci_MechHeadDecoWeaponEfect {
    // 설정값
    private static final float FOLLOW_RATIO = 0.1f; // 타겟을 따라가는 비율 (0.0~1.0)
    /**
     * At 8 degrees per second and 60 frames per second, each frame turns at most about 0.13
     * degrees.
     */
    private static final float ROTATION_SPEED = 8f;  // 회전 속도 제한 (도/초)
    private static final float MAX_ROTATION = 180f;  // 최대 회전 각도 제한
    
    @Override
    public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
        if (engine == null || engine.isPaused()) return;
        if (weapon.getAnimation()==null) return;
        // Paused so only the frames set below are shown.
        weapon.getAnimation().pause();

        ShipAPI ship = weapon.getShip();
        if (!ship.isAlive()) return;
        
        // 타겟 설정
        ShipAPI target = ship.getShipTarget();
        // With an AI present, its ship-system target replaces the player's selected target.
        if (ship.getShipAI() != null && ship.getAIFlags().hasFlag(ShipwideAIFlags.AIFlags.TARGET_FOR_SHIP_SYSTEM)) {
            target = (ShipAPI) ship.getAIFlags().getCustom(ShipwideAIFlags.AIFlags.TARGET_FOR_SHIP_SYSTEM);
        }
        
        // 타겟이 있을 때는 타겟을 향해, 없을 때는 선체 각도를 따라감
        if (target != null) {
            // 타겟 방향 계산
            float targetAngle = VectorUtils.getAngle(weapon.getLocation(), target.getLocation());
            
            // 선체 각도를 기준으로 한 상대적 타겟 각도 계산
            float shipFacing = ship.getFacing();
            float targetRelativeToShip = MathUtils.getShortestRotation(shipFacing, targetAngle);
            
            // 타겟을 일정 비율만큼 따라가도록 조정
            float newRelativeAngle = targetRelativeToShip * FOLLOW_RATIO;
            
            // 최종 목표 각도 (선체 각도 + 조정된 상대 각도)
            float newAngle = shipFacing + newRelativeAngle;
            
            // 현재 각도에서 새 각도로 회전 제한하면서 회전
            float currentAngle = weapon.getCurrAngle();
            
            // 현재 각도와 목표 각도 사이의 각도 차이 계산
            float rotation = MathUtils.getShortestRotation(currentAngle, newAngle);
            
            // 회전 속도 제한
            float maxRotation = ROTATION_SPEED * amount;
            if (Math.abs(rotation) > maxRotation) {
                // Moves only the capped step toward the goal, keeping its sign.
                rotation = Math.signum(rotation) * maxRotation;
            }
            
            // 새 각도 설정
            weapon.setCurrAngle(currentAngle + rotation);

            // 타겟의 상대 각도에 따라 애니메이션 프레임 선택
            int frame=5;
            // Frame 5 is centred; 5-degree bands reach frames 1 to 4 on one side and 6 to 9 on the
            // other, and beyond 20 degrees the end frames hold.
            float ang = Moci_Weapon2Effect.normalizeAngle(targetRelativeToShip);
            if (ang<-20f)
                frame=9;
            else if (ang<-15f)
                frame=8;
            else if (ang<-10f)
                frame=7;
            else if (ang<-5f)
                frame=6;
            else if (ang>20f)
                frame=1;
            else if (ang>15f)
                frame=2;
            else if (ang>10f)
                frame=3;
            else if (ang>5f)
                frame=4;

            weapon.getAnimation().setFrame(frame);
            

        } else {
            // 선체 각도를 따라가기
            float shipFacing = ship.getFacing();
            float currentAngle = weapon.getCurrAngle();
            float rotation = MathUtils.getShortestRotation(currentAngle, shipFacing);
            
            // 회전 속도 제한
            float maxRotation = ROTATION_SPEED * amount;
            if (Math.abs(rotation) > maxRotation) {
                rotation = Math.signum(rotation) * maxRotation;
            }
            
            weapon.setCurrAngle(currentAngle + rotation);


            // Frame 0 is shown whenever there is no target.
            weapon.getAnimation().setFrame(0);
        }
    }
}
