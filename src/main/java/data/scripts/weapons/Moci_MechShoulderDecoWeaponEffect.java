/*
 * Runs a fixed per-frame sequence for a decorative weapon. On the first unpaused frame, it stores
 * the weapon and calls onInitialized. Each frame, it sets the angle through handleWingWeapon and
 * then calls onAdvance.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.WeaponAPI;

/**
 * 机甲肩部装饰武器效果的基类
 * 首帧初始化后，每帧处理肩甲（机翼）角度，再交给子类的额外逻辑
 */
public class Moci_MechShoulderDecoWeaponEffect implements EveryFrameWeaponEffectPlugin {

  // 肩甲装饰武器本身
  protected WeaponAPI wing;
  private boolean initialized = false;

  @Override
  public void advance(final float amount, final CombatEngineAPI engine, final WeaponAPI weapon) {
    if (engine == null || engine.isPaused()) {
      return;
    }
    if (!initialized) {
      initialized = true;
      // wing is taken from the first call, so it is the weapon this plugin runs on.
      wing = weapon;
      onInitialized(weapon);
    }
    handleWingWeapon(weapon, amount);
    onAdvance(weapon, amount, engine);
  }

  /**
   * 初始化时调用，子类可覆盖
   */
  protected void onInitialized(final WeaponAPI weapon) {
  }

  /**
   * 基础肩甲行为：与舰船朝向保持一致
   */
  protected void handleWingWeapon(final WeaponAPI weapon, final float amount) {
    wing.setCurrAngle(weapon.getShip().getFacing());
  }

  /**
   * 每帧额外逻辑，子类可覆盖
   */
  protected void onAdvance(final WeaponAPI weapon, final float amount, final CombatEngineAPI engine) {
  }
}
