/*
 * Keeps display weapons in step with source weapons each combat frame. Each frame it looks up five
 * source slots and seven display slots by id and copies each source's current angle to its display
 * weapon. Both wing weapons follow the shoulder sources. The head and shoulder display weapons are
 * forced to fire for one frame when their source is firing at near full charge. Any pair with a
 * missing weapon is skipped, so a partly fitted ship still works. Installation needs a weapon in
 * at least one arm source slot.
 */
package data.hullmods;

import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;

import org.lwjgl.util.vector.Vector2f;

public class Moci_ArmsCoreSystem extends BaseHullMod {
	
	//双臂阵列的原始槽位ID
	private static final String ARM_LEFT_MAIN = "ARM_L_MAIN";
	private static final String ARM_RIGHT_MAIN = "ARM_R_SOURCE";
	
	//原始的辅助武器源槽位
	private static final String ARM_LEFT_SLOT = "ARM_L_SOURCE";
	private static final String ARM_RIGHT_SLOT = "ARM_R_SOURCE";
	private static final String SHOULDER_LEFT_SLOT = "SHOULDER_L_SOURCE";
	private static final String SHOULDER_RIGHT_SLOT = "SHOULDER_R_SOURCE";
	private static final String HEAD_SLOT = "HEAD_SOURCE";
	
	//表现槽位ID
	private static final String ARM_LEFT = "ARM_L";
	private static final String ARM_RIGHT = "ARM_R";
	private static final String SHOULDER_LEFT = "SHOULDER_L";
	private static final String SHOULDER_RIGHT = "SHOULDER_R";
	private static final String WING_LEFT = "WING_L";
	private static final String WING_RIGHT = "WING_R";
	private static final String WING_BACK = "WING_B";
	private static final String LEG = "LEG";
	private static final String TAIL = "TAIL";
	private static final String HEAD = "HEAD";
	
	//配置参数
	private static final float SHOULDER_FOLLOW_RATE = 1f;
	private static final float SHOULDER_ATTACK_SPEED = 15f;
	
	private void setLocation(CombatEntityAPI entity, Vector2f location) {
		//移动跟随武器源的位置
		Vector2f dif = new Vector2f(location);
		Vector2f.sub(location, entity.getLocation(), dif);
		Vector2f.add(entity.getLocation(), dif, entity.getLocation());
	}
	
	@Override
	public void advanceInCombat(ShipAPI ship, float amount) {
		// Returns before any lookup for null ships and for those whose original owner is -1, so
		// none of their display weapons are moved.
		if (ship == null || ship.getOriginalOwner() == -1) return;
		
		//获取武器
		WeaponAPI leftArm = getWeaponBySlot(ship, ARM_LEFT_SLOT);
		WeaponAPI rightArm = getWeaponBySlot(ship, ARM_RIGHT_SLOT);
		WeaponAPI leftShoulder = getWeaponBySlot(ship, SHOULDER_LEFT_SLOT);
		WeaponAPI rightShoulder = getWeaponBySlot(ship, SHOULDER_RIGHT_SLOT);
		WeaponAPI head = getWeaponBySlot(ship, HEAD_SLOT);
		
		WeaponAPI decoLeftArm = getWeaponBySlot(ship, ARM_LEFT);
		WeaponAPI decoRightArm = getWeaponBySlot(ship, ARM_RIGHT);
		WeaponAPI decoLeftShoulder = getWeaponBySlot(ship, SHOULDER_LEFT);
		WeaponAPI decoRightShoulder = getWeaponBySlot(ship, SHOULDER_RIGHT);
		WeaponAPI decoLeftWing = getWeaponBySlot(ship, WING_LEFT);
		WeaponAPI decoRightWing = getWeaponBySlot(ship, WING_RIGHT);
		WeaponAPI decoHead = getWeaponBySlot(ship, HEAD);
		
		//手臂角度同步
		if (leftArm != null && decoLeftArm != null) {
			// Only the angle is copied; arm display weapons never get a forced shot.
			decoLeftArm.setCurrAngle(leftArm.getCurrAngle());
		}
		if (rightArm != null && decoRightArm != null) {
			decoRightArm.setCurrAngle(rightArm.getCurrAngle());
		}
		
		//Head Source武器角度同步
		if (head != null && decoHead != null) {
			decoHead.setCurrAngle(head.getCurrAngle());
			//检测到原始武器发射时，让表现武器同步开火一帧
			if (head.isFiring() && head.getChargeLevel() > 0.99f) {
				decoHead.setForceFireOneFrame(true);
			}
		}
		
		//肩部和翼部角度同步
		if (decoLeftShoulder != null && leftShoulder != null) {
			decoLeftShoulder.setCurrAngle(leftShoulder.getCurrAngle());
			if(decoLeftWing != null) {
				// Wings have no source slot of their own and follow the shoulder source, and only
				// when that shoulder pair exists.
				decoLeftWing.setCurrAngle(leftShoulder.getCurrAngle());
			}
			//检测到原始武器发射时，让表现武器同步开火一帧
			if (leftShoulder.isFiring() && leftShoulder.getChargeLevel() > 0.99f) {
				decoLeftShoulder.setForceFireOneFrame(true);
			}
		}
		if (decoRightShoulder != null && rightShoulder != null) {
			decoRightShoulder.setCurrAngle(rightShoulder.getCurrAngle());
			if(decoRightWing != null) {
				decoRightWing.setCurrAngle(rightShoulder.getCurrAngle());
			}
			//检测到原始武器发射时，让表现武器同步开火一帧
			if (rightShoulder.isFiring() && rightShoulder.getChargeLevel() > 0.99f) {
				decoRightShoulder.setForceFireOneFrame(true);
			}
		}
	}
	
	/**
	 * Returns the first weapon whose slot id matches, or null when no installed weapon uses that
	 * slot; callers treat null as absent.
	 */
	private WeaponAPI getWeaponBySlot(ShipAPI ship, String slotId) {
		for (WeaponAPI weapon : ship.getAllWeapons()) {
			if (slotId.equals(weapon.getSlot().getId())) {
				return weapon;
			}
		}
		return null;
	}
	
	@Override
	public boolean isApplicableToShip(ShipAPI ship) {
		//需要至少有一个源槽位
		return (getWeaponBySlot(ship, ARM_LEFT_SLOT) != null || 
		getWeaponBySlot(ship, ARM_RIGHT_SLOT) != null);
	}
	
}
