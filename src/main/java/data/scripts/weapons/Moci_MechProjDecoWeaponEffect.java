/*
 * Makes a visible decorative weapon stand in for a hidden weapon on a related slot. On the first
 * unpaused frame, it looks up slots named after its own. With a SOURCE weapon, it moves that
 * weapon's muzzle onto the decoration and, each frame, copies the aim, hides the source and
 * mirrors its firing in the animation. With a MAIN weapon, it turns through a fraction of MAIN's
 * angle.
 */
package data.scripts.weapons;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;

import java.util.List;

import org.lwjgl.util.vector.Vector2f;

/**
 * 机甲手臂装饰武器效果的基类
 * 装饰武器代替隐藏的 <槽位>_SOURCE 武器显示：同步角度、对齐开火点、开火时播放动画；
 * 没有 SOURCE 时按 <槽位>_MAIN 武器的角度按比例转动。
 */
public class Moci_MechProjDecoWeaponEffect implements EveryFrameWeaponEffectPlugin {

  private static final float FOLLOW_RATIO = 0.33f;

  protected boolean init = false;
  protected WeaponAPI source;
  protected WeaponAPI sourceMAIN;
  private boolean wasFiring = false;

  @Override
  public void advance(final float amount, final CombatEngineAPI engine, final WeaponAPI weapon) {
    if (engine == null || engine.isPaused()) {
      return;
    }

    if (!init) {
      init = true;
      final ShipAPI ship = weapon.getShip();
      final String slotId = weapon.getSlot().getId();
      for (final WeaponAPI w : ship.getAllWeapons()) {
        if ((slotId + "_SOURCE").equals(w.getSlot().getId())) {
          source = w;
        }
        // When both slots exist, whether MAIN is kept depends on scan order; if it is kept, its
        // block below runs last and sets the final angle.
        if (source == null && (slotId + "_MAIN").equals(w.getSlot().getId())) {
          sourceMAIN = w;
        }
      }
      if (source != null) {
        final Vector2f diff = Vector2f.sub(weapon.getSlot().getLocation(), source.getSlot().getLocation(), null);
        // Requires at least one turret fire offset on the decoration's spec, since get(0) is used.
        syncFirePoint(source, diff, weapon.getSpec().getTurretFireOffsets().get(0));
      }
    }

    if (source != null) {
      weapon.setCurrAngle(source.getCurrAngle());
      hideSourceWeapon();
      if (weapon.getAnimation() != null) {
        // Counts as firing on a shot frame or, for burst weapons, throughout the burst.
        final boolean isFiring = source.isFiring() && (source.getCooldownRemaining() == 0
            || source.getSpec().getBurstSize() > 1 && source.isInBurst());
        if (isFiring) {
          weapon.getAnimation().play();
          wasFiring = true;
        } else if (wasFiring && weapon.getAnimation().getFrame() < weapon.getAnimation().getNumFrames() - 1) {
          weapon.getAnimation().play();
        } else {
          weapon.getAnimation().pause();
          wasFiring = false;
        }
      }
    }

    if (sourceMAIN != null) {
      final float shipFacing = weapon.getShip().getFacing();
      final float sourceAngle = Moci_Weapon2Effect.normalizeAngle(sourceMAIN.getCurrAngle() - shipFacing);
      // Example: a relative MAIN angle of 30 turns the decoration 9.9 degrees off the ship's
      // facing.
      weapon.setCurrAngle(shipFacing + sourceAngle * FOLLOW_RATIO);
    }
  }

  /**
   * 让 SOURCE 武器从装饰武器的炮口开火：开火偏移 = 两槽位的位移 + 装饰武器的开火点
   */
  protected void syncFirePoint(final WeaponAPI source, final Vector2f diff, final Vector2f firePoint) {
    // Edits this weapon's own cloned spec, so other weapons sharing the spec keep their offsets;
    // every turret and hardpoint offset becomes the same point.
    source.ensureClonedSpec();
    final Vector2f offset = Vector2f.add(diff, firePoint, null);
    for (final List<Vector2f> offsets : new List[]{source.getSpec().getTurretFireOffsets(), source.getSpec().getHardpointFireOffsets()}) {
      for (int i = 0; i < offsets.size(); i++) {
        offsets.set(i, new Vector2f(offset));
      }
    }
  }

  /**
   * 隐藏 SOURCE 武器的精灵
   */
  protected void hideSourceWeapon() {
    if (source != null && source.getSprite() != null) {
      source.getSprite().setAlphaMult(0f);
    }
  }
}
