/*
 * For slots ending in _L or _R, replaces the base shoulder wing motion: the inherited wing weapon
 * swings up to 27 degrees off the ship's facing, with the side set by engine state, at 9 degrees
 * per second. Any other slot falls back to the base handling.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;

public class Moci_MechShoulderDecoWeaponEffect_MS extends Moci_MechShoulderDecoWeaponEffect {

  // 专用于MS的动画参数
  private final float rotationSpeed = 9f; // MS专用旋转速度（每秒角度）

  private final float maxtrunArc = 27f;

  private boolean isLeftWing = false;
  private boolean isRightWing = false;

  @Override
  protected void onInitialized(final WeaponAPI weapon) {
    // MS专用的初始化逻辑
    final String slotId = weapon.getSlot().getId();
    if (slotId.endsWith("_L")) {
      isLeftWing = true;
    } else if (slotId.endsWith("_R")) {
      isRightWing = true;
    }
  }

  @Override
  protected void handleWingWeapon(
      final WeaponAPI weapon,
      final float amount) {
    if (isLeftWing || isRightWing) {
      // MS机翼专用处理逻辑
      final ShipAPI ship = weapon.getShip();
      final float shipFacing = ship.getFacing();

      // 将武器角度转换为相对于飞船朝向的角度
      float currentOffset = wing.getCurrAngle() - shipFacing;

      // 归一化到 [-180, 180] 范围
      while (currentOffset > 180f)
        currentOffset -= 360f;
      while (currentOffset < -180f)
        currentOffset += 360f;

      // MS专用的状态检测
      float targetOffset = 0f;
      // Braking or reversing takes priority over forward thrust and gives left -27 and right +27;
      // forward thrust mirrors these, and no thrust returns the wing to 0.
      if (ship.getEngineController().isDecelerating() ||
          ship.getEngineController().isAcceleratingBackwards()) {
        targetOffset = isLeftWing ? -maxtrunArc : maxtrunArc;
      } else if (ship.getEngineController().isAccelerating()) {
        targetOffset = isLeftWing ? maxtrunArc : -maxtrunArc;
      }

      // 动画逻辑
      if (currentOffset != targetOffset) {
        // Each step is clamped at the target: at 9 degrees per second and an amount of 0.1, one
        // frame moves 0.9 degrees, so going from 0 to 27 takes 3 seconds.
        if (currentOffset < targetOffset) {
          currentOffset = Math.min(
              currentOffset + rotationSpeed * amount,
              targetOffset);
        } else {
          currentOffset = Math.max(
              currentOffset - rotationSpeed * amount,
              targetOffset);
        }
      }

      // 设置机翼角度
      final float finalAngle = shipFacing + currentOffset;
      wing.setCurrAngle(finalAngle);
    } else {
      // 其他机翼使用基类的处理逻辑
      super.handleWingWeapon(weapon, amount);
    }
  }

}
