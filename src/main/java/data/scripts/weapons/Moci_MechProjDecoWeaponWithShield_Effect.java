/*
 * Extends the base decoration effect by syncing, each frame, to three companion weapons found by
 * slot suffix (_SOURCE, _MAIN, _TYPE) and to a shield module picked through a static slot map.
 * Initialisation runs once and passes the offset between this slot and the SOURCE slot, together
 * with this weapon's first turret fire offset, to the inherited syncFirePoint. Each unpaused frame
 * then runs a fixed order: TYPE frame pick, angle copy with SOURCE hiding, shield frame, firing
 * animation, and finally the damped MAIN follow, which overrides the SOURCE angle when both exist.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;

import java.util.HashMap;
import java.util.Map;

import org.lwjgl.util.vector.Vector2f;

public class Moci_MechProjDecoWeaponWithShield_Effect
    extends Moci_MechProjDecoWeaponEffect {

  // 护盾相关类成员变量
  private ShipAPI shield = null; // 对应的护盾
  private String currentSlotId = null;
  private boolean shieldInitialized = false;
  private WeaponAPI typeWeapon;
  private String slotId;
  private ShipAPI ship;
  private static final float FOLLOW_RATIO = 0.33f;
  boolean wasFiring = false;
  private boolean isAnimating = false;

  // 初始化静态映射表
  private static final Map<String, String> SLOT_TO_SHIELD_MAP = new HashMap<String, String>();

  static {
    // 可以添加更多映射关系
    SLOT_TO_SHIELD_MAP.put("ARM_R", "SHIELD_R");
    SLOT_TO_SHIELD_MAP.put("ARM_L", "SHIELD_L");

  }

  @Override
  public void advance(
      final float amount,
      final CombatEngineAPI engine, final WeaponAPI weapon) {
    // 检查游戏是否暂停
    if (engine == null || engine.isPaused()) {
      return;
    }

    // 初始化逻辑
    if (!init) {
      init = true;
      ship = weapon.getShip();
      slotId = weapon.getSlot().getId();
      currentSlotId = slotId;
      final String sourceId = slotId + "_SOURCE";
      final String mainId = slotId + "_MAIN";
      final String typeId = slotId + "_TYPE";
      // 查找对应的SOURCE和MAIN武器以及TYPE武器
      for (final WeaponAPI w : ship.getAllWeapons()) {
        if (sourceId.equals(w.getSlot().getId())) {
          source = w;
        }
        // MAIN is taken only while no SOURCE has been seen earlier in the weapon list.
        if (source == null && mainId.equals(w.getSlot().getId())) {
          sourceMAIN = w;
        }
        if (typeId.equals(w.getSlot().getId())) {
          typeWeapon = w;
        }
      }

      if (source != null) {
        // 计算实际的开火点位置
        final Vector2f diff = new Vector2f();
        // diff is this slot's location minus the SOURCE slot's location, and get(0) needs this
        // weapon's spec to list at least one turret fire offset.
        Vector2f.sub(
            weapon.getSlot().getLocation(),
            source.getSlot().getLocation(), diff);
        final Vector2f firePoint = weapon.getSpec().getTurretFireOffsets().get(0);
        syncFirePoint(source, diff, firePoint);
      }

      // 初始化护盾检测
      initializeShieldDetection(weapon);
      shieldInitialized = true;
    }

    // TYPE武器帧更新逻辑
    handleTypeWeaponFrames();

    // 武器同步逻辑
    handleWeaponSync(weapon);

    // 护盾动画处理
    handleShieldAnimation(weapon);

    // 开火动画处理
    handleFiringAnimation(weapon);

    // 主武器同步处理
    handleMainWeaponSync(weapon);
  }

  // 处理TYPE武器帧更新
  private void handleTypeWeaponFrames() {
    if (source != null && typeWeapon != null && typeWeapon.getAnimation() != null) {
      final int maxFrames = typeWeapon.getAnimation().getNumFrames();

      // Missile, composite and synergy sources select frame 1, energy and hybrid select frame 2,
      // and all other types select frame 0; a too-short animation also falls back to 0, so an
      // energy SOURCE with a 2-frame TYPE animation shows frame 0.
      if (source.getType() == WeaponAPI.WeaponType.MISSILE ||
          source.getType() == WeaponAPI.WeaponType.COMPOSITE ||
          source.getType() == WeaponAPI.WeaponType.SYNERGY) {
        if (maxFrames > 1) {
          typeWeapon.getAnimation().setFrame(1);
        } else {
          typeWeapon.getAnimation().setFrame(0);
        }
      } else if ((source.getType() == WeaponAPI.WeaponType.ENERGY ||
          source.getType() == WeaponAPI.WeaponType.HYBRID)) {
        if (maxFrames > 2) {
          typeWeapon.getAnimation().setFrame(2);
        } else {
          typeWeapon.getAnimation().setFrame(0);
        }
      } else {
        typeWeapon.getAnimation().setFrame(0);
      }
    }
  }

  // 处理武器同步
  private void handleWeaponSync(final WeaponAPI weapon) {
    if (source != null) {
      // This angle holds only until handleMainWeaponSync runs later in the same frame, when a MAIN
      // weapon exists.
      weapon.setCurrAngle(source.getCurrAngle());
      if (typeWeapon != null) {
        typeWeapon.setCurrAngle(weapon.getCurrAngle()); // TYPE武器使用当前工具弹的角度
      }
      // 隐藏SOURCE武器
      hideSourceWeapon();
    }
  }

  // 处理开火动画
  private void handleFiringAnimation(final WeaponAPI weapon) {
    if (source != null && weapon.getAnimation() != null) {
      final boolean isFiring =
          source.isFiring() && (source.getCooldownRemaining() == 0
          || source.getSpec().getBurstSize() > 1 && source.isInBurst());

      // Frames are never rewound here: playback continues from whatever frame
      // handleShieldAnimation set this frame, and once firing ends it pauses when the last frame
      // is reached.
      if (isFiring) {
        weapon.getAnimation().play();
        wasFiring = true;
        isAnimating = true;
      } else if (wasFiring) {
        if (weapon.getAnimation().getFrame() >= weapon.getAnimation().getNumFrames() - 1) {
          weapon.getAnimation().pause();
          wasFiring = false;
          isAnimating = false;
        } else if (isAnimating) {
          weapon.getAnimation().play();
        }
      } else {
        weapon.getAnimation().pause();
        isAnimating = false;
      }
    }
  }

  // 处理主武器同步
  private void handleMainWeaponSync(final WeaponAPI weapon) {
    if (sourceMAIN != null) {
      final float shipFacing = weapon.getShip().getFacing();
      // With facing 90 and MAIN at 150, the wrapped offset of 60 scaled by 0.33 gives a target of
      // 109.8.
      float sourceAngle = sourceMAIN.getCurrAngle() - shipFacing;

      // 角度规范化到 [-180, 180] 范围
      while (sourceAngle > 180) {
        sourceAngle -= 360;
      }
      while (sourceAngle < -180) {
        sourceAngle += 360;
      }

      // 计算目标角度
      final float targetAngle = shipFacing + sourceAngle * FOLLOW_RATIO;
      weapon.setCurrAngle(targetAngle);
    }
  }

  /**
   * 初始化护盾检测
   */
  private void initializeShieldDetection(final WeaponAPI weapon) {
    currentSlotId = weapon.getSlot().getId();
    // An unmapped slot or a missing module leaves shield null, and handleShieldAnimation then does
    // nothing.
    final String shieldId = SLOT_TO_SHIELD_MAP.get(currentSlotId);

    if (shieldId != null) {
      final ShipAPI ship = weapon.getShip();

      for (final ShipAPI module : ship.getChildModulesCopy()) {
        if (module.getStationSlot() != null &&
            module.getStationSlot().getId().equals(shieldId)) {
          shield = module;
          break;
        }
      }
    }
  }

  /**
   * 处理护盾动画逻辑
   */
  private void handleShieldAnimation(final WeaponAPI weapon) {
    if (weapon.getAnimation() == null || shield == null) {
      return;
    }

    final boolean shieldAlive = shield.isAlive();

    // The frame is set again on every frame, showing 1 while the shield lives and 0 after it dies,
    // before the firing step runs.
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
    // The map is shared by all instances and read only at initialisation, so later mappings reach
    // only instances that initialise afterwards.
    SLOT_TO_SHIELD_MAP.put(slotId, shieldId);
  }

  /**
   * 获取当前武器对应的护盾
   */
  public ShipAPI getShield() {
    return shield;
  }

  /**
   * 检查护盾是否存活
   */
  public boolean isShieldAlive() {
    // Returns false both when no shield module was found and when it is dead.
    return shield != null && shield.isAlive();
  }

  /**
   * 重写父类方法：隐藏SOURCE武器的所有精灵元素
   */
  @Override
  protected void hideSourceWeapon() {
    if (source == null) {
      return;
    }

    // 将所有sprite的alpha值设为0，使其完全透明
    final java.awt.Color transparentColor = new java.awt.Color(0f, 0f, 0f, 0f);

    if (source.getSprite() != null) {
      source.getSprite().setColor(transparentColor);
    }
    if (source.getBarrelSpriteAPI() != null) {
      source.getBarrelSpriteAPI().setColor(transparentColor);
    }
    if (source.getUnderSpriteAPI() != null) {
      source.getUnderSpriteAPI().setColor(transparentColor);
    }
    if (source.getGlowSpriteAPI() != null) {
      source.getGlowSpriteAPI().setColor(transparentColor);
    }
  }
}
