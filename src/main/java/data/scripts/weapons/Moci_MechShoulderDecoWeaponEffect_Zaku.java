/*
 * Adds a shield indicator to the base shoulder effect. At initialisation the shoulder slot is
 * mapped to a child module by station slot id, and onAdvance then shows frame 1 while that module
 * lives and frame 0 once it is dead. With no animation, no mapping or no matching module, the
 * frame is left alone.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;

import java.util.HashMap;
import java.util.Map;

public class Moci_MechShoulderDecoWeaponEffect_Zaku extends Moci_MechShoulderDecoWeaponEffect {

  // 护盾相关
  private static final Map<String, String> SLOT_TO_SHIELD_MAP = new HashMap<>();
  private ShipAPI shield = null;
  private String currentSlotId = null;

  // 初始化静态映射表
  static {
    SLOT_TO_SHIELD_MAP.put("SHOULDER_R", "SHIELD_RS");
    SLOT_TO_SHIELD_MAP.put("SHOULDER_L", "SHIELD_LS");
  }

  @Override
  protected void onInitialized(final WeaponAPI weapon) {
    // 初始化护盾检测
    currentSlotId = weapon.getSlot().getId();
    final String shieldId = SLOT_TO_SHIELD_MAP.get(currentSlotId);

    if (shieldId != null) {
      final ShipAPI ship = weapon.getShip();
      // The first child module whose station slot id matches is used, and modules without a
      // station slot are skipped.
      for (final ShipAPI module : ship.getChildModulesCopy()) {
        if (module.getStationSlot() != null &&
            module.getStationSlot().getId().equals(shieldId)) {
          shield = module;
          break;
        }
      }
      if (shield == null) {
        // 未找到对应的护盾模块
        return;
      }
    }
  }

  @Override
  protected void onAdvance(final WeaponAPI weapon, final float amount, final CombatEngineAPI engine) {
    // 护盾动画逻辑
    if (weapon.getAnimation() == null || shield == null) {
      return;
    }

    final boolean shieldAlive = shield.isAlive();

    if (shieldAlive) {
      // 护盾存活，显示frame 1
      weapon.getAnimation().setFrame(1);
    } else {
      // 护盾被摧毁，显示frame 0
      weapon.getAnimation().setFrame(0);
    }
  }

  /**
   * 静态方法：添加插槽到护盾的映射关系
   * 可以在其他地方调用此方法来添加新的映射关系
   */
  public static void addSlotMapping(final String slotId, final String shieldId) {
    // Changes the map shared by all instances, which only instances that initialise afterwards
    // will see.
    SLOT_TO_SHIELD_MAP.put(slotId, shieldId);
  }

}
