/*
 * Drives a decorative weapon that copies a hidden companion weapon on the same ship, found once by
 * slot suffix: the "_SOURCE" weapon gives its angle and firing state, and a "_MAIN" weapon gives a
 * damped share of its aim. On each unpaused frame, advance copies the SOURCE angle and steps the
 * animation from its firing state. handleShieldControl then hides and blocks SOURCE while its
 * mapped shield module is missing or dead. The MAIN step runs last, so when both companions exist
 * its angle wins.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;

import java.util.HashMap;
import java.util.Map;

public class Moci_MechProjDecoWeaponWithShieldControl_Effect
        implements EveryFrameWeaponEffectPlugin {
  // 类成员变量
  boolean init = false;
  WeaponAPI source;
  WeaponAPI sourceMAIN;
  /**
   * Share of the MAIN weapon's offset from the ship's facing that this weapon follows, so a
   * 60-degree offset becomes 19.8 degrees.
   */
  private static final float FOLLOW_RATIO = 0.33f;
  boolean wasFiring = false;
  protected boolean isAnimating = false;
  // 盾牌相关
  private ShipAPI shield = null; // 对应的护盾
  private boolean shieldInitialized = false;
  /**
   * Maps this weapon's slot id to the station slot id of the child module that serves as its
   * shield, is shared by every instance, and is read only during the one-time initialisation.
   */
  private static final Map<String, String> SLOT_TO_SHIELD_MAP = new HashMap<String, String>();

  // 初始化静态映射表
  static {
    SLOT_TO_SHIELD_MAP.put("ARM_R", "SHIELD_R");
    SLOT_TO_SHIELD_MAP.put("ARM_L", "SHIELD_L");
    // 可以添加更多映射关系
  }

  @Override
  public void advance(final float amount, final CombatEngineAPI engine, final WeaponAPI weapon) {
    // 检查游戏是否暂停
    if (engine == null || engine.isPaused()) {
      return;
    }

    // 初始化逻辑
    if (!init) {
      init = true;
      final ShipAPI ship = weapon.getShip();
      final String slotId = weapon.getSlot().getId();
      final String sourceId = slotId + "_SOURCE";
      final String mainId = slotId + "_MAIN";

      // 查找对应的SOURCE和MAIN武器
      for (final WeaponAPI w : ship.getAllWeapons()) {
        if (sourceId.equals(w.getSlot().getId())) {
          source = w;
        }
        // MAIN is recorded only while no SOURCE has turned up earlier in the weapon list, so a
        // list that holds SOURCE first leaves sourceMAIN null.
        if (source == null && mainId.equals(w.getSlot().getId())) {
          sourceMAIN = w;
        }
      }

      // 初始化护盾检测
      initializeShieldDetection(weapon);
      shieldInitialized = true;
    }

    // 工具弹前置内容
    if (source != null) {
      // 检查动画是否存在并同步动画
      weapon.setCurrAngle(source.getCurrAngle());
      if (weapon.getAnimation() != null) {
        // Counts as firing when SOURCE fires with no cooldown left, or is mid-burst with a burst
        // size above one.
        final boolean isFiring =
            source.isFiring() && (source.getCooldownRemaining() == 0
            || source.getSpec().getBurstSize() > 1 && source.isInBurst());

        if (isFiring) {
          if (!wasFiring) {
            weapon.getAnimation().setFrame(0);
          }
          weapon.getAnimation().play();
          wasFiring = true;
          isAnimating = true;
        } else if (wasFiring) {
          // After firing stops, the cycle plays on to its last frame and then pauses back on frame
          // 0; with 4 frames, that happens once frame 3 is reached.
          if (weapon.getAnimation().getFrame() >= weapon.getAnimation().getNumFrames() - 1) {
            weapon.getAnimation().pause();
            weapon.getAnimation().setFrame(0);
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

      // 处理护盾控制逻辑
      handleShieldControl();
    }

    // 工具弹主体内容

    if (sourceMAIN != null) {
      final float shipFacing = weapon.getShip().getFacing();
      // Wrapping keeps the scaled follow on the short way round: facing 350 and MAIN at 10 give
      // -340, which wraps to 20, so the target is 350 + 6.6 = 356.6.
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
    final String currentSlotId = weapon.getSlot().getId();
    // A slot absent from the map leaves shield null, and handleShieldControl then treats it like a
    // destroyed shield.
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
   * 处理护盾控制逻辑
   * 当对应的护盾模块被摧毁时，隐藏并禁用主武器
   */
  private void handleShieldControl() {
    if (source == null) {
      return;
    }

    final boolean shieldAlive = shield != null && shield.isAlive();

    if (!shieldAlive) {
      // 护盾模块被摧毁，隐藏并禁用主武器
      hideSourceWeapon();
      source.setForceNoFireOneFrame(true);
    }
  }

  /**
   * 仅隐藏SOURCE武器
   */
  private void hideSourceWeapon() {
    if (source == null) {
      return;
    }

    if (source.getSprite() != null) {
      final java.awt.Color currentColor = source.getSprite().getColor();
      source.getSprite().setColor(new java.awt.Color(
          currentColor.getRed(),
          currentColor.getGreen(),
          currentColor.getBlue(),
          0));
    }
    if (source.getBarrelSpriteAPI() != null) {
      final java.awt.Color currentColor = source.getBarrelSpriteAPI().getColor();
      source.getBarrelSpriteAPI().setColor(new java.awt.Color(
          currentColor.getRed(),
          currentColor.getGreen(),
          currentColor.getBlue(),
          0));
    }
    if (source.getUnderSpriteAPI() != null) {
      final java.awt.Color currentColor = source.getUnderSpriteAPI().getColor();
      source.getUnderSpriteAPI().setColor(new java.awt.Color(
          currentColor.getRed(),
          currentColor.getGreen(),
          currentColor.getBlue(),
          0));
    }
    if (source.getGlowSpriteAPI() != null) {
      final java.awt.Color currentColor = source.getGlowSpriteAPI().getColor();
      source.getGlowSpriteAPI().setColor(new java.awt.Color(
          currentColor.getRed(),
          currentColor.getGreen(),
          currentColor.getBlue(),
          0));
    }
  }

  /**
   * 静态方法：添加插槽到护盾的映射关系
   * 可以在其他地方调用此方法来添加新的映射关系
   */
  public static void addSlotMapping(final String slotId, final String shieldId) {
    // Lookup happens only at initialisation, so a mapping added later reaches only instances that
    // initialise afterwards, and a repeated key replaces the old shield id.
    SLOT_TO_SHIELD_MAP.put(slotId, shieldId);
  }
}
