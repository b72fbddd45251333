package data.scripts.weapons;

import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;

/**
 * 机甲头部装饰武器效果的基类
 * 各头部装饰（Moci_MechLightingHeadDeco*）自行实现每帧的转头与动画逻辑
 */
public abstract class Moci_MechHeadDecoWeaponEfect implements EveryFrameWeaponEffectPlugin {
}
